/*
 * Offers one quick fix that rewrites a call to a deprecated PHP function or method using the
 * replacement text stored in its deprecation info. createFixes reads that text and lets
 * isReplacementSupported decide whether the reference's kind can use it. The fix then fills
 * placeholders such as %name%, %class%, %parametersList% and %parameterN% from the reference when
 * it is constructed. When applied, it parses the result as a PHP expression and swaps it in for
 * the element. getDeprecationTemplateVariables also exposes the placeholder set for a given
 * element.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fixes provider for deprecations based on the deprecation info of the deprecated element.
 */
public final class PhpDeprecationInfoBasedQuickFixProvider implements PhpDeprecationQuickFixesProvider {
  /**
   * %parametersList% yields the full parenthesized argument text of a function call, such as "($a,
   * $b)". For a callable function it yields an empty string. For anything else it yields null,
   * which leaves the placeholder untouched.
   */
  private static final PhpDeprecationTemplateVariable PARAMETER_LIST_TEMPLATE_VARIABLE =
    new PhpDeprecationTemplateVariable("%parametersList%", reference -> {
      if (reference instanceof FunctionReference) {
        final ParameterList list = ((FunctionReference)reference).getParameterList();
        return list != null ? list.getText() : null;
      }
      if (reference instanceof PhpCallableFunction) {
        return "";
      }

      return null;
    });

  /**
   * %name% is the plain name for method references. Otherwise it is the reference text up to its
   * left parenthesis, or the whole text if there is none: for "strlen($s)" the parenthesis sits at
   * offset 6, so the result is "strlen".
   */
  private static final PhpDeprecationTemplateVariable NAME_DEPRECATION_TEMPLATE = new PhpDeprecationTemplateVariable("%name%", reference -> {
    if (reference instanceof MethodReference) {
      return reference.getName();
    }

    final PsiElement lParen = PhpPsiUtil.getChildOfType(reference.getElement(), PhpTokenTypes.chLPAREN);
    final TextRange range = lParen != null
                            ? TextRange.create(0, lParen.getStartOffsetInParent())
                            : TextRange.create(0, reference.getTextRange().getLength());
    return range.substring(reference.getText());
  });
  /**
   * %class% is the text of the class reference, such as "$obj" or "Foo", for method references and
   * callable methods, and null for all other references.
   */
  private static final PhpDeprecationTemplateVariable CLASS_REFERENCE_DEPRECATION_TEMPLATE =
    new PhpDeprecationTemplateVariable("%class%", reference -> {
      if (reference instanceof MethodReference) {
        final PhpExpression classReference = ((MethodReference)reference).getClassReference();
        return classReference != null ? classReference.getText() : null;
      }

      if (reference instanceof PhpCallableMethod) {
        final PhpExpression classReference = ((PhpCallableMethod)reference).getClassReference();
        return classReference != null ? classReference.getText() : null;
      }

      return null;
    });
  /**
   * Accepts an identifier followed by parentheses that are either empty or hold exactly the
   * %parametersList% placeholder. For example, "newName(%parametersList%)" and "newName()" match,
   * but "newName($a)" does not. The character classes follow PHP identifier rules, including bytes
   * 0x80 to 0xff.
   */
  private final static String SIMPLE_FUNCTION_CALL_REGEX =
    "[a-zA-Z_\\x80-\\xff][a-zA-Z0-9_\\x80-\\xff]*\\((" + PARAMETER_LIST_TEMPLATE_VARIABLE.getTemplate() + ")?\\)$";

  @Override
  public @NotNull Collection<? extends LocalQuickFix> createFixes(@NotNull PsiElement deprecatedReference,
                                                                  @NotNull PhpNamedElement deprecatedElement) {
    // A fix is offered only when the element carries deprecation info and the reference is a
    // function call or a callable function.
    if (deprecatedElement instanceof PhpDeprecationAttributeOwner &&
        (deprecatedReference instanceof FunctionReference || deprecatedReference instanceof PhpCallableFunction)) {
      final PhpDeprecationAttributeOwner.PhpDeprecationInfo info = ((PhpDeprecationAttributeOwner)deprecatedElement).getDeprecationInfo();
      // Missing info or a missing replaceWith gives null, which isReplacementSupported rejects, so
      // an empty list is returned.
      final String replaceWith = info != null ? info.getReplaceWith() : null;

      if (isReplacementSupported(deprecatedReference, replaceWith)) {
        return Collections.singletonList(new PhpReplaceWithDeprecationInfoBasedQuickFix(deprecatedReference, deprecatedElement, replaceWith));
      }
    }

    return Collections.emptyList();
  }

