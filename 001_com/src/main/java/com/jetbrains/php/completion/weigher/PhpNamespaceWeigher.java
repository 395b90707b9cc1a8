/*
 * Scores a completion candidate by how well its namespace matches the namespace at the completion
 * position. The position's namespace is worked out once per ProximityLocation and cached through a
 * lazy key, so ranking many candidates repeats no PSI walk. An exact namespace match scores ten
 * times the namespace's length. A partial match scores the length of the enclosing namespace of
 * the shared lowercase prefix. Elements that are not named PHP elements score 0.
 */
package com.jetbrains.php.completion.weigher;

import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public final class PhpNamespaceWeigher extends ProximityWeigher {

  /**
   * Return top priority namespace for this proximity process inside php structure
   */
  private static final NotNullLazyKey<String, ProximityLocation> PLACE_PHP_NAMESPACE_NAME = NotNullLazyKey.createLazyKey("placePhpNamespaceName", location -> {
    // Inside a function the function's own namespace name is used. Inside a namespace block the
    // FQN gets a trailing backslash so its form matches getNamespaceName. Anywhere else the global
    // namespace "\\" is used.
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(location.getPosition());
    return scopeHolder instanceof Function
           ? ((PhpNamedElement)scopeHolder).getNamespaceName()
           : scopeHolder instanceof PhpNamespace
             ? PhpLangUtil.concat(((PhpNamedElement)scopeHolder).getFQN(), "\\")
             : "\\";
  });

  @Override
  public Integer weigh(@NotNull PsiElement element, @NotNull ProximityLocation location) {
    PsiElement position = location.getPosition();
    // With no position there is nothing to compare against, and null means this weigher gives no
    // opinion.
    if (position == null) return null;

    if (element instanceof PhpNamedElement) {
      String elementNamespace = ((PhpNamedElement)element).getNamespaceName();
      String placeNamespace = PLACE_PHP_NAMESPACE_NAME.getValue(location);

      if (PhpLangUtil.equalsNamespaceNames(elementNamespace, placeNamespace)) {
        // Multiplying by 10 lets an exact match in a deeper, longer namespace outrank an exact
        // match in a shallower one. A global-namespace match scores 1 × 10 = 10.
        return elementNamespace.length() * 10;
      }

      // The prefix is taken from lowercased names, so differences in letter case do not shorten
      // the match. The prefix can stop in the middle of a segment, so getParentNamespaceFQN trims
      // it back before its length is used.
      String longestStartNamespace = StringUtil.commonPrefix(StringUtil.toLowerCase(elementNamespace),
                                                             StringUtil.toLowerCase(placeNamespace));
      return PhpLangUtil.getParentNamespaceFQN(longestStartNamespace).length();
    }
    return 0;
  }
}
