/*
 * Decides whether a function or method call counts as never returning, by checking whether its
 * declared type is PHP's never type. A call first goes through the stub indexes, which record
 * callable names split into never-typed and non-never-typed declarations. isCustomNoReturn uses
 * them as a quick filter before asking for the call's type. The index helpers pick method or
 * function keys from the reference kind. For methods they also try trait alias names. Each lookup
 * stops at the first indexed element it finds.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAliasedTraitMethodNamesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonNeverReturnTypeIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNeverTypedNoReturnProvider implements PhpNoReturnProvider {

  @Override
  public boolean isCustomNoReturn(@NotNull FunctionReference functionCall) {
    // If the name is declared only with non-never return types, the answer is false without
    // computing the call's type; a name found in neither index, or in the never index, falls
    // through to the full type check below.
    if (!neverTypedFunctionWithNameExists(functionCall) && nonNeverTypedFunctionWithNameExists(functionCall)) return false;
    // Compares the call's globally resolved type with PhpType.NEVER, so a never-typed callable
    // whose name also has non-never overloads is still judged by its own type.
    return PhpType.globalTypeEquals(functionCall.getProject(), functionCall.getType(), PhpType.NEVER);
  }

  public static boolean neverTypedFunctionWithNameExists(@NotNull FunctionReference functionCall) {
    return functionWithNameExistsInStubIndex(functionCall, PhpMethodNeverReturnTypeIndex.KEY, PhpFunctionNeverReturnTypeIndex.KEY);
  }

  public static boolean nonNeverTypedFunctionWithNameExists(@NotNull FunctionReference functionCall) {
    return functionWithNameExistsInStubIndex(functionCall, PhpMethodNonNeverReturnTypeIndex.KEY, PhpFunctionNonNeverReturnTypeIndex.KEY);
  }

  /**
   * A MethodReference is looked up with the method key and Method class; any other
   * FunctionReference uses the function key and Function class.
   */
  public static boolean functionWithNameExistsInStubIndex(@NotNull FunctionReference functionCall,
                                                          StubIndexKey<String, Method> methodKey,
                                                          StubIndexKey<String, Function> functionKey) {
    if (functionCall instanceof MethodReference) {
      return isFunctionWithStubKeyExists(functionCall.getProject(), functionCall.getName(), methodKey, Method.class);
    }
    else {
      return isFunctionWithStubKeyExists(functionCall.getProject(), functionCall.getName(), functionKey, Function.class);
    }
  }

  public static <T extends Function> boolean isFunctionWithStubKeyExists(@NotNull Project project, @Nullable String functionName,
                                                                         StubIndexKey<String, T> key, Class<T> clazz) {
    // The lookup key is the lowercased name, so calls spelled Foo() and foo() query the same
    // entry; a reference without a name yields null here and counts as not found.
    String name = StringUtil.toLowerCase(functionName);
    if (name == null) return false;
    if (isFunctionExists(project, key, clazz, name)) {
      return true;
    }
    // Only for methods: each name the aliased-trait-method index returns for this name is also
    // looked up under the same key, so a match under any of those names counts.
    if (clazz == Method.class) {
      return ContainerUtil.exists(PhpAliasedTraitMethodNamesIndex.getAliasedMethodNames(project, name),
                                  (methodName) -> isFunctionExists(project, key, clazz, methodName));
    }
    return false;
  }

  private static <T extends Function> Boolean isFunctionExists(@NotNull Project project,
                                                               StubIndexKey<String, T> key,
                                                               Class<T> clazz, String name) {
    // The lambda below cannot assign a local, so the result is carried in a Ref that starts false.
    Ref<Boolean> functionExists = new Ref<>(false);

    StubIndex.getInstance()
      .processElements(key, name, project, GlobalSearchScope.allScope(project), clazz, (element) -> {
        functionExists.set(true);
        return false;
      });
    return functionExists.get();
  }
}