  private static boolean isReplacementSupported(@NotNull PsiElement reference,
                                                @Nullable String replaceWith) {
    if (replaceWith == null) {
      return false;
    }

    // Plain calls accept any replacement text, because placeholders are substituted later.
    if (reference instanceof FunctionReference) {
      return true;
    }

    // Callable methods need the whole text to read as %class%->name(...), for example
    // "%class%->newName(%parametersList%)". %class% contains no regex metacharacters, so it is
    // matched literally.
    if (reference instanceof PhpCallableMethod) {
      return replaceWith.matches(CLASS_REFERENCE_DEPRECATION_TEMPLATE.getTemplate() + "->" + SIMPLE_FUNCTION_CALL_REGEX);
    }

    if (reference instanceof PhpCallableFunction) {
      return replaceWith.matches(SIMPLE_FUNCTION_CALL_REGEX);
    }

    return false;
  }

  /**
   * Gives one %parameterN% variable per declared parameter, numbered from 0, then %parametersList%
   * and %name%, plus %class% for methods. Any element that is not a Function yields an empty list.
   * This order is the order in which composeText substitutes the variables.
   */
  public static Collection<PhpDeprecationTemplateVariable> getDeprecationTemplateVariables(@Nullable PhpNamedElement element) {
    if (element == null) {
      return Collections.emptyList();
    }

    Collection<PhpDeprecationTemplateVariable> res = new ArrayList<>();
    if (element instanceof Function) {
      final Parameter[] parameters = ((Function)element).getParameters();

      for (int i = 0; i < parameters.length; i++) {
        res.add(createParameterDeprecationTemplate(i));
      }

      res.add(PARAMETER_LIST_TEMPLATE_VARIABLE);
      res.add(NAME_DEPRECATION_TEMPLATE);

      if (element instanceof Method) {
        res.add(CLASS_REFERENCE_DEPRECATION_TEMPLATE);
      }
    }

    return res;
  }

  private static @NotNull PhpDeprecationTemplateVariable createParameterDeprecationTemplate(int i) {
    // In the format string, %% produces a literal percent sign, so i = 1 gives "%parameter1%". The
    // lambda returns the text of the call's i-th argument, or null when the reference is not a
    // ParameterListOwner or no argument comes back.
    return new PhpDeprecationTemplateVariable(String.format("%%parameter%d%%", i), reference -> {
      final ParameterListOwner owner = ObjectUtils.tryCast(reference, ParameterListOwner.class);
      final PsiElement argument = owner != null ? owner.getParameter(i) : null;
      return argument != null ? argument.getText() : null;
    });
  }

  /**
   * The replacement text is composed once in the constructor, and both the displayed family name
   * and the applied edit use that same text.
   */
  private static class PhpReplaceWithDeprecationInfoBasedQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myText;

    private PhpReplaceWithDeprecationInfoBasedQuickFix(@NotNull PsiElement reference,
                                                       @NotNull PhpNamedElement deprecatedElement,
                                                       String replaceWith) {
      myText = composeText(reference, deprecatedElement, replaceWith);
    }

    private static String composeText(PsiElement reference, @NotNull PhpNamedElement deprecatedElement, String replaceWith) {
      if (reference instanceof FunctionReference || reference instanceof PhpCallableFunction) {
        if (reference instanceof PhpCallableFunction) {
          // For callable functions the argument part is collapsed to first-class callable syntax:
          // "newName(%parametersList%)" becomes "newName(...)". The check lparenIndex > 0 skips
          // text that has no parenthesis (index -1) or that starts with one.
          final int lparenIndex = replaceWith.indexOf("(");
          if (lparenIndex > 0) {
            replaceWith = replaceWith.substring(0, lparenIndex) + "(...)";
          }
        }

        Collection<PhpDeprecationTemplateVariable> deprecationTemplateVariables = getDeprecationTemplateVariables(deprecatedElement);

        // String.replace substitutes every occurrence of each placeholder, one variable at a time.
        // A null replacement leaves that placeholder literally in the text. For example,
        // "bar(%parameter1%, %parameter0%)" applied to the call foo($a, $b) becomes "bar($b, $a)".
        for (PhpDeprecationTemplateVariable variable : deprecationTemplateVariables) {
          final String replacement = variable.myReplaceFunction.apply((PhpReference)reference);
          if (replacement != null) {
            replaceWith = replaceWith.replace(variable.getTemplate(), replacement);
          }
        }
      }

      return replaceWith;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with", myText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The first PhpExpression parsed from the composed text replaces the whole problem element.
      PhpExpression newElement = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, myText);
      assert newElement != null;

      element.replace(newElement);
    }
  }

  /**
   * Pairs a literal placeholder token with a function that computes its replacement from a
   * reference. A null result means the placeholder stays as written.
   */
  public static class PhpDeprecationTemplateVariable {
    private final java.util.function.Function<? super @NotNull PhpReference, @Nullable String> myReplaceFunction;
    private final @NotNull String myTemplate;

    public PhpDeprecationTemplateVariable(@NotNull String template, java.util.function.Function<? super @NotNull PhpReference, @Nullable String> replaceFunction) {
      myTemplate = template;
      myReplaceFunction = replaceFunction;
    }

    public @NotNull String getTemplate() {
      return myTemplate;
    }
  }
}
