/*
 * Computes the text ranges that a PHP diff may ignore, namely whitespace and import `use` lists.
 * It parses the text into a throwaway PHP file inside a read action and walks its tree. It
 * collects, in walk order, the range of each whitespace element and of each use list that is
 * neither a trait import nor directly under a function.
 */
package com.jetbrains.php.lang.diff;

import com.intellij.diff.lang.LangDiffIgnoredRangeProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpDiffIgnoredRangeProvider extends LangDiffIgnoredRangeProvider {
  @Override
  public @NotNull String getDescription() {
    return PhpBundle.message("ignore.imports.and.formatting");
  }

  @Override
  protected boolean accepts(@NotNull Project project, @NotNull Language language) {
    return language.is(PhpLanguage.INSTANCE);
  }

  @Override
  protected @NotNull List<TextRange> computeIgnoredRanges(@NotNull Project project, final @NotNull CharSequence text, @NotNull Language language) {
    return ReadAction.compute(() -> {
      // Parsing with PhpFileType is what makes the cast to PhpFile hold; the file exists only in
      // memory for this walk.
      PhpFile file = (PhpFile)PsiFileFactory.getInstance(project).createFileFromText("diff.php", PhpFileType.INSTANCE, text);

      final List<TextRange> result = new SmartList<>();
      file.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          // A zero-length element can only have zero-length children, so pruning here drops empty
          // ranges without losing any text.
          if (element.getTextLength() == 0) return;

          // An ignored element's range already covers its whole subtree, so it is not descended
          // into; this keeps nested ranges out of the result.
          if (isIgnored(element)) {
            result.add(element.getTextRange());
          }
          else {
            super.visitElement(element);
          }
        }

        private static boolean isIgnored(PsiElement element) {
          if (element instanceof PsiWhiteSpace) return true;
          if (element instanceof PhpUseList useList) {
            // Trait imports and use lists whose parent is a Function are kept in the diff, since
            // they are not plain imports.
            if (useList.isTraitImport() || element.getParent() instanceof Function) return false;
            return true;
          }
          return false;
        }
      });
      return result;
    });
  }
}
