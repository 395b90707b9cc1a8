/*
 * Builds the predefined PHP structural search templates. createPredefinedTemplates joins the
 * output of three private builders. Each builder fills a fresh list through a lambda that fixes
 * one category and the PHP file type, so templates within a builder differ only in name and
 * pattern text. Nothing is cached, so every call creates new Configuration objects.
 */
package com.jetbrains.php.structuralsearch;

import com.intellij.structuralsearch.PredefinedConfigurationUtil;
import com.intellij.structuralsearch.plugin.ui.Configuration;
import com.intellij.util.TriConsumer;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A static holder with no fields that change, so calls do not affect each other.
 */
public final class PhpPredefinedConfigurations {

  /**
   * Category strings passed to createLegacyConfiguration. Each builder uses exactly one of them.
   */
  private static final String GENERAL_CATEGORY = "PHP/General";
  private static final String EXPRESSIONS_CATEGORY = "PHP/Expressions";
  private static final String SUSPICIOUS_CATEGORY = "PHP/Suspicious";

  /**
   * Private so the class cannot be instantiated.
   */
  private PhpPredefinedConfigurations() {
  }

  /**
   * The result keeps builder order: general, then expressions, then suspicious. That is 8 + 7 + 8
   * = 23 configurations in total.
   */
  public static Configuration[] createPredefinedTemplates() {
    Collection<Configuration> configurations = new ArrayList<>();
    configurations.addAll(createGeneralConfigurations());
    configurations.addAll(createExpressionsConfigurations());
    configurations.addAll(createMiscConfigurations());
    // Passing the shared empty array lets toArray allocate a new array of the right size.
    return configurations.toArray(Configuration.EMPTY_ARRAY);
  }

  private static Collection<Configuration> createGeneralConfigurations() {
    Collection<Configuration> configurations = new ArrayList<>();
    // The lambda captures the local list, so each accept call below appends one configuration. In
    // every call here the display name and reference name are the same string.
    TriConsumer<String, String, String> addGeneralTemplate =
      (name, refName, template) -> configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, GENERAL_CATEGORY, PhpFileType.INSTANCE));

    addGeneralTemplate.accept("Class", "Class", "class 'a {}");
    addGeneralTemplate.accept("All public fields of the class", "All public fields of the class",
                              "class '_a {public 'b+;}");
    addGeneralTemplate.accept("All public methods of the class", "All public methods of the class",
                              "class '_a {public function 'b+()}");
    addGeneralTemplate.accept("All constants of the class", "All constants of the class",
                              "class '_a {const 'b+}");
    addGeneralTemplate.accept("Interface", "Interface", "interface 'a {}");
    addGeneralTemplate.accept("Trait", "Trait", "trait 'a {}");
    addGeneralTemplate.accept("Class that extends another", "Class that extends another",
                              "class 'a extends '_b {}");
    addGeneralTemplate.accept("Class that implements two interfaces", "Class that implements two interfaces",
                              "class 'a implements '_b{2,2} {}");

    return configurations;
  }

  private static Collection<Configuration> createExpressionsConfigurations() {
    Collection<Configuration> configurations = new ArrayList<>();
    TriConsumer<String, String, String> addExpressionTemplate =
      (name, refName, template) -> configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, EXPRESSIONS_CATEGORY, PhpFileType.INSTANCE));

    addExpressionTemplate.accept("Assignment", "Assignment", "'_a = '_b");
    // The {2,2} count matches calls with exactly two arguments only.
    addExpressionTemplate.accept("Function call with 2 parameters", "Function call with 2 parameters",
                                 "'a('_p{2,2})");
    addExpressionTemplate.accept("Instance method call", "Instance method call", "'_a->'_b()");
    addExpressionTemplate.accept("Static method call", "Static method call", "'_a::'_b()");
    addExpressionTemplate.accept("Field access", "Field access", "'_a->'_b");
    addExpressionTemplate.accept("Constructor call", "Constructor call", "new '_b()");
    addExpressionTemplate.accept("Instanceof", "Instanceof", "'_a instanceof '_b");

    return configurations;
  }

  private static Collection<Configuration> createMiscConfigurations() {
    Collection<Configuration> configurations = new ArrayList<>();
    TriConsumer<String, String, String> addMiscTemplate =
      (name, refName, template) -> configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, SUSPICIOUS_CATEGORY, PhpFileType.INSTANCE));

    addMiscTemplate.accept("Old style constructor", "Old style constructor",
                           "class '_a{1,1} {function '_a()}");
    addMiscTemplate.accept("Empty 'if' statement", "Empty 'if' statement",
                           "if ('_a) {'_s{0,0}}");
    addMiscTemplate.accept("Explicit magic method call", "Explicit magic method call",
                           "'_a->'_b:[regex( ^__.+$ )]()");
    addMiscTemplate.accept("Final method inside final class", "Final method inside final class",
                           "final class '_a {public final function 'b+()}");
    addMiscTemplate.accept("Assigning the return value of new by reference", "Assigning the return value of new by reference",
                           "'_a = &new '_b");
    addMiscTemplate.accept("'parse_str(...)' call without second parameter", "'parse_str(...)' call without second parameter",
                           "parse_str('_a{0,1})");
    addMiscTemplate.accept("'fopen(...)' call without binary safe modifier", "'fopen(...)' call without binary safe modifier",
                           "fopen('_a, \"'_b:[!regex( ^.*b$ )]\", '_c{0,1}, '_d{0,1})");
    // The negated ref constraint on '_a matches arguments that do not refer to the define pattern
    // inside it.
    addMiscTemplate.accept("'error_reporting(...)' without predefined constant as argument",
                           "'error_reporting(...)' without predefined constant as argument",
                           "error_reporting('_a:[!ref( \"define(\\''_b:[regex( E_STRICT|E_DEPRECATED|E_USER_DEPRECATED|E_RECOVERABLE_ERROR|E_STRICT|E_ALL )]\\', '_c) \" )])");
    return configurations;
  }

}
