package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import java.util.Collection;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpPropertyHook.
 */
public interface PhpPropertyHook extends Method {
  PhpPropertyHook[] EMPTY_ARRAY = new PhpPropertyHook[0];
  /**
   * A count of zero reuses the shared EMPTY_ARRAY instead of allocating a new array.
   */
  ArrayFactory<PhpPropertyHook> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PhpPropertyHook[count];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpPropertyHook;
  /**
   * The pattern match also rejects null and non-hook elements, so these filters can be given any
   * PsiElement.
   */
  Condition<PsiElement> IS_GET_HOOK = element -> element instanceof PhpPropertyHook hook && hook.getHookType() == PhpPropertyHookType.GET;
  Condition<PsiElement> IS_SET_HOOK = element -> element instanceof PhpPropertyHook hook && hook.getHookType() == PhpPropertyHookType.SET;

  Method.MethodType getMethodType(boolean allowAmbiguity);

  boolean isStatic();

  boolean isFinal();

  boolean isAbstract();

  /** A property hook is never a closure. */
  @Override
  default boolean isClosure() {
    return false;
  }

  PhpModifier.Access getAccess();

  boolean hasRefParams();

  @Nullable PsiElement getNameIdentifier();

  Collection<String> getDocExceptions();

  @Nullable Field getContainingField();

  @Nullable ParameterList getParameterList();

  PhpPropertyHookType getHookType();

  boolean isShort();

  enum PhpPropertyHookType {
    /**
     * Each body has one %s for the property name. For example, SET formatted with "name" gives
     * "$this->name = $value;".
     */
    GET("get", "return $this->%s;"), SET("set", "$this->%s = $value;");

    /** The keyword the hook is declared with. */
    public final String keyWord;
    /** The body a generated hook gets, with the property's name for %s: read it, or store the value in it. */
    public final String defaultBody;

    PhpPropertyHookType(String keyWord, String defaultBody) {
      this.keyWord = keyWord;
      this.defaultBody = defaultBody;
    }
  }
}
