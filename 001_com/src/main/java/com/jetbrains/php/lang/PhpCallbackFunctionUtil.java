/*
 * Decides, by PHP function name and argument index, whether a call argument names a callback,
 * class, method, property or variable, and wraps callback expressions in holder objects. The
 * static block fills the name sets once, and the is*CallbackFunction checks read them.
 * isCallableParameter also resolves the call's target functions and checks whether the declared
 * parameter type is callable. createCallback turns a two-element array literal into a member
 * holder (class element plus member element) and a string literal into a plain holder.
 * createStaticCallback splits "Class::method" text into its two names.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCallbackFunctionUtil {
  private final static Set<String> functionCallback = new HashSet<>();
  private final static Set<String> classCallback = new HashSet<>();
  /**
   * Names of the PHP class-existence checks; the static block also copies them into classCallback,
   * so their argument counts as a class name too.
   */
  private final static Set<String> existsClassCallbacks = new HashSet<>();
  private final static Set<String> existsCallbacks = new HashSet<>();
  private static final String VARIABLE_CALLBACK = "compact";
  private static final String METHOD_CALLBACK = "method_exists";
  private static final String FIELD_CALLBACK = "property_exists";
  private static final String FUNCTION_EXISTS = "function_exists";
  private static final String IS_CALLABLE = "is_callable";
  public static final String CLASS_ALIAS = "class_alias";

  /**
   * Holds when the element sits directly in a ParameterList, that is, it is itself a call
   * argument.
   */
  public final static Condition<PsiElement> FUNCTION_ARGUMENT = use -> use.getParent() instanceof ParameterList;
  public final static Condition<PsiElement> ARRAY_VALUE = use -> PhpPsiUtil.isOfType(use.getParent(), PhpElementTypes.ARRAY_VALUE);

  static {
    functionCallback.add("function_exists");
    functionCallback.add("unregister_tick_function");

    existsClassCallbacks.add("class_exists");
    existsClassCallbacks.add("interface_exists");
    existsClassCallbacks.add("trait_exists");

    classCallback.add("__autoload");
    classCallback.add(CLASS_ALIAS);
    classCallback.add("get_class_methods");
    classCallback.add("get_class_vars");
    classCallback.add("get_parent_class");
    classCallback.add("is_a");
    classCallback.add("is_subclass_of");
    classCallback.addAll(existsClassCallbacks);

    existsCallbacks.add(METHOD_CALLBACK);
    existsCallbacks.add(FIELD_CALLBACK);
    existsCallbacks.add(FUNCTION_EXISTS);
    existsCallbacks.add(IS_CALLABLE);
  }

  public static boolean isExistsCallbackFunction(@NotNull final String name) {
    return existsCallbacks.contains(name) || existsClassCallbacks.contains(name);
  }

  public static boolean isClassCallbackFunction(@NotNull final FunctionReference function, int selectedIndex) {
    final String name = function.getName();
    // class_alias counts at every index except 1, and the other classCallback names count at any
    // index. method_exists and property_exists count only at index 0, where the class or object
    // goes. For example, class_alias at index 1 gives false, is_a at index 2 gives true, and
    // method_exists at index 1 gives false here (isMethodCallbackFunction covers that case).
    return classCallback.contains(name) && (selectedIndex != 1 || !CLASS_ALIAS.equals(name)) || selectedIndex == 0 && (METHOD_CALLBACK.equals(name) || FIELD_CALLBACK.equals(name));
  }

  public static boolean isMethodCallbackFunction(@NotNull final FunctionReference function, int selectedIndex) {
    return METHOD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isVariableCallbackFunction(@NotNull final FunctionReference function) {
    return VARIABLE_CALLBACK.equals(function.getName());
  }

  public static boolean isFieldCallbackFunction(@NotNull final FunctionReference function, int selectedIndex) {
    return FIELD_CALLBACK.equals(function.getName()) && selectedIndex == 1;
  }

  public static boolean isFunctionCallbackFunction(@NotNull final FunctionReference function, int selectedIndex) {
    return isCallableParameter(function, selectedIndex);
  }

  public static boolean isCallableParameter(@NotNull final ParameterListOwner parametersOwner, int selectedIndex) {
    // A negative index never refers to a parameter.
    if (selectedIndex < 0) return false;
    final String name = parametersOwner.getName();
    // A call with an empty name, or to function_exists or unregister_tick_function, is taken as
    // callable without resolving anything.
    if (parametersOwner instanceof FunctionReference && (StringUtil.isEmpty(name) || isStandardFunctionCallbackFunction(name))) return true;
    // The first resolved target that has a parameter at this index decides the result. Targets
    // without one are skipped, and if none has one the result is false.
    for (Function function: PhpWorkaroundUtil.resolveTargetFunctions(parametersOwner)) {
      Parameter parameter = function.getParameter(selectedIndex);
      if (parameter != null) return isCallable(parameter.getGlobalType());
    }
    return false;
  }

  public static boolean isStandardFunctionCallbackFunction(@NotNull final String name) {
    return functionCallback.contains(name);
  }

  /**
   * True as soon as any member of a union type is callable.
   */
  public static boolean isCallable(@NotNull final PhpType phpType) {
    for (String type : phpType.getTypes())
      if (PhpType.isCallableType(type)) return true;
    return false;
  }

  @Nullable
  public static PhpType getClassReferenceType(@Nullable PsiElement classReference) {
    // For Foo::class, the code moves to the Foo reference so that the class's own type is returned
    // rather than the constant's.
    if (classReference instanceof ClassConstantReference) {
      CharSequence name = ((ClassConstantReference)classReference).getNameCS();
      if (PhpLangUtil.equalsConstantNames(name, "class") ||
          (StringUtil.isEmpty(name) && PhpPsiUtil.getChildOfType(classReference, PhpTokenTypes.kwCLASS) != null)) {
        classReference = ((ClassConstantReference)classReference).getClassReference();
      }
    }
    return classReference instanceof PhpExpression ? ((PhpExpression) classReference).getGlobalType() : null;
  }

  @Nullable
  public static PsiElement getArrayValueContent(@Nullable PsiElement value) {
    if (value == null) return null;
    // A string literal child wins over any other expression child, because it is searched first.
    StringLiteralExpression innerStringElement = (StringLiteralExpression)PhpPsiUtil.getChildByCondition(value, StringLiteralExpression.INSTANCEOF);
    return innerStringElement == null ? PhpPsiUtil.getChildByCondition(value, PhpExpression.INSTANCEOF) : innerStringElement;
  }

  @Nullable
  public static String getCallbackString(@NotNull PsiElement callback) {
    String name = PhpCodeInsightUtil.toString(callback);
    // Turns each doubled backslash into one, so Foo\\Bar becomes Foo\Bar.
    return name == null ? null : StringUtil.replace(name, "\\\\", "\\");
  }

  @Nullable
  public static PhpCallbackInfoHolder createCallback(@NotNull final PsiElement callback) {
    return createCallback(callback, null);
  }

  @Nullable
  public static PhpCallbackInfoHolder createCallback(@NotNull final PsiElement callback, @Nullable PsiElement forElement) {
    if (callback instanceof ArrayCreationExpression) {
      PsiElement firstValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE);
      PsiElement e1 = getArrayValueContent(firstValue);
      if (e1 != null) {
        // This looks up the next ARRAY_VALUE after the first; any elements past the second are
        // ignored.
        PsiElement secondValue = PhpPsiUtil.getChildOfType(callback, PhpElementTypes.ARRAY_VALUE, firstValue);
        PsiElement e2 = getArrayValueContent(secondValue);
        // When forElement is given, a holder is returned only if forElement is one of the two
        // elements, so a lookup for an unrelated element gets null.
        if (e2 != null && (forElement == null || forElement == e1 || forElement == e2)) {
          return new PhpMemberCallbackInfoHolder(e1, e2);
        }
      }
    }
    else if (callback instanceof StringLiteralExpression) {
      // A plain string callback has no class part; the whole literal is the callback element.
      return new PhpCallbackInfoHolder(callback);
    }
    return null;
  }

  @Nullable
  public static PhpStaticCallback createStaticCallback(@NotNull StringLiteralExpression expression) {
    return createStaticCallback(expression.getContents());
  }

  @Nullable
  public static PhpStaticCallback createStaticCallback(String content) {
    // The text must split into exactly two parts. "A::b" works, while "A::b::c" gives 3 parts and
    // "Ab" gives 1, so both return null. Java's split drops trailing empty parts, so "A::" also
    // gives null, whereas "::b" passes with an empty class name.
    final String[] strings = content.split("::");
    if (strings.length != 2) return null;
    return new PhpStaticCallback(StringUtil.replace(strings[0], "\\\\", "\\"), strings[1]);
  }

  public static class PhpStaticCallback {
    @NotNull public final String myClassName;
    @NotNull public final String myMethodName;

    PhpStaticCallback(@NotNull final String className, @NotNull final String methodName) {
      myClassName = className;
      myMethodName = methodName;
    }
  }

  /**
   * Holds an array callback: the first array element is the class element, and the second element
   * is the callback element.
   */
  public static class PhpMemberCallbackInfoHolder extends PhpCallbackInfoHolder {
    private final PsiElement myClassElement;

    public PhpMemberCallbackInfoHolder(@NotNull PsiElement clazzElement, @NotNull PsiElement callback) {
      super(callback);
      myClassElement = clazzElement;
    }

    public PsiElement getClassElement() {
      return myClassElement;
    }
  }

  public static class PhpCallbackInfoHolder {
    private final PsiElement myCallbackElement;

    public PhpCallbackInfoHolder(@NotNull PsiElement element) {
      myCallbackElement = element;
    }

    public PsiElement getCallbackElement() {
      return myCallbackElement;
    }

    @NotNull
    public String getCallbackText() {
      // Returns an empty string when the element cannot be turned into a string.
      return StringUtil.notNullize(getCallbackString(myCallbackElement));
    }
  }
}
