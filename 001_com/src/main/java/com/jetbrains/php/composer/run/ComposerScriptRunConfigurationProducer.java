/*
 * Builds and recognizes Composer script run configurations from a location inside a composer.json
 * file. Both setupConfigurationFromContext and isConfigurationFromContext first call
 * createConfigurationSettingsFromContext. That method returns the file's path and the name of the
 * script whose JSON property encloses the element. It returns null when the location is not a PSI
 * location, the element is not in a composer.json file, or the property is not a script. Setup
 * copies those two values into the configuration; a configuration matches the context only when
 * both values are equal.
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerScriptRunConfigurationProducer extends LazyRunConfigurationProducer<ComposerScriptRunConfiguration> {

    @Override
    public @NotNull ConfigurationFactory getConfigurationFactory() {
        // Uses the single factory of the registered configuration type, so produced configurations
        // share the type's template.
        return ComposerScriptRunConfigurationType.getInstance().getFactory();
    }

    @Override
    protected boolean setupConfigurationFromContext(@NotNull ComposerScriptRunConfiguration configuration,
                                                    @NotNull ConfigurationContext context,
                                                    @NotNull Ref<PsiElement> sourceElement) {
        ComposerScriptRunConfigurationSettings fromContext = createConfigurationSettingsFromContext(context);
        if (fromContext == null) {
            // Returning false tells the platform this context cannot produce a Composer script
            // configuration.
            return false;
        }

        // Copy the path and script found in the context into the configuration and name it after the script
        ComposerScriptRunConfigurationSettings fromConfiguration = configuration.getSettings();
        fromConfiguration.setPathToComposerJson(fromContext.getPathToComposerJson());
        fromConfiguration.setScript(fromContext.getScript());
        configuration.setName(fromContext.getScript());

        return true;
    }

    @Override
    public boolean isConfigurationFromContext(@NotNull ComposerScriptRunConfiguration configuration,
                                              @NotNull ConfigurationContext context) {
        ComposerScriptRunConfigurationSettings fromConfiguration = configuration.getSettings();
        ComposerScriptRunConfigurationSettings fromContext = createConfigurationSettingsFromContext(context);
        if (fromContext == null) {
            return false;
        }

        // Both values must match: a script named "test" in two different composer.json files gives
        // two different paths, so the configuration for one file is not reused for the other.
        if (!Objects.equals(fromContext.getPathToComposerJson(), fromConfiguration.getPathToComposerJson())) {
            return false;
        }

        if (!Objects.equals(fromContext.getScript(), fromConfiguration.getScript())) {
            return false;
        }

        return true;
    }

    private static @Nullable ComposerScriptRunConfigurationSettings createConfigurationSettingsFromContext(
            @NotNull ConfigurationContext context) {
        Location<?> location = context.getLocation();
        // Only PSI-backed locations carry an element to inspect; any other location kind yields no
        // settings.
        if (!(location instanceof PsiLocation)) {
            return null;
        }

        PsiElement element = location.getPsiElement();
        @Nullable String path = getContainingComposerJsonPath(element);
        if (path == null) {
            return null;
        }

        // The nearest enclosing JSON property decides which script the location belongs to; a null
        // property reaches getScriptName unchanged.
        @Nullable JsonProperty parent = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
        @Nullable String script = ComposerConfigUtils.getScriptName(parent);
        if (script == null) {
            return null;
        }

        // A fresh settings object carries only path and script; command-line parameters are left
        // unset.
        ComposerScriptRunConfigurationSettings result = new ComposerScriptRunConfigurationSettings();
        result.setScript(script);
        result.setPathToComposerJson(path);

        return result;
    }

    private static @Nullable String getContainingComposerJsonPath(@NotNull PsiElement element) {
        @Nullable VirtualFile file = ComposerConfigUtils.getContainingComposerJsonFile(element);
        if (file == null) {
            return null;
        }

        // The stored path is the virtual file's path string, and the same form is compared in
        // isConfigurationFromContext.
        return file.getPath();
    }
}
