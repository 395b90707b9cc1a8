/*
 * Links a string literal passed to a getenv-style call to the putenv calls that set that same
 * variable, across the whole project. The contributor registers a pattern, the provider wraps each
 * matching literal in a reference, and the reference resolves lazily. Resolution uses a file-based
 * index keyed by variable name, which stores the offsets of the matching putenv values in each
 * file. At each offset it climbs to the enclosing function call.
 */
package com.jetbrains.php.lang;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ProcessingContext;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPutEnvArgumentsIndex;

import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpGetEnvArgumentReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // Matches only a string literal whose grandparent is a function call that passes the
    // GETENV_FUNCTION_REFERENCE condition, one level above the literal's direct parent.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class)
                                          .withSuperParent(2, PlatformPatterns.psiElement(FunctionReference.class)
                                            .with(PhpCompletionContributor.GETENV_FUNCTION_REFERENCE)),
                                        new PhpGetEnvArgumentReferenceProvider()
    );
  }


  private static class PhpGetEnvArgumentReferenceProvider extends PsiReferenceProvider {
    @Override
    public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // The cast holds because the pattern registered above only admits StringLiteralExpression
      // elements.
      return new PsiReference[]{new PhpGetEnvArgumentReference((StringLiteralExpression)element)};
    }
  }

  private static final class PhpGetEnvArgumentReference extends PsiPolyVariantReferenceBase<StringLiteralExpression> {
    private PhpGetEnvArgumentReference(@NotNull StringLiteralExpression psiElement) {
      super(psiElement);
    }

    @Override
    public @NotNull ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      // The literal's contents are the index key, so an empty literal looks up the empty name like
      // any other.
      String name = myElement.getContents();
      List<ResolveResult> putEnvCalls = new ArrayList<>();
      // A null file filter lets every indexed file through, and the scope is set to all of the
      // project's scope.
      FileBasedIndex.getInstance().processValues(PhpPutEnvArgumentsIndex.KEY, name, null,
                                                 (file, value) -> {
                                                   PsiFile psiFile = myElement.getManager().findFile(file);
                                                   // Files that have no PSI are skipped, and returning
                                                   // true keeps the scan going over the other files.
                                                   if (psiFile == null) return true;

                                                   value.getPutValueOffsets().forEach(
                                                     (IntConsumer)offset -> {
                                                       FunctionReference putEnv =
                                                         PhpPsiUtil.getParentOfClass(psiFile.findElementAt(offset), false, FunctionReference.class);
                                                       if (putEnv != null) {
                                                         putEnvCalls.add(new PsiElementResolveResult(putEnv));
                                                       }
                                                     }
                                                   );

                                                   // Always continuing means every file holding the
                                                   // name contributes its calls, not just the first.
                                                   return true;
                                                 },
                                                 GlobalSearchScope.allScope(myElement.getProject()));

      // With no matches this yields an empty array, so the reference resolves to nothing.
      return putEnvCalls.toArray(ResolveResult.EMPTY_ARRAY);
    }
  }

}
