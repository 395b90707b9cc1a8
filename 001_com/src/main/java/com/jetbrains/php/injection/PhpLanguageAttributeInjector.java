/*
 * Decides which language to inject into a PHP call argument from a Language attribute on the
 * callee's parameter. The resolve check scans the attribute stub index across the whole project
 * for any function that has such an annotated parameter and a matching name, so calls to other
 * functions are rejected without resolving them. getLanguageToInject reads the attribute's first
 * argument on the resolved parameter as a language ID.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class PhpLanguageAttributeInjector extends PhpFunctionParameterLanguageInjectorBase {
  /**
   * Cache key handed to the base class; its name differs from the keys of the temporary and
   * PHPUnit injectors, so the maps cached under them stay apart.
   */
  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.attribute");

  public static final String LANGUAGE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Language";

  @Override
  protected boolean canResolveToFunctionWithParameterToInject(@NotNull PhpReference owner) {
    String name = getNameToCheckResolve(owner);
    if (name == null) return false;
    Ref<Boolean> res = new Ref<>(false);
    // The index is keyed by the lowercased attribute FQN, hence the lowercased constant. Returning
    // false from the processor stops the scan at the first match, while true keeps it going.
    StubIndex.getInstance().processElements(PhpAttributeIndex.KEY,
                                            StringUtil.toLowerCase(LANGUAGE_ATTRIBUTE_FQN),
                                            owner.getProject(),
                                            GlobalSearchScope.allScope(owner.getProject()),
                                            PhpAttribute.class,
                                            attribute -> {
                                              Parameter parameter = ObjectUtils.tryCast(attribute.getOwner(), Parameter.class);
                                              Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
                                              // A match only needs an equal function name, not the
                                              // same function, so a call can pass here and still
                                              // resolve to an unannotated function of that name.
                                              if (function != null && PhpLangUtil.equalsFunctionNames(function.getName(), name)) {
                                                res.set(true);
                                                return false;
                                              }
                                              return true;
                                            });
    return res.get();
  }

  @Override
  protected Language getLanguageToInject(Function function, Parameter param) {
        // Each step yields empty when its value is absent, so a missing attribute, no arguments or
        // an unknown ID gives null. For example, #[Language("SQL")] is unquoted to SQL, which is
        // the ID looked up.
        return Optional.of(param)
          .map(p -> ContainerUtil.getFirstItem(p.getAttributes(LANGUAGE_ATTRIBUTE_FQN)))
          .map(attribute -> ContainerUtil.getFirstItem(attribute.getArgumentsValues()))
          .map(argument -> StringUtil.unquoteString(argument.getValue()))
          .map(Language::findLanguageByID)
          .orElse(null);
      }

      @Override
      protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
        return KEY;
  }
}
