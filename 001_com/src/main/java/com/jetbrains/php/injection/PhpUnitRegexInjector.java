/*
 * Injects the RegExp language into the pattern argument of PHPUnit regular-expression assertions.
 * A cheap name test on method references filters calls first. The resolved method is then checked
 * by fully qualified name against Assert, and only its first parameter receives the language.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitRegexInjector extends PhpFunctionParameterLanguageInjectorBase {
  /**
   * Case-insensitive, matching how PHP treats method names, so $this->assertregexp(...) also
   * passes the name test.
   */
  private static final Collection<String> ASSERTION_NAMES = CollectionFactory.createCaseInsensitiveStringSet(
    Set.of("matchesRegularExpression",
           "assertRegExp",
           "assertNotRegExp",
           "assertMatchesRegularExpression",
           "assertDoesNotMatchRegularExpression"));


  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.phpunit");

  @Override
  protected boolean canResolveToFunctionWithParameterToInject(@NotNull PhpReference owner) {
    String name = owner.getName();
    // Plain function calls are rejected even when their name is listed; only method references
    // pass.
    return name != null && owner instanceof MethodReference && ASSERTION_NAMES.contains(name);
  }

  @Override
  protected Language getLanguageToInject(Function function, Parameter param) {
    String fqn = function.getFQN();
    // param is compared by identity with parameter 0, so in
    // assertMatchesRegularExpression($pattern, $string) only $pattern gets RegExp, and a
    // same-named method on another class gets nothing.
    if (function instanceof Method && ContainerUtil.exists(ASSERTION_NAMES, name -> PhpLangUtil.equalsFunctionNames(fqn, "\\PHPUnit\\Framework\\Assert." + name)) &&
        function.getParameter(0) == param) {
      // Returns null if no RegExp language is registered.
      return Language.findLanguageByID("RegExp");
    }
    return null;
  }

  @Override
  protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
    return KEY;
  }
}
