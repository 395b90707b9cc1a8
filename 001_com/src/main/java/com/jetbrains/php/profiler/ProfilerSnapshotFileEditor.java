/*
 * Base for the read-only editors that show a profiler snapshot file. It keeps the project and
 * file, reports itself as always valid and never modified, and ignores editor state and property
 * listeners. Disposing the editor detaches both kinds of snapshot model from the file, so the
 * provider stops accepting that file afterwards.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public abstract class ProfilerSnapshotFileEditor extends UserDataHolderBase implements FileEditor
{

	private final Project myProject;
	private final VirtualFile myFile;

	public ProfilerSnapshotFileEditor(@NotNull Project project, @NotNull VirtualFile vFile)
	{
		myProject = project;
		myFile = vFile;
	}

	@NotNull
	public Project getProject()
	{
		return myProject;
	}

	@NotNull
	public String getName()
	{
		return myFile.getName();
	}

	public void setState(@NotNull FileEditorState state)
	{
	}

	public boolean isModified()
	{
		return false;
	}

	public boolean isValid()
	{
		return true;
	}

	public void addPropertyChangeListener(@NotNull PropertyChangeListener listener)
	{
	}

	public void removePropertyChangeListener(@NotNull PropertyChangeListener listener)
	{

	}

	@Override
	@NotNull
	public VirtualFile getFile()
	{
		return myFile;
	}

	@Override
	public void dispose()
	{
		// Both keys are cleared regardless of which model this editor shows.
		ProfilerModelWrapper.removeFrom(myFile);
		XModel.removeFrom(myFile);
	}
}
