/*
 * Maps PHP's __invoke, __clone, __set_state and __debugInfo declarations, and the sites that
 * trigger them, to bits from PhpMagicContext so dead-code analysis can tell when such a method is
 * reached indirectly. The context-based accept decides whether a call site or clone expression
 * concerns this handler. The context-based getReferencedHash then turns that site into a bit, and
 * the name-based overloads give the bit a declaration needs. A declaration counts as used when its
 * bit overlaps a bit recorded from a site.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicAdditionalInvokeProvider implements PhpMagicHandler {
  @NotNull public static final String INVOKE = "__invoke";
  @NotNull public static final String CLONE_DECL = "__clone";
  @NotNull public static final String SET_STATE = "__set_state";
  @NotNull public static final String DEBUG_INFO = "__debugInfo";

  @NotNull public static final String VAR_DUMP = "var_dump";
  @NotNull public static final String CLONE = "clone";
  @NotNull public static final String VAR_EXPORT = "var_export";

  /**
   * HANDLERS names the declarations this provider claims; INVOCATORS names the functions and the
   * operator whose use on an object reaches one of them.
   */
  @NotNull public static final Set<String> HANDLERS = ContainerUtil.newHashSet(INVOKE, SET_STATE, CLONE_DECL, DEBUG_INFO);
  @NotNull public static final Set<String> INVOCATORS = ContainerUtil.newHashSet(VAR_DUMP, CLONE, VAR_EXPORT);

  @Override
  public boolean accept(@NotNull final String magicMethodName) {
    return HANDLERS.contains(magicMethodName);
  }

  @Override
  public int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite, boolean isForRead) {
    // A named reference is mapped by its name, and a clone expression is checked only when getName
    // returns null. For example, var_export($o) yields IS_MAGIC_SET_STATE_REFERENCED, which shares
    // the 0x200 bit with IS_MAGIC_INVOKE_REFERENCED. Any other function name yields 0.
    if (referenceContext != null) {
      String referenceName = referenceContext.getName();
      if (referenceName != null) {
        switch (referenceName) {
          // an unnamed call on an object is an __invoke call
          case "":
            return PhpMagicContext.IS_MAGIC_INVOKE_REFERENCED;
          case VAR_DUMP:
            return PhpMagicContext.IS_MAGIC_DEBUG_REFERENCED;
          case VAR_EXPORT:
            return PhpMagicContext.IS_MAGIC_SET_STATE_REFERENCED;
          default:
            return 0;
        }
      } else if (referenceContext instanceof UnaryExpression && PhpPsiUtil.isOfType(referenceContext, PhpElementTypes.CLONE_EXPRESSION)) {
        return PhpMagicContext.IS_MAGIC_CLONE_REFERENCED;
      }
    }
    return 0;
  }

  @Override
  public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
    return getReferencedHash(methodDeclaration.getName());
  }

  @Override
  public int getReferencedHash(@NotNull String name) {
    switch (name) {
      case INVOKE:
        return PhpMagicContext.IS_MAGIC_INVOKE_REFERENCED;
      case CLONE_DECL:
        return PhpMagicContext.IS_MAGIC_CLONE_REFERENCED;
      case SET_STATE:
        return PhpMagicContext.IS_MAGIC_SET_STATE_REFERENCED;
      case DEBUG_INFO:
        return PhpMagicContext.IS_MAGIC_DEBUG_REFERENCED;
      default:
        return 0;
    }
  }

  @Override
  public boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression phpExpression, @Nullable Collection<PhpRefMethod> functionDeclarations) {
    // Only function references and clone expressions qualify; any other context, or a function
    // reference with a null expression, ends at false.
    boolean isCallable = magicMethodContext instanceof FunctionReference;
    if (isCallable && phpExpression != null) {
      Project project = magicMethodContext.getProject();

      // Only whether some type is non-primitive matters, because the result then depends on the
      // reference name alone. Special primitives, as judged by PhpLangUtil, count as non-primitive
      // here. If every type is primitive the loop ends and false is returned.
      for (String typeName : phpExpression.getType().getTypes()) {
        boolean isPrimitiveType = PhpType.isPrimitiveType(typeName) && !PhpLangUtil.isSpecialPrimitiveType(typeName, project);
        String functionReferenceName = magicMethodContext.getName();
        if (!isPrimitiveType && functionReferenceName != null) {
          return functionReferenceName.isEmpty() || INVOCATORS.contains(functionReferenceName);
        }
      }
    } else if (magicMethodContext instanceof UnaryExpression &&
               PhpPsiUtil.isOfType(magicMethodContext, PhpElementTypes.CLONE_EXPRESSION)) {
      // A clone expression is accepted whatever the type of the cloned value.
      return true;
    }

    return false;
  }
}
