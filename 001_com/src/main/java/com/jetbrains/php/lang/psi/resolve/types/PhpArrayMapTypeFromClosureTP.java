/*
 * Infers the result type of `array_map` calls from the return type of the callback passed as first
 * argument. getType signs each callback return type with this provider's key, and complete
 * resolves those signatures globally and turns them into array types. Calls whose callback cannot
 * be read fall back to plain array.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpArrayMapTypeFromClosureTP implements PhpTypeProvider4 {

  @Override
  public char getKey() {
    return '\u042A';
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Method calls named array_map are skipped; only free function calls are handled.
    if (element instanceof FunctionReference && !(element instanceof MethodReference) &&
        StringUtil.equals(((FunctionReference)element).getName(), "array_map")) {

      final PhpTypedElement closureArgument =
        ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(((FunctionReference)element).getParameter(0)), PhpTypedElement.class);

      final PhpType closureReturnType = getClosureReturnType(closureArgument);
      if (closureReturnType != null) {
        final PhpType res = new PhpType();
        // Each return type is signed separately, so complete later receives one signature per
        // type.
        closureReturnType.getTypes().stream()
          .map(type -> "#" + getKey() + type)
          .forEach(res::add);
        return res;
      }

      // A first argument that is neither a closure nor a variable still makes the call an array,
      // just without element information.
      return PhpType.ARRAY;
    }
    return null;
  }

  private static @Nullable PhpType getClosureReturnType(PhpTypedElement argument) {
    // Inline closures give their Function child, whose type is the declared or inferred return
    // type.
    if (PhpPsiUtil.isOfType(argument, PhpElementTypes.CLOSURE) && argument.getFirstPsiChild() instanceof Function) {
      return ((Function)argument.getFirstPsiChild()).getType();
    }
    if (argument instanceof Variable) {
      Set<PhpNamedElement> result = new HashSet<>();
      // For a variable, every closure assigned to it is collected and their types are merged; with
      // no assignments this gives an empty type rather than null, so getType returns an empty
      // result instead of array.
      FunctionReferenceImpl.addAssignedClosures((Variable)argument, result);

      final PhpType type = new PhpType();
      result.forEach(type::add);
      return type;
    }
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Removes the `#` and key prefix, resolves the rest globally, then pluralises it, so a
    // callback returning `\Foo` gives `\Foo[]`.
    final PhpType global = new PhpType().add(expression.substring(2)).global(project);
    if (global.isEmpty()) {
      return PhpType.ARRAY;
    }
    return global.pluralise();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int recursionLevel,
                                                              Project project) {
    return null;
  }

}
