/*
 * Puts a run icon in the gutter beside each script name key in a composer.json file. The marker's
 * menu offers running the script and creating a run configuration for it, and its tooltip reads
 * "Run Script".
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerScriptRunLineMarkerContributor extends RunLineMarkerContributor {
    @Override
    public @Nullable RunLineMarkerContributor.Info getInfo(@NotNull PsiElement element) {
        // Only leaf tokens are checked, so a key gets one marker rather than one for each
        // enclosing PSI node.
        if (!(element instanceof LeafPsiElement)) {
            return null;
        }

        @Nullable VirtualFile composerJsonFile = ComposerConfigUtils.getContainingComposerJsonFile(element);
        if (composerJsonFile == null) {
            return null;
        }

        @Nullable JsonProperty parent = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
        // Keys alone qualify; a script's value or any other token inside the property gets no
        // marker.
        boolean isPropertyKey = ComposerConfigUtils.isPropertyKey(element, parent);
        if (!isPropertyKey) {
            return null;
        }

        String scriptName = ComposerConfigUtils.getScriptName(parent);
        // A key that does not name a script gets no marker.
        if (scriptName == null) {
            return null;
        }

        AnAction createRunConfiguration = new ComposerScriptCreateFromContextAction();
        AnAction runConfiguration = new ComposerScriptRunFromContextAction(DefaultRunExecutor.getRunExecutorInstance());

        // The run action comes first in the array, ahead of the create-configuration action.
        return new Info(AllIcons.RunConfigurations.TestState.Run, new AnAction[]{runConfiguration, createRunConfiguration},
                psiElement -> "Run Script");
    }
}
