/*
 * Decides whether a string passed as a PHP call argument should be injected as RegExp, using a
 * file-based index keyed by lowercased function name. Each indexed value pairs a function name
 * with the set of parameter positions used as regular expressions. The base class calls
 * canResolveToFunctionWithParameterToInject as a cheap name-only check before resolving the call,
 * then calls getLanguageToInject for each resolved function and mapped parameter.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionParametersUsedAsRegExpIndex;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class PhpBasedOnRegexUsageInjector extends PhpFunctionParameterLanguageInjectorBase {

  /**
   * Cache key returned by getLanguageFromFieldUsageCacheKey; it is a separate Key instance from
   * those of the comment and configuration injectors.
   */
  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.regex");

  @Override
  protected boolean canResolveToFunctionWithParameterToInject(@NotNull PhpReference owner) {
    // Constructor calls arrive here as the name "__construct", and references that are neither
    // function nor class references give null.
    String name = getNameToCheckResolve(owner);
    if (name == null) {
      return false;
    }
    Ref<Boolean> res = Ref.create(false);
    // Index keys are lowercased names, so the lookup must lowercase too; the processor returns
    // false on the first value to stop early, since any entry under this name is enough here,
    // whatever its function or parameter.
    FileBasedIndex.getInstance().processValues(PhpFunctionParametersUsedAsRegExpIndex.KEY, StringUtil.toLowerCase(name), null,
                                               (file, value) -> {
                                                 res.set(true);
                                                 return false;
                                               },
                                               GlobalSearchScope.allScope(owner.getProject()));

    return res.get();
  }

  @Override
  protected Language getLanguageToInject(Function function, Parameter param) {
    // Position by identity in the function's own parameter list; a parameter not found there gives
    // -1 and no injection.
    int index = ArrayUtil.indexOfIdentity(function.getParameters(), param);
    if (index < 0) {
      return null;
    }
    Ref<Boolean> res = Ref.create(false);
    FileBasedIndex.getInstance()
      .processValues(PhpFunctionParametersUsedAsRegExpIndex.KEY, StringUtil.toLowerCase(function.getName()), null,
                     (file, value) -> {
                       Pair<String, IntSet> v = value;
                       // Both checks must pass, e.g. an entry with this function's FQN and the set
                       // {1} matches only the second parameter.
                       if (PhpLangUtil.equalsFunctionNames(v.getFirst(), function.getFQN()) && v.getSecond().contains(index)) {
                         res.set(true);
                         return false;
                       }
                       return true;
                     }, PhpIndex.getInstance(function.getProject()).getSearchScope());

    // Null when no language with ID "RegExp" is registered.
    return res.get() ? Language.findLanguageByID("RegExp") : null;
  }

  @Override
  protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
    return KEY;
  }
}
