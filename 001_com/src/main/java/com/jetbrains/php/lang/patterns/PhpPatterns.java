/*
 * Builds IntelliJ element patterns for PHP code that accept string literals, calls and expressions
 * by their place in the tree. Most factories return an anonymous Capture whose accepts climbs
 * through ConcatenationExpression and ParenthesizedExpression parents, then tests the parameter
 * list or array that holds the expression. A weak-keyed, weak-valued map caches one compiled brics
 * RunAutomaton per pattern text for phpLiteralMatchesBrics. unwrapOperation flattens nested binary
 * expressions of one operator into their leaf operands.
 */
package com.jetbrains.php.lang.patterns;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.injection.PhpElementPattern;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import dk.brics.automaton.DatatypesAutomatonProvider;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.RunAutomaton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPatterns extends PlatformPatterns {
  /**
   * Literals whose text length reaches this value are rejected by phpLiteralMatchesBrics without
   * running the automaton.
   */
  private static final int STRING_LITERAL_LIMIT = 10000;

  public static PhpElementPattern phpElement() {
    return new PhpElementPattern.Capture<>(PhpPsiElement.class);
  }

  public static PhpElementPattern phpFunctionReference() {
    return new PhpElementPattern.Capture<>(FunctionReference.class);
  }

  public static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralExpression() {
    return phpLiteralExpression(null);
  }

  private static PsiElementPattern.Capture<BinaryExpression> phpConcatenationExpression() {
    // Both the BinaryExpression class and the concatenation element type must match, so binary
    // expressions with other operators are rejected.
    return psiElement(BinaryExpression.class).and(psiElement(PhpElementTypes.CONCATENATION_EXPRESSION));
  }

  public static PhpElementPattern.Capture<StringLiteralExpression> phpStringLiteralInsideEval() {
    // The ancestor walk stops at the first ancestor that is neither an eval nor a concatenation.
    // The literal therefore counts only when a PhpEval encloses it with nothing but concatenations
    // in between.
    return phpLiteralExpression().inside(true, phpEval(), not(or(phpEval(), phpConcatenationExpression())));
  }

  private static PhpElementPattern.Capture<PhpEval> phpEval() {
    return new PhpElementPattern.Capture<>(PhpEval.class);
  }

  /**
   * Entries can disappear once neither the pattern string nor its automaton is still referenced.
   * phpLiteralMatchesBrics is synchronized, so its computeIfAbsent calls are serialized.
   */
  static final Map<String, RunAutomaton> map = ContainerUtil.createWeakKeyWeakValueMap();

  /**
   * In preg_match('/a/' . $x, $s), the literal '/a/' climbs to the concatenation, whose parent is
   * the parameter list, and it is accepted because that concatenation is parameter 0. A null
   * capture accepts the first argument of any parameter list.
   */
  public static PhpElementPattern.Capture<PhpExpression> phpFirstArgument(@Nullable PhpElementPattern.Capture<FunctionReference> functionReferenceCapture) {
    return new PhpElementPattern.Capture<>(PhpExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        if ((o instanceof PhpExpression)) {
          PsiElement anchor = (PsiElement)o;
          // Climbing to the outermost wrapper makes the identity check against parameter 0 compare
          // the whole argument rather than one piece of it.
          while ((anchor.getParent() instanceof ConcatenationExpression) || (anchor.getParent() instanceof ParenthesizedExpression)) {
            anchor = anchor.getParent();
          }
          final ParameterList parameterList = ObjectUtils.tryCast(anchor.getParent(), ParameterList.class);
          return isFirstArgument(anchor, parameterList, functionReferenceCapture);
        }
        return false;
      }
    };
  }

  @NotNull
  public static Collection<PsiElement> unwrapConcatenation(@Nullable PsiElement argument) {
    return unwrapOperation(argument, PhpTokenTypes.opCONCAT);
  }

  @NotNull
  public static Collection<PsiElement> unwrapOperation(@Nullable PsiElement argument, IElementType operation) {
    Collection<PsiElement> res;
    if (argument instanceof ParenthesizedExpression) {
      // If extract returns null, the recursion ends with an empty list.
      return unwrapOperation(((ParenthesizedExpression)argument).extract(), operation);
    }
    if (argument instanceof BinaryExpression && ((BinaryExpression)argument).getOperationType() == operation) {
      res = new ArrayList<>();
      res.addAll(unwrapOperation(((BinaryExpression)argument).getLeftOperand(), operation));
      res.addAll(unwrapOperation(((BinaryExpression)argument).getRightOperand(), operation));
    }
    else {
      res = argument != null ? Collections.singleton(argument) : Collections.emptyList();
    }
    return res;
  }

  public static PhpElementPattern.Capture<? extends PsiElement> pcreFunctionFirstArgument() {
    return phpFirstArgument(pcreFunction());
  }

  /**
   * Unlike phpFirstArgument, no wrappers are skipped. The expression's own parent must be the
   * ParameterList, and the expression must be its parameter 0.
   */
  public static PhpElementPattern.Capture<PhpExpression> phpDirectFirstArgument(@Nullable PhpElementPattern.Capture<FunctionReference> functionReferenceCapture) {
    return new PhpElementPattern.Capture<>(PhpExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        if ((o instanceof PhpExpression)) {
          final ParameterList parameterList = ObjectUtils.tryCast(((PsiElement)o).getParent(), ParameterList.class);
          return isFirstArgument((PhpExpression)o, parameterList, functionReferenceCapture);
        }
        return false;
      }
    };
  }

  private static boolean isFirstArgument(@NotNull PsiElement o, ParameterList parameterList, PhpElementPattern.Capture<FunctionReference> functionReferenceCapture) {
    // When parameterList is null, firstArgument is null and can never equal the non-null o. Past
    // this check parameterList is known to be non-null.
    final PsiElement firstArgument = parameterList != null ? parameterList.getParameter(0) : null;
    if (firstArgument != o) {
      return false;
    }
    if (functionReferenceCapture == null) {
      return true;
    }
    // A parameter list whose parent is not a FunctionReference passes null to the capture.
    FunctionReference functionReference = ObjectUtils.tryCast(parameterList.getParent(), FunctionReference.class);
    return functionReferenceCapture.accepts(functionReference);
  }

  @NotNull
  public static PhpElementPattern.Capture<FunctionReference> pcreFunction() {
    // Each name is compared through phpWithName against the getName value of the element.
    PhpElementPattern.Capture<FunctionReference> capture = phpWithName(string().oneOf(
      "preg_filter",
      "preg_grep",
      "preg_match_all",
      "preg_match",
      "preg_replace_callback",
      "preg_replace",
      "preg_split",
      "preg_replace_callback_array"
    ));
    return capture;
  }

  /**
   * Accepts an array value, possibly wrapped in concatenations or parentheses, when arrayPattern
   * accepts the enclosing array. The value may sit directly in the array or be the value of a key
   * => value entry of that array.
   */
  public static ElementPattern<? extends PsiElement> phpArrayValueSkippingConcatenation(final PhpElementPattern.Capture<? extends PsiElement> arrayPattern) {
    final PatternCondition<ArrayCreationExpression> pattern =
      new PatternCondition<>("php array pattern condition") {
        @Override
        public boolean accepts(@NotNull ArrayCreationExpression arrayCreationExpression, ProcessingContext processingContext) {
          return arrayPattern.accepts(arrayCreationExpression);
        }
      };

    return phpArrayValueSkippingConcatenation(
      or(
        psiElement(ArrayCreationExpression.class).with(pattern),
        psiElement(ArrayHashElement.class).withParent(
          psiElement(ArrayCreationExpression.class).with(pattern))
      ));
  }

  @NotNull
  private static PhpElementPattern.Capture<PhpExpression> phpArrayValueSkippingConcatenation(final ElementPattern<PsiElement> parentValue) {
    return new PhpElementPattern.Capture<>(PhpExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        if (!(o instanceof PhpExpression)) {
          return false;
        }
        PsiElement parent = ((PsiElement)o).getParent();
        // The loop body runs at most 102 times (i counts from 0 through 101). A chain of wrappers
        // longer than that returns false instead of climbing further.
        int i = 0;
        do {
          if (!(parent instanceof ConcatenationExpression) && !(parent instanceof ParenthesizedExpression)) {
            // The first ancestor that is not a wrapper must be an ARRAY_VALUE. Its parent, the
            // array or hash element, is the node tested by parentValue.
            return PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_VALUE) && parentValue.accepts(parent.getParent());
          }
          parent = parent.getParent();
        }
        while (i++ <= 100);
        return false;
      }
    };
  }

  public static PhpElementPattern.Capture<FunctionReference> phpWithName(@NotNull final ElementPattern<String> namePattern) {
    return new PhpElementPattern.Capture<>(new InitialPatternCondition<>(FunctionReference.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // The check is on PhpPsiElement, so any named PHP element whose name matches passes, not
        // only a FunctionReference.
        return (o instanceof PhpPsiElement) && namePattern.accepts(((PhpPsiElement)o).getName());
      }
    });
  }

  /**
   * Each space becomes the named <whitespacechar> automaton from DatatypesAutomatonProvider. Each
   * upper-case letter not next to '-' becomes a two-case class, so "A b" compiles as
   * "[Aa]<whitespacechar>b". Lower-case letters and all other characters are kept as written.
   */
  public synchronized static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralMatchesBrics(@NotNull String pattern) {
    final RunAutomaton runAutomaton = map.computeIfAbsent(pattern, s -> {
      final StringBuilder sb = new StringBuilder(s.length() * 5);
      for (int i = 0; i < s.length(); i++) {
        final char c = s.charAt(i);

        if (c == ' ') {
          sb.append("<whitespacechar>");
        }
        // upper-case letters outside a character range match either case
        else if (Character.isUpperCase(c) && !notInSymbolRange(s, i)) {
          sb.append('[').append(Character.toUpperCase(c)).append(Character.toLowerCase(c)).append(']');
        }
        else {
          sb.append(c);
        }
      }

      final RegExp regExp = new RegExp(sb.toString());
      // The compiled automaton is stored in the shared map, so later calls with the same pattern
      // text reuse it while it is still reachable.
      return new RunAutomaton(regExp.toAutomaton(new DatatypesAutomatonProvider()), true);
    });

    return new PhpElementPattern.Capture<>(new InitialPatternCondition<>(StringLiteralExpression.class) {
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // The length test uses the literal's full text, while the automaton runs on getContents.
        // run accepts only when the entire contents match, not a substring.
        if (o instanceof StringLiteralExpression expr && expr.getTextLength() < STRING_LITERAL_LIMIT) {
          final String value = expr.getContents();
          final boolean run = runAutomaton.run(value);
          return run;
        }
        return false;
      }
    });
  }

  /**
   * Returns true when the character at i has '-' directly before or after it. In "A-Z", index 0
   * (next is '-') and index 2 (previous is '-') both return true.
   */
  private static boolean notInSymbolRange(String s, int i) {
    return (
      (i + 1 < s.length()
       && s.charAt(i + 1) == '-')
      ||
      (i - 1 >= 0 &&
       s.charAt(i - 1) == '-')
    );
  }

  public static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralExpressionWithValue(ElementPattern<String> valuePattern) {
    return new PhpElementPattern.Capture<>(new InitialPatternCondition<>(StringLiteralExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // The value pattern sees the literal's contents from getContents, not its raw element
        // text.
        return (o instanceof StringLiteralExpression) && valuePattern.accepts(((StringLiteralExpression)o).getContents());
      }
    });
  }

  /**
   * Inside a concatenation, only the operand with no previous PSI sibling is accepted, which is
   * the leftmost one. A null name requires a literal with no name. Otherwise names are compared
   * ignoring case.
   */
  public static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralExpression(String name) {
    return new PhpElementPattern.Capture<>(new InitialPatternCondition<>(StringLiteralExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        if (o instanceof StringLiteralExpression s
            && (!PhpPsiUtil.isOfType(s.getParent(), PhpElementTypes.CONCATENATION_EXPRESSION) || s.getPrevPsiSibling() == null)
            && (name == null && s.getName() == null || name != null && name.equalsIgnoreCase(s.getName()))) {
          return true;
        }
        return false;
      }
    });
  }

  /**
   * If the capture rejects the literal itself, the literal is matched through the leftmost leaf of
   * its outermost concatenation chain. In 'a' . $x . 'b', the literal 'b' is accepted when the
   * capture accepts 'a'.
   */
  public static PhpElementPattern.Capture<StringLiteralExpression> withTopmostConcatenationOperand(
      PhpElementPattern.Capture<StringLiteralExpression> capture) {
    return new PhpElementPattern.Capture<>(new InitialPatternCondition<>(StringLiteralExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, final ProcessingContext context) {
        if (o instanceof StringLiteralExpression) {
          if (capture.accepts(o)) {
            return true;
          }
          ConcatenationExpression parent = ObjectUtils.tryCast(((StringLiteralExpression)o).getParent(), ConcatenationExpression.class);
          // Only ConcatenationExpression parents are climbed. A parenthesized expression ends the
          // chain.
          while (parent != null) {
            final PsiElement grandParent = parent.getParent();
            if (!(grandParent instanceof ConcatenationExpression)) {
              break;
            }
            parent = (ConcatenationExpression)grandParent;
          }
          if (parent != null) {
            PsiElement leftOperand = parent.getLeftOperand();
            // The descent follows left operands only, reaching the first operand written in the
            // chain. That operand may be a non-literal, which the capture then judges.
            while (leftOperand instanceof ConcatenationExpression) {
              leftOperand = ((ConcatenationExpression)leftOperand).getLeftOperand();
            }
            if (leftOperand != null && capture.accepts(leftOperand)) {
              return true;
            }
          }
          return false;
        }
        return false;
      }
    });
  }
}
