/*
 * Base class for one kind of quality tool. Each kind is registered through an extension point, and
 * getQualityToolTypes returns every registered kind. A subclass supplies the tool's display name,
 * blacklist, configuration manager and provider, settings form, configurable, project
 * configuration and new configuration instances. The inspection ID and short name come from the
 * subclass's validation inspection. By default there is no help topic and no global tool.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolType<C extends QualityToolConfiguration> {

  /**
   * Tool kinds are found through this extension point name, so a new kind becomes visible only
   * after it is registered under it.
   */
  static ExtensionPointName<QualityToolType<?>> EP_NAME = ExtensionPointName.create("com.jetbrains.php.tools.quality.type");

  public static QualityToolType<?> @NotNull [] getQualityToolTypes() {
    return EP_NAME.getExtensions();
  }

  @NotNull
  @IntentionFamilyName
  @NlsActions.ActionText
  public abstract String getDisplayName();

  @NotNull
  public abstract QualityToolBlackList getQualityToolBlackList(@NotNull final Project project);

  @NotNull
  public abstract QualityToolConfigurationManager<C> getConfigurationManager(@NotNull final Project project);

  @NotNull
  protected abstract QualityToolValidationInspection<?> getInspection();

  @Nullable
  protected abstract QualityToolConfigurationProvider<C> getConfigurationProvider();

  /**
   * The form edits the given configuration for the given project.
   */
  @NotNull
  protected abstract QualityToolConfigurableForm<C> createConfigurableForm(@NotNull Project project, C configuration);

  @NotNull
  protected abstract Configurable getToolConfigurable(@NotNull Project project);

  @NotNull
  protected abstract QualityToolProjectConfiguration getProjectConfiguration(@NotNull Project project);

  @NotNull
  protected abstract C createConfiguration();

  @Nullable
  public String getHelpTopic() {
    // Returns null by default, meaning the tool has no help topic unless a subclass overrides
    // this.
    return null;
  }

  public QualityToolValidationGlobalInspection getGlobalTool(@NotNull final Project project, @Nullable final InspectionProfile profile) {
    // Returns null by default, so a tool kind has no batch inspection unless it overrides this.
    return null;
  }

  public String getInspectionId() {
    // Reads the ID from the inspection that the subclass returns.
    return getInspection().getID();
  }

  public String getInspectionShortName(@NotNull final Project project) {
    // The default ignores the project and uses the inspection's short name.
    return getInspection().getShortName();
  }
}
