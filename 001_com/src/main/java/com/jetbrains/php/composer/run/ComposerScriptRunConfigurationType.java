/*
 * Registers the Composer script run configuration type with one factory, which creates template
 * configurations for a project. DumbAware keeps the type usable while the IDE is indexing.
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import icons.PhpIcons;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class ComposerScriptRunConfigurationType extends ConfigurationTypeBase implements DumbAware {
    public ComposerScriptRunConfigurationType() {
        // The first argument is the type's fixed id; the display name and description come from
        // localized bundle messages.
        super("ComposerRunConfigurationType", PhpBundle.message("framework.composer.script.run.configuration.name"),
                getDescription(),
                PhpIcons.Composer);

        addFactory(new ConfigurationFactory(this) {
            @Override
            public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
                ComposerScriptRunConfiguration result =
                        new ComposerScriptRunConfiguration(project, this, ComposerScriptRunConfigurationType.getDescription());
                return result;
            }

            @Override
            public @NotNull String getId() {
                // The factory id is a fixed string, kept apart from the localized display name.
                return "Composer Script";
            }

        });
    }

    public static @NotNull ComposerScriptRunConfigurationType getInstance() {
        // Looks up the instance the platform registered instead of constructing a new one, so
        // callers share its factory.
        return ConfigurationTypeUtil.findConfigurationType(ComposerScriptRunConfigurationType.class);
    }

    public ConfigurationFactory getFactory() {
        // Index 0 is valid because the constructor adds exactly one factory.
        return getConfigurationFactories()[0];
    }

    public static @Nls String getDescription() {
        return PhpBundle.message("framework.composer.script.run.configuration.description");
    }
}
