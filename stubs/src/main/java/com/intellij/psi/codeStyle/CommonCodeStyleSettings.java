// Stand-in for the platform's CommonCodeStyleSettings: here only its indent options.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  /** Where an opening brace goes. */
  public static final int END_OF_LINE = 1;
  public static final int NEXT_LINE = 2;

  /** How a list is wrapped (flags). */
  public static final int DO_NOT_WRAP = 0;
  public static final int WRAP_AS_NEEDED = 1;
  public static final int WRAP_ALWAYS = 2;
  public static final int WRAP_ON_EVERY_ITEM = 4;

  /** The language's own right margin; a negative one means the general one. */
  public int RIGHT_MARGIN = -1;

  public static class IndentOptions implements Cloneable {
    public static final IndentOptions DEFAULT_INDENT_OPTIONS = new IndentOptions();

    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
    public boolean SMART_TABS = false;

    @Override
    public IndentOptions clone() {
      try {
        return (IndentOptions)super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Spaces before opening braces and parentheses (the platform's defaults). */
  public boolean SPACE_BEFORE_CLASS_LBRACE = true;
  public boolean SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE = false;
  public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
}
