/*
 * Makes a string key inside a superglobal-array access, such as the 'foo' in $GLOBALS['foo'], a
 * reference to the global variables with that name. A shared pattern condition recognizes the
 * access, the contributor pairs it with a provider, and the reference resolves through
 * global-variable lookup. Declarations made by global statements are filtered out of the results.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpGlobalVariableTP;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpGlobalArrayAccessIndexReferenceContributor extends PsiReferenceContributor {

  /**
   * Accepts an array access only when its base is a plain variable named GLOBALS, compared by
   * variable-name rules. Any other base, such as a method call, is rejected.
   */
  public static final PatternCondition<ArrayAccessExpression> GLOBALS_ARRAY_ACCESS =
    new PatternCondition<>("phpGlobalsArrayAccess") {
      @Override
      public boolean accepts(@NotNull ArrayAccessExpression expression, ProcessingContext context) {
        return expression.getValue() instanceof Variable variable &&
               PhpLangUtil.equalsVariableNames("GLOBALS", variable.getName());
      }
    };

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The literal must be the grandparent-level key of such an access, so in $GLOBALS['foo'] the
    // 'foo' matches while literals elsewhere do not.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class)
                                          .withSuperParent(2, PlatformPatterns.psiElement(ArrayAccessExpression.class)
                                            .with(GLOBALS_ARRAY_ACCESS)),
                                        new PhpGlobalArrayAccessReferenceProvider()
    );
  }

  private static class PhpGlobalArrayAccessReferenceProvider extends PsiReferenceProvider {
    @Override
    public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      return new PsiReference[]{new PhpGlobalVariableFromStringReference((StringLiteralExpression)element)};
    }
  }

  private static final class PhpGlobalVariableFromStringReference
    extends PsiPolyVariantReferenceBase<StringLiteralExpression> {
    private PhpGlobalVariableFromStringReference(@NotNull StringLiteralExpression psiElement) {
      super(psiElement);
    }

    @Override
    public @NotNull ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      return StreamEx.of(PhpGlobalVariableTP.resolveGlobalVariables(myElement.getProject(), myElement.getContents()))
        .filter(v -> !PhpPsiUtil.isOfType(v.getNode().getTreeParent(), PhpElementTypes.GLOBAL))
        .map(PsiElementResolveResult::new)
        .toArray(PsiElementResolveResult.class);
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      // The reference spans only the literal's value range, not its whole element text.
      return myElement.getValueRange();
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // Matching is done by name alone, without resolving, so any Variable named like the
      // literal's contents counts as a target.
      return element instanceof Variable &&
             PhpLangUtil.equalsVariableNames(myElement.getContents(), ((Variable)element).getName());
    }
  }
}
