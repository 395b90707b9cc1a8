// Stand-in for the platform's CodeInsightSettings: the editor's code-insight options, here with the platform's defaults.
package com.intellij.codeInsight;

public class CodeInsightSettings {
  /** Case sensitivity of completion: all letters, none, or the first letter only (the default). */
  public static final int ALL = 1;
  public static final int NONE = 2;
  public static final int FIRST_LETTER = 3;

  private static final CodeInsightSettings INSTANCE = new CodeInsightSettings();

  public int COMPLETION_CASE_SENSITIVE = FIRST_LETTER;
  public boolean AUTOCOMPLETE_ON_CODE_COMPLETION = true;
  public boolean AUTOCOMPLETE_ON_SMART_TYPE_COMPLETION = true;
  public boolean SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS = false;
  public boolean AUTO_POPUP_PARAMETER_INFO = true;
  public boolean AUTO_POPUP_JAVADOC_INFO = false;
  public boolean AUTOINSERT_PAIR_BRACKET = true;
  public boolean AUTOINSERT_PAIR_QUOTE = true;
  public boolean SURROUND_SELECTION_ON_QUOTE_TYPED = true;
  public boolean REFORMAT_ON_PASTE_DEFAULT = true;
  public boolean SMART_INDENT_ON_ENTER = true;
  public boolean INSERT_BRACE_ON_ENTER = true;
  public boolean JAVADOC_STUB_ON_ENTER = true;
  public boolean SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO = false;
  public int ADD_IMPORTS_ON_PASTE = 3;

  public static CodeInsightSettings getInstance() {
    return INSTANCE;
  }
}
