/*
 * Holds the project's mess detector settings: five on/off ruleset switches and a list of
 * user-defined ruleset descriptors. The platform stores the settings in php.xml. getState hands
 * this same object to the serializer, which reads it through its getters. loadState copies saved
 * values back into the existing instance. getInstance fetches the one instance registered as a
 * project service.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "MessDetectorOptionsConfiguration",
  storages = @Storage("php.xml")
)
public class MessDetectorOptionsConfiguration extends QualityToolsOptionsConfiguration
  implements PersistentStateComponent<MessDetectorOptionsConfiguration> {
  /**
   * All five switches start false, so a fresh project, or one whose saved state omits a switch,
   * has that ruleset turned off.
   */
  private boolean codeSize = false;
  private boolean controversial = false;
  private boolean design = false;
  private boolean unusedCode = false;
  private boolean naming = false;

  /**
   * Starts as an empty list rather than null; the setter stores whatever reference it receives, so
   * the caller's list is then shared with these settings.
   */
  private List<RulesetDescriptor> myCustomRulesets = new ArrayList<>();

  public List<RulesetDescriptor> getCustomRulesets() {
    return myCustomRulesets;
  }

  public void setCustomRulesets(List<RulesetDescriptor> customRulesets) {
    myCustomRulesets = customRulesets;
  }

  public boolean isCodeSize() {
    return codeSize;
  }

  public void setCodeSize(boolean codeSize) {
    this.codeSize = codeSize;
  }

  public boolean isControversial() {
    return controversial;
  }

  public void setControversial(boolean controversial) {
    this.controversial = controversial;
  }

  public boolean isDesign() {
    return design;
  }

  public void setDesign(boolean design) {
    this.design = design;
  }

  public boolean isUnusedCode() {
    return unusedCode;
  }

  public void setUnusedCode(boolean unusedCode) {
    this.unusedCode = unusedCode;
  }

  public boolean isNaming() {
    return naming;
  }

  public void setNaming(boolean naming) {
    this.naming = naming;
  }

  public static MessDetectorOptionsConfiguration getInstance(Project project) {
    // Returns the project's service instance, so each caller sees the same settings object for
    // that project.
    return project.getService(MessDetectorOptionsConfiguration.class);
  }

  @Override
  @Nullable
  public MessDetectorOptionsConfiguration getState() {
    // Returning this rather than a copy means the serializer sees the live field values at save
    // time.
    return this;
  }

  @Override
  public void loadState(@NotNull MessDetectorOptionsConfiguration state) {
    // Properties are copied into this object instead of replacing it, so code that already holds
    // the instance from getInstance sees the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
