/*
 * Flags classes in a source-root PHP file that declares more than one class, except a class whose
 * name equals the file name without extension. Under test sources only classes judged to be tests
 * are counted and reported, so helper classes beside a single test do not trigger it. Each flagged
 * class name gets the problem, plus a fix to move that class to a separate file when running on
 * the fly.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.testIntegration.TestFinderHelper;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.apache.http.util.LangUtils;
import org.jetbrains.annotations.NotNull;

public final class PhpMultipleClassesDeclarationsInOneFile extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(phpFile.getProject()).getFileIndex();
        if (!fileIndex.isInSourceContent(phpFile.getVirtualFile())) {
          return;
        }
        // The count below uses this filtered collection, so a test file holding one test class and
        // several non-test classes is not reported.
        Collection<PhpClass> classes = fileIndex.isInTestSourceContent(phpFile.getVirtualFile())
                                       ? PhpPsiUtil.findClasses(phpFile, element -> TestFinderHelper.isTest(element))
                                       : PhpPsiUtil.findAllClasses(phpFile);
        if (classes.size() > 1) {
          for (PhpClass it : classes) {
            PsiElement identifier = it.getNameIdentifier();
            // The name comparison is an exact, case-sensitive equals; for example, in "Foo.php"
            // declaring Foo and Bar, only Bar is reported, while with classes foo and Bar both are
            // reported.
            if (identifier != null && !LangUtils.equals(FileUtil.getNameWithoutExtension(identifier.getContainingFile().getName()),
                                                        it.getNameCS())) {
              holder.registerProblem(identifier, PhpBundle.message("inspection.multiple.classes.declarations.in.one.file"),
                                     isOnTheFly ? new LocalQuickFix[]{MoveClassToSeparateFileFix.INSTANCE} : LocalQuickFix.EMPTY_ARRAY);
            }
          }
        }
      }
    };
  }
}
