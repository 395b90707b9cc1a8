/*
 * Opens snapshot files in a profiler editor in place of the default one, chosen by which model is
 * attached to the file's user data. An attached ProfilerModelWrapper yields a ProfilerView;
 * otherwise an attached XModel yields an XProfilerView.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.ui.ProfilerView;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerView;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import org.jetbrains.annotations.NotNull;

final class ProfilerSnapshotFileEditorProvider implements FileEditorProvider, DumbAware
{
	public boolean accept(@NotNull Project project, @NotNull VirtualFile vFile)
	{
		// Only user data is read here, which is why no read action is needed and the provider can
		// work in dumb mode.
		return ProfilerModelWrapper.find(vFile) != null || XModel.find(vFile) != null;
	}

	public boolean acceptRequiresReadAction()
	{
		return false;
	}

	@NotNull
	public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile vFile)
	{
		ProfilerModelWrapper profilerModelWrapper = ProfilerModelWrapper.find(vFile);
		if(profilerModelWrapper != null)
		{
			return new ProfilerView(project, vFile, profilerModelWrapper);
		}
		XModel model = XModel.find(vFile);
		// Holds because accept returned true and the wrapper check above failed; if the model was
		// removed in between, this fails when assertions are enabled.
		assert model != null;
		return new XProfilerView(project, vFile, model);
	}

	@NotNull
	public String getEditorTypeId()
	{
		return getClass().getName();
	}

	@NotNull
	public FileEditorPolicy getPolicy()
	{
		// The platform's default editor is hidden for these files.
		return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
	}
}
