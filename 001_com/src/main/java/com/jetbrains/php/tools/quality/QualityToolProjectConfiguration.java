/*
 * Resolves a stored configuration id into a quality tool configuration and checks it before use.
 * The selected id starts as the default-interpreter marker. findConfiguration either asks the tool
 * type's configuration manager for the default-interpreter configuration or searches all settings
 * by id. When the id matches no setting, it is treated as an interpreter id instead. A
 * configuration that can't be resolved, or that fails validate, raises
 * QualityToolValidationException with a localized message, and subclasses supply the tool type
 * that every lookup and message uses.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolProjectConfiguration<C extends QualityToolConfiguration> {
  public static final String DEFAULT_INTERPRETER_CONFIGURATION_ID = "DEFAULT_INTERPRETER";
  private static final String CONFIGURATION_IS_NOT_FOUND = "quality.tool.configuration.for.interpreter.is.not.found";

  /**
   * Starts as the default-interpreter marker, so a fresh object resolves through the manager's
   * default-interpreter path until the setter stores another id.
   */
  private String mySelectedConfigurationId = DEFAULT_INTERPRETER_CONFIGURATION_ID;

  public boolean transferred = false;

  public String getSelectedConfigurationId() {
    return mySelectedConfigurationId;
  }

  public void setSelectedConfigurationId(String selectedConfigurationId) {
    mySelectedConfigurationId = selectedConfigurationId;
  }

  public static boolean isByDefaultInterpreter(@Nullable String configurationId) {
    // Calling equals on the constant means a null id simply gives false.
    return DEFAULT_INTERPRETER_CONFIGURATION_ID.equals(configurationId);
  }

  /**
   * @throws QualityToolValidationException raised when selected configuration invalid
   */
  @Nullable
  public C findSelectedConfiguration(@NotNull Project project)
    throws QualityToolValidationException {
    // Uses the stored id and always validates.
    return findConfiguration(project, getSelectedConfigurationId(), true);
  }

  /**
   * @throws QualityToolValidationException raised when selected configuration invalid
   */
  @Nullable
  public C findSelectedConfiguration(@NotNull Project project, boolean validateInspection)
    throws QualityToolValidationException {
    return findConfiguration(project, getSelectedConfigurationId(), validateInspection);
  }

  /**
   * @throws QualityToolValidationException raised when configuration invalid
   */
  @Nullable
  public C findConfiguration(@NotNull Project project, @Nullable String configurationId)
    throws QualityToolValidationException {
    // Validation is always requested here.
    return findConfiguration(project, configurationId, true);
  }

  @Nullable
  public C findConfiguration(@NotNull Project project, @Nullable String configurationId, boolean validateInspection)
    throws QualityToolValidationException {
    // Example: the id "DEFAULT_INTERPRETER" goes to the manager's default-interpreter call, while
    // any other id, including null, goes to findConfigurationById.
    C configuration = isByDefaultInterpreter(configurationId) ? getQualityToolType().getConfigurationManager(project)
      .getOrCreateByDefaultInterpreterConfiguration() : findConfigurationById(configurationId, project);
    if (configuration == null) {
      throw new QualityToolValidationException(PhpBundle.message("quality.tool.configuration.can.not.find.configuration.by.id",
                                                                getQualityToolType().getDisplayName(), configurationId));
    }
    // validate returns null when the configuration passes, and any nonempty message becomes the
    // exception text.
    @Nls final String error = validate(project, configuration, validateInspection);
    if (StringUtil.isNotEmpty(error)) {
      throw new QualityToolValidationException(error);
    }

    return configuration;
  }

  @NotNull
  private C findConfigurationByInterpreter(@NotNull Project project, PhpInterpreter interpreter)
    throws QualityToolValidationException {
    QualityToolConfiguration configuration = getQualityToolType().getConfigurationManager(project)
      .getConfigurationByInterpreter(interpreter);
    // A new configuration is requested only when none exists for the interpreter and an
    // interpreter was actually found; a null interpreter goes straight to the exception.
    if (configuration == null && interpreter != null) {
      configuration = getQualityToolType().getConfigurationManager(project).getOrCreateConfigurationByInterpreter(interpreter, true);
    }
    if (configuration == null) {
      throw new QualityToolValidationException(PhpBundle.message(CONFIGURATION_IS_NOT_FOUND, getQualityToolType().getDisplayName(),
                                                                interpreter != null ? interpreter.getName() : null));
    }
    // Unchecked cast that relies on this tool type's manager holding only C instances.
    return (C)configuration;
  }


  @Nullable
  public C findConfigurationById(@Nullable String configurationId, @NotNull Project project)
    throws QualityToolValidationException {
    // StringUtil.equals treats two nulls as equal, so a null id matches a setting whose id is
    // null.
    C configuration =
      ContainerUtil.find(getQualityToolType().getConfigurationManager(project).getAllSettings(),
                         (item) -> StringUtil.equals(configurationId, item.getId()));

    // If no setting has this id, it is looked up as an interpreter id. An unknown id passes a null
    // interpreter and ends in an exception, so this method either returns a configuration or
    // throws.
    return configuration == null ? findConfigurationByInterpreter(project, PhpInterpretersManagerImpl.getInstance(project)
      .findInterpreterById(configurationId)) : configuration;
  }

  @Nullable
  private @Nls String validate(@Nullable Project project, @NotNull C configuration, boolean validateInpection) {

    // In unit test mode every configuration passes, so tests need neither a tool path nor an
    // interpreter.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    if (StringUtil.isEmpty(configuration.getToolPath())) {
      return PhpBundle.message("quality.tool.configuration.tool.path.is.empty", getQualityToolType().getDisplayName());
    }

    String interpreterId = configuration.getInterpreterId();
    // An empty interpreter id is accepted; only a nonempty id that names no known interpreter is
    // an error.
    if (StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      if (interpreter == null) {
        return PhpBundle.message("quality.tool.configuration.interpreter.is.undefined", getQualityToolType().getDisplayName());
      }
    }

    return null;
  }

  protected abstract QualityToolType<C> getQualityToolType();
}
