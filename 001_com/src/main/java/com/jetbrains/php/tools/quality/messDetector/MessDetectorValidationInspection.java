/*
 * Inspection for PHP Mess Detector. It holds legacy per-ruleset flags and custom rulesets, which
 * the startup transfer copies out. It also builds the ruleset argument for a run from the
 * project's MessDetectorOptionsConfiguration. getRuleSetsOption returns one comma-separated
 * string: the enabled built-in ruleset names, then the custom ruleset paths, translated for a
 * remote interpreter when one is chosen. setRulesetOptionValue turns a ruleset name back into the
 * matching enabled flag.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MessDetectorValidationInspection
  extends QualityToolValidationInspection<MessDetectorValidationInspection> {
  /**
   * Legacy flags that the startup transfer copies into the options configuration;
   * getRuleSetsOption reads the options, not these fields.
   */
  public boolean CODESIZE = false;
  public boolean CONTROVERSIAL = false;
  public boolean DESIGN = false;
  public boolean UNUSEDCODE = false;
  public boolean NAMING = false;

  /**
   * The reference is final but the list is mutable; the startup transfer hands this list to the
   * options configuration.
   */
  public final List<RulesetDescriptor> customRulesets = new ArrayList<>();

  public static final String CODE_SIZE_RULES_OPTION = "codesize";
  public static final String CONTROVERSIAL_RULES_OPTION = "controversial";
  public static final String DESIGN_RULES_OPTION = "design";
  public static final String NAMING_RULES_OPTION = "naming";
  public static final String UNUSED_CODE_RULES_OPTION = "unusedcode";

  /**
   * All five built-in ruleset names, in a different order from the one getRuleSetsOption emits.
   */
  final static String[] RULESET_OPTIONS =
    {CODE_SIZE_RULES_OPTION, CONTROVERSIAL_RULES_OPTION, DESIGN_RULES_OPTION, NAMING_RULES_OPTION, UNUSED_CODE_RULES_OPTION};

  @Override
  @NotNull
  protected MessDetectorAnnotator getAnnotator() {
    return MessDetectorAnnotator.INSTANCE;
  }

  @NlsSafe
  @Override
  public String getToolName() {
    return "PHP Mess Detector";
  }

  /**
   * Example: with code size and naming enabled, one custom ruleset at rules/custom.xml, and a
   * local interpreter, the result is codesize,naming followed by the mapped custom path, all
   * joined with commas.
   */
  public String getRuleSetsOption(String interpreterId, Project project) {
    MessDetectorOptionsConfiguration config = MessDetectorOptionsConfiguration.getInstance(project);

    // Built-in names are added in the fixed order codesize, design, naming, controversial,
    // unusedcode.
    List<String> rulesetList = new ArrayList<>();
    if (config.isCodeSize()) rulesetList.add(CODE_SIZE_RULES_OPTION);
    if (config.isDesign()) rulesetList.add(DESIGN_RULES_OPTION);
    if (config.isNaming()) rulesetList.add(NAMING_RULES_OPTION);
    if (config.isControversial()) rulesetList.add(CONTROVERSIAL_RULES_OPTION);
    if (config.isUnusedCode()) rulesetList.add(UNUSED_CODE_RULES_OPTION);

    PhpInterpretersManagerImpl interpreterManager = PhpInterpretersManagerImpl.getInstance(project);

    PhpInterpreter interpreter = interpreterManager.findInterpreterById(interpreterId);
    PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    // The remote mapping applies only when the id resolves to an interpreter, that interpreter is
    // remote and the remote manager is present. An unknown id or a local interpreter falls back to
    // the default mapper.
    PhpPathMapper pathMapper =
      remoteInterpreterManager == null || interpreter == null || !interpreter.isRemote() ?
      PhpPathMapper.createDefaultMapper() :
      PhpPathMapper.create(remoteInterpreterManager.createPathMappings(project, interpreter.getPhpSdkAdditionalData()).getPathMappings());

    // Custom ruleset paths keep their configured order and are mapped, so a remote interpreter
    // gets paths on its own side.
    List<String> customRulesets = config.getCustomRulesets()
      .stream()
      .map(RulesetDescriptor::getPath)
      .map(it -> pathMapper.getRemoteFilePath(it))
      .toList();

    // Built-in names come first, then custom paths. With nothing enabled and no custom rulesets,
    // the joined string is empty.
    return StringUtil.join(ContainerUtil.concat(rulesetList, customRulesets), ",");
  }

  void setRulesetOptionValue(String optionName, Project project) {
    MessDetectorOptionsConfiguration config = MessDetectorOptionsConfiguration.getInstance(project);
    // A name outside the five constants matches no case and changes nothing. A match only turns a
    // flag on, never off.
    switch (optionName) {
      case UNUSED_CODE_RULES_OPTION:
        config.setUnusedCode(true);
        break;
      case CODE_SIZE_RULES_OPTION:
        config.setCodeSize(true);
        break;
      case NAMING_RULES_OPTION:
        config.setNaming(true);
        break;
      case CONTROVERSIAL_RULES_OPTION:
        config.setControversial(true);
        break;
      case DESIGN_RULES_OPTION:
        config.setDesign(true);
        break;
    }
  }
}
