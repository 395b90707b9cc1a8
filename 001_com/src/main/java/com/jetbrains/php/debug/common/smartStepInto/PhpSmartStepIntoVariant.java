package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.xdebugger.stepping.XSmartStepIntoVariant;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call on the stopped line (0-based; a statement may span to a later end line) that smart step
 * into can enter, shown by the text of the call.
 */
public abstract class PhpSmartStepIntoVariant extends XSmartStepIntoVariant {
  private final int myLineStart;
  /**
   * Not final, because setLineEnd widens it to the statement's last line.
   */
  private int myLineEnd;
  private final String myText;

  protected PhpSmartStepIntoVariant(int line, @NotNull String text) {
    myLineStart = line;
    // A single-line call until setLineEnd says otherwise.
    myLineEnd = line;
    myText = text;
  }

  public int getLineStart() {
    return myLineStart;
  }

  public int getLineEnd() {
    return myLineEnd;
  }

  public void setLineEnd(int lineEnd) {
    myLineEnd = lineEnd;
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  /**
   * The name of the function to step into, as written at the call (a variable for a dynamic call).
   */
  @NotNull
  public abstract String getVariantName();

  public static class PhpFunctionSmartStepIntoVariant extends PhpSmartStepIntoVariant {
    private final String myFunctionName;

    public PhpFunctionSmartStepIntoVariant(int line, @NotNull String functionName, @NotNull String text) {
      super(line, text);
      myFunctionName = functionName;
    }

    @NotNull
    public String getFunctionName() {
      return myFunctionName;
    }

    @Override
    public @NotNull String getVariantName() {
      // For a plain function the variant name is the function name itself.
      return myFunctionName;
    }
  }

  /**
   * A method call; the class reference and the chain of references before the method (such as
   * "$a", "b" for $a->b->c()) tell which class's method it is.
   */
  public static class PhpMethodSmartStepIntoVariant extends PhpSmartStepIntoVariant {
    /**
     * Not final, because setFunctionName may replace the name written at the call.
     */
    private String myFunctionName;
    private final String myClassReference;
    private final List<String> myStackTrace;

    public PhpMethodSmartStepIntoVariant(int line,
                                         @NotNull String functionName,
                                         @NotNull String text,
                                         @Nullable String classReference,
                                         @Nullable List<String> references) {
      super(line, text);
      myFunctionName = functionName;
      myClassReference = classReference;
      // Copied, so later changes to the caller's list do not reach the variant; null stays null
      // when the chain is unknown.
      myStackTrace = references != null ? new ArrayList<>(references) : null;
    }

    @NotNull
    public String getFunctionName() {
      return myFunctionName;
    }

    public void setFunctionName(@NotNull String functionName) {
      myFunctionName = functionName;
    }

    @Nullable
    public String getClassReference() {
      return myClassReference;
    }

    @Nullable
    public List<String> getStackTrace() {
      return myStackTrace;
    }

    @Override
    public @NotNull String getVariantName() {
      return myFunctionName;
    }
  }
}
