/*
 * Holds the PHP CS Fixer run options for a project: the coding standard, a ruleset path and
 * whether risky rules are allowed. They are persisted as PHPCSFixerOptionsConfiguration in
 * php.xml.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Running options configuration for PHPCS Fixer.
 */
@State(name = "PHPCSFixerOptionsConfiguration",
  storages = @Storage("php.xml"))
public class PhpCSFixerOptionsConfiguration extends QualityToolsOptionsConfiguration
  implements PersistentStateComponent<PhpCSFixerOptionsConfiguration> {

  @NlsSafe
  private String codingStandard;

  private String rulesetPath;

  private boolean allowRiskyRules;

  /**
   * These defaults apply until saved state is loaded: standard PSR2, an empty ruleset path, and
   * risky rules off.
   */
  public PhpCSFixerOptionsConfiguration() {
    codingStandard = "PSR2";
    rulesetPath = "";
    allowRiskyRules = false;
  }

  @Nls
  public String getCodingStandard() {
    return codingStandard;
  }

  public void setCodingStandard(final String codingStandard) {
    this.codingStandard = codingStandard;
  }

  public String getRulesetPath() {
    return rulesetPath;
  }

  public void setRulesetPath(final String rulesetPath) {
    this.rulesetPath = rulesetPath;
  }

  public boolean isAllowRiskyRules() {
    return allowRiskyRules;
  }

  public void setAllowRiskyRules(boolean allowRiskyRules) {
    this.allowRiskyRules = allowRiskyRules;
  }

  @Override
  @Nullable
  public PhpCSFixerOptionsConfiguration getState() {
    // Returns the component itself, so its own bean properties are what gets written to storage.
    return this;
  }

  @Override
  public void loadState(@NotNull final PhpCSFixerOptionsConfiguration state) {
    // Copies the deserialized values into this instance instead of replacing it, so code already
    // holding the service sees the loaded settings.
    XmlSerializerUtil.copyBean(state, this);
  }

  public static PhpCSFixerOptionsConfiguration getInstance(Project project) {
    // There is one instance per project, fetched as a project service.
    return project.getService(PhpCSFixerOptionsConfiguration.class);
  }
}
