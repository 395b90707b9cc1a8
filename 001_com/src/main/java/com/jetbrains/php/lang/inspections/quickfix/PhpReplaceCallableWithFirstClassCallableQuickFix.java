/*
 * Rewrites an old-style PHP callable into first-class callable syntax, such as 'foo' into foo(...)
 * or [$obj, 'm'] into $obj->m(...). The callable can be a string, a two-element array, or the
 * first argument of a call. applyFix picks what to replace and what to build from, and
 * createFirstClassCallableFrom sends arrays and other expressions to separate builders. Each
 * builder composes source text and parses it into a PhpCallableFunction through
 * PhpPsiElementFactory. On PHP 8.2 and later, a class name that
 * PhpDeprecatedPartiallySupportedCallableInspection reports inside a string callback is split out
 * into a Name::class concatenation. The public helpers decide when an operand needs parentheses or
 * braces so the generated text still parses.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.copyPaste.PhpReplaceUnnecessaryDoubleQuotesPasteProcessor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.inspections.PhpDeprecatedPartiallySupportedCallableInspection;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceCallableWithFirstClassCallableQuickFix extends PsiUpdateModCommandQuickFix {
  /**
   * Used only for the displayed title, where it appears as name(...).
   */
  private final @NotNull String myName;

  public PhpReplaceCallableWithFirstClassCallableQuickFix(@NotNull String name) {
    myName = name;
  }

  @Override
  public @NotNull String getName() {
    // For a name of foo, the message argument is the text foo(...).
    return PhpBundle.message("php.replace.with", String.format("%s(...)", myName));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.first.class.callable.family.name");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // When the fix sits on a call, the whole call is replaced by a callable built from its first
    // argument, and a call with no arguments is left unchanged.
    FunctionReference call = ObjectUtils.tryCast(element, FunctionReference.class);
    if (call != null) {
      PsiElement parameter = call.getParameter(0);
      if (parameter == null) {
        return;
      }
      replaceCallableWithFirstClassCallable(call, parameter);
      return;
    }

    // Otherwise the element is itself the callable expression and is replaced in place.
    replaceCallableWithFirstClassCallable(element, element);
  }

  private static void replaceCallableWithFirstClassCallable(@NotNull PsiElement toReplace, @NotNull PsiElement callable) {
    PhpCallableFunction callableFunction = createFirstClassCallableFrom(callable);

    // The builder returns null for an element that is not a PHP expression, or for an array that
    // does not have exactly two entries, and then the tree is left unchanged.
    if (callableFunction != null) {
      toReplace.replace(callableFunction);
    }
  }

  private static @Nullable PhpCallableFunction createFirstClassCallableFrom(@NotNull PsiElement element) {
    Project project = element.getProject();
    // Arrays are checked before the general expression branch, so they go through the class/member
    // path.
    if (element instanceof ArrayCreationExpression arrayCreationExpression) {
      return createCallableFromArray(project, arrayCreationExpression);
    }
    else if (element instanceof PhpExpression callbackString) {
      return createCallableFromStringLiteral(project, callbackString);
    }

    return null;
  }

  private static @NotNull PhpCallableFunction createCallableFromStringLiteral(Project project, PhpExpression expression) {
    String callback = PhpCallbackFunctionUtil.getCallbackString(expression);
    // With no plain callback string, a string literal, or a concatenation that starts with one,
    // gets its deprecated class prefix rewritten, and any other expression falls back to its raw
    // text below.
    if (callback == null) {
      StringLiteralExpression stringLiteral = ObjectUtils.tryCast(expression, StringLiteralExpression.class);
      if (stringLiteral != null) {
        callback = replaceDeprecatedClassNames(stringLiteral);
      }
      ConcatenationExpression concatenation = ObjectUtils.tryCast(expression, ConcatenationExpression.class);
      if (concatenation != null && concatenation.getLeftOperand() instanceof StringLiteralExpression) {
        callback = replaceDeprecatedClassNames(concatenation);
      }
    }

    callback = callback == null ? expression.getText() : callback;

    // A variable $f stays $f(...), while an expression such as a concatenation becomes (...)(...)
    // so the call binds to the whole expression.
    if (isNeedToParenthesize(expression)) {
      callback = "(" + callback + ")";
    }

    // The trailing semicolon makes the text a complete statement for the factory to parse.
    String content = String.format("%s(...);", callback);

    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpCallableFunction.class, content);
  }

  /**
   * Instead of 'MyParent::field' . ...
   *
   * @return use it for transforming 'MyParent::field' -> MyParent::class . '::field'
   */
  private static String replaceDeprecatedClassNames(ConcatenationExpression concatenation) {
    // Below PHP 8.2 the text is returned unchanged.
    if (!PhpLanguageLevel.current(concatenation.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
      return concatenation.getText();
    }

    // don't modify concatenation itself
    ConcatenationExpression copy = (ConcatenationExpression)concatenation.copy();
    // Only the copy's leading literal is swapped, so the returned text shows the rewrite while the
    // live tree stays untouched.
    StringLiteralExpression stringLiteral = ObjectUtils.tryCast(copy.getLeftOperand(), StringLiteralExpression.class);
    if (stringLiteral == null) {
      return concatenation.getText();
    }

    String newContent = replaceDeprecatedClassNames(stringLiteral);
    PhpExpression newOperand = PhpPsiElementFactory.createFirstFromText(concatenation.getProject(), PhpExpression.class, newContent);
    // If the rewritten text does not parse as an expression, the original text is kept.
    if (newOperand == null) return concatenation.getText();

    stringLiteral.replace(newOperand);

    return copy.getText();
  }

  /**
   * Instead of MyParent::field
   *
   * @return use it for transforming MyParent::field -> MyParent::class . '::field'
   * @see PhpDeprecatedPartiallySupportedCallableInspection
   */
  private static String replaceDeprecatedClassNames(StringLiteralExpression expression) {
    if (!PhpLanguageLevel.current(expression.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
      return expression.getText();
    }

    // For an interpolated string, the element of the first part is the literal that gets
    // inspected, and an empty parts list means the expression itself is used.
    List<PhpStringPartDescriptor> parts = PhpInterpolationStringRepresentationConverter.INSTANCE.getStringParts(expression);
    List<PsiElement> elements = ContainerUtil.map(parts, part -> part.getElement());
    StringLiteralExpression stringLiteral = elements.isEmpty() ? expression : ObjectUtils.tryCast(elements.get(0), StringLiteralExpression.class);
    if (stringLiteral == null) return expression.getText();

    String deprecated = PhpDeprecatedPartiallySupportedCallableInspection.getDeprecatedClassName(stringLiteral.getContents());
    // With no deprecated class prefix in the contents, the text is kept as is.
    if (deprecated == null) return expression.getText();

    String classRefText = deprecated + "::class";
    String quote = expression.isSingleQuote() ? "'" : "\"";
    // For 'MyParent::field' with prefix MyParent (length 8), substring(9) skips the opening quote
    // and the name and leaves ::field', so the result is MyParent::class . '::field'.
    return classRefText + " . " +
           quote + expression.getText().substring(deprecated.length() + 1);

  }

  private static @Nullable PhpCallableFunction createCallableFromArray(Project project, ArrayCreationExpression array) {
    // limit(3) is enough to tell a two-entry array from a longer one without walking every entry,
    // and each child's first PSI child is the entry's value expression.
    List<PsiElement> elements = ContainerUtil.map(ArrayCreationExpressionImpl.children(array).limit(3),
                                                  child -> ((PhpPsiElement)child).getFirstPsiChild());

    // Only an array of exactly two entries, class then member, is converted.
    if (elements.size() != 2) {
      return null;
    }

    PsiElement firstElement = elements.get(0);
    PsiElement secondElement = elements.get(1);

    PhpCallbackReferenceBase.PhpClassMemberCallbackReference callbackReference =
      new PhpCallbackReferenceBase.PhpClassMemberCallbackReference(firstElement, secondElement, true);
    String classRef = getClassRefText(callbackReference);

    // For example, [new A(), 'm'] becomes (new A())->m(...).
    if (isNeedToParenthesize(firstElement)) {
      classRef = "(" + classRef + ")";
    }

    // A static reference such as ['A', 'm'] uses ::, and an object reference such as [$o, 'm']
    // uses ->.
    String operator = callbackReference.isStaticRef() ? "::" : "->";
    String classMember = getClassMemberText(callbackReference);

    // A dynamic member such as [$o, $n . 'x'] becomes $o->{$n . 'x'}(...), while a plain variable
    // gives $o->$n(...).
    if (isNeedToWrapWithCurlyBraces(secondElement)) {
      classMember = "{" + classMember + "}";
    }
    String content = classRef + operator + classMember + "(...);";
    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpCallableFunction.class, content);
  }

  public static boolean isNeedToWrapWithCurlyBraces(PsiElement secondElement) {
    // True for an interpolated string literal or for any expression that would need parentheses.
    StringLiteralExpression stringLiteral = ObjectUtils.tryCast(secondElement, StringLiteralExpression.class);
    return (stringLiteral != null && PhpReplaceUnnecessaryDoubleQuotesPasteProcessor.isInterpolatedString(stringLiteral)) ||
           isNeedToParenthesize(secondElement);
  }

  private static @Nullable String getClassMemberText(PhpCallbackReferenceBase.PhpClassMemberCallbackReference callbackReference) {
    // Uses the resolved member name when there is one, and otherwise the reference element's own
    // text.
    String classMemberName = callbackReference.getClassMemberName();
    if (classMemberName != null) {
      return classMemberName;
    }

    return callbackReference.getElement().getText();
  }

  private static String getClassRefText(PhpCallbackReferenceBase.PhpClassMemberCallbackReference callbackReference) {
    PsiElement ref = callbackReference.getClassRef();

    StringLiteralExpression stringRef = ObjectUtils.tryCast(ref, StringLiteralExpression.class);
    // parent, self and static are kept as written, so the scope they refer to is not replaced by
    // one fixed class name.
    if (stringRef != null && isSpecialClassName(stringRef)) {
      return stringRef.getContents();
    }

    // first resolve the class name
    if (callbackReference.isStaticRef()) {
      // The first resolved class's fully qualified name wins, and an unresolved static reference
      // falls through to the textual cases.
      for (PhpClass phpClass : callbackReference.resolveClassReference()) {
        return phpClass.getFQN();
      }
    }

    // An unresolved string uses its contents, and A::class uses its class reference text A.
    if (stringRef != null) {
      return stringRef.getContents();
    }
    else if (ref instanceof ClassConstantReference classConstantReference) {
      PhpExpression classReference = classConstantReference.getClassReference();
      if (classReference != null) {
        return classReference.getText();
      }
    }

    // fallback to text as is
    return ref.getText();
  }

  private static boolean isSpecialClassName(@NotNull StringLiteralExpression classRef) {
    String className = classRef.getContents();
    // Compared case-insensitively, as PHP treats these names.
    return "parent".equalsIgnoreCase(className) ||
           "self".equalsIgnoreCase(className) ||
           "static".equalsIgnoreCase(className);
  }

  public static boolean isNeedToParenthesize(PsiElement firstElement) {
    // Variables and expressions already in parentheses can be used as they are.
    if (firstElement instanceof Variable ||
        firstElement instanceof ParenthesizedExpression) {
      return false;
    }

    if (firstElement instanceof StringLiteralExpression) {
      // A string literal needs parentheses only when it has child elements, such as embedded
      // variables, and a plain 'A' has none.
      return firstElement.getChildren().length > 0;
    }

    if ((firstElement instanceof FunctionReference || firstElement instanceof MemberReference)) {
      return false;
    }

    // Any other PHP expression, such as new A() or a concatenation, is parenthesized, and elements
    // that are not expressions are not.
    return firstElement instanceof PhpExpression;
  }
}
