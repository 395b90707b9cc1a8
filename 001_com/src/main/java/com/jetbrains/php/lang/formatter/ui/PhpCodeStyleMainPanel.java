/*
 * Builds PHP's code style tabs by reflection over PhpCodeStyleSettings. Public instance fields are
 * sorted by name into a PHPDoc tab, two fixed lists give the code generation and code conversion
 * tabs, and each remaining field lands on an Other tab. Each tab is a PhpCodeStyleOptionsTab,
 * which looks the names up again and makes one control per field.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The tabs of PHP's code style settings ({@link PhpCodeStyleSettings}): code generation, PHPDoc, code conversion, and
 * every other PHP option.
 */
public class PhpCodeStyleMainPanel extends TabbedLanguageCodeStylePanel {
  /**
   * A name listed here or in CONVERSION stays off the Other tab; a listed name that is not a
   * public field of PhpCodeStyleSettings gets no control, since the options tab skips it.
   */
  private static final List<String> GENERATION = List.of(
    "GETTERS_SETTERS_ORDER_STYLE", "GETTERS_SETTERS_NAMING_STYLE", "VARIABLE_NAMING_STYLE", "FIELDS_DEFAULT_VISIBILITY");

  private static final List<String> CONVERSION = List.of(
    "LOWER_CASE_KEYWORDS", "LOWER_CASE_BOOLEAN_CONST", "UPPER_CASE_BOOLEAN_CONST", "LOWER_CASE_NULL_CONST", "UPPER_CASE_NULL_CONST",
    "FORCE_SHORT_DECLARATION_ARRAY_STYLE", "ELSE_IF_STYLE", "COMMA_AFTER_LAST_ARRAY_ELEMENT", "COMMA_AFTER_LAST_ARGUMENT_STYLE",
    "COMMA_AFTER_LAST_PARAMETER_STYLE", "COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE", "COMMA_AFTER_LAST_MATCH_ARM");

  public PhpCodeStyleMainPanel(CodeStyleSettings currentSettings, @NotNull CodeStyleSettings settings) {
    super(PhpLanguage.INSTANCE, currentSettings, settings);
  }

  @Override
  protected void initTabs(CodeStyleSettings settings) {
    List<String> phpDoc = new ArrayList<>();
    Set<String> other = new LinkedHashSet<>();
    // getDeclaredFields returns only fields declared in PhpCodeStyleSettings itself, not inherited
    // ones, and the JDK specifies no order, so the PHPDoc and Other tabs show whatever order it
    // returns.
    for (Field field : PhpCodeStyleSettings.class.getDeclaredFields()) {
      if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) continue;
      String name = field.getName();
      // This test runs first, so a name containing PHPDOC would land on the PHPDoc tab even if
      // GENERATION or CONVERSION also listed it, and would then show on two tabs.
      if (name.contains("PHPDOC") || name.equals("NULL_TYPE_POSITION") || name.equals("UNKNOWN_TAG_WEIGHT")) {
        phpDoc.add(name);
      }
      else if (!GENERATION.contains(name) && !CONVERSION.contains(name)) {
        other.add(name);
      }
    }
    addTab(new PhpCodeStyleOptionsTab(settings, PhpBundle.message("php.generation.code.style.title"), GENERATION));
    addTab(new PhpCodeStyleOptionsTab(settings, "PHPDoc", phpDoc));
    addTab(new PhpCodeStyleOptionsTab(settings, "Code Conversion", CONVERSION));
    addTab(new PhpCodeStyleOptionsTab(settings, "Other", new ArrayList<>(other)));
  }
}
