/*
 * Reports a PHP class declaration whose fully qualified name is also declared in other files, and
 * class references that resolve to more than one class. Every other element is passed to the base
 * visitor so its undefined-class checks still run, while class declarations get the duplicate
 * check here. Declarations are looked up by name in the index, narrowed by registered filter
 * extensions, and the other files are listed in the warning. A pair of declarations where exactly
 * one is conditional, as isDeclaredIfNotExists reports, is not reported by either check.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpMultipleClassDeclarationsInspection extends PhpUndefinedClassInspectionBase {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    PsiElementVisitor superVisitor = super.buildVisitor(holder, isOnTheFly);
    return new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.accept(superVisitor);
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        PsiElement identifier = clazz.getNameIdentifier();
        // Without a name identifier there is nothing to anchor a warning on.
        if (identifier == null) {
          return;
        }

        final String fqn = clazz.getFQN();
        Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getAnyByFQN(fqn);
        if (singleClassIsDeclaredSimultaneously(classes)) {
          return;
        }

        // Each registered filter may drop declarations that should not count as duplicates,
        // applied in extension order.
        List<PhpMultipleDeclarationFilter> extensions = PhpMultipleDeclarationFilter.EP_NAME.getExtensionList();
        for (PhpMultipleDeclarationFilter resolver : extensions) {
          classes = resolver.filter(clazz, classes);
        }

        Map<VirtualFile, String> paths = new HashMap<>();
        int count = 0;

        for (PhpClass aClass : classes) {
          // Only declarations in other files count; the class itself and others in its own file
          // are ignored.
          if (!clazz.equals(aClass) && !clazz.getContainingFile().equals(aClass.getContainingFile())) {
            // In batch mode one generic warning per class is enough, so the loop stops at the
            // first duplicate.
            if (!isOnTheFly) {
              holder.registerProblem(identifier, PhpBundle.message("inspection.php.undefined.class.description5"),
                                      ProblemHighlightType.WEAK_WARNING);
              break;
            }

            VirtualFile file = aClass.getContainingFile().getVirtualFile();
            assert file != null;

            // Up to five paths are kept for the message while count keeps growing; e.g. seven
            // other files give five listed paths and a count of seven, so the message adds two
            // more.
            if (paths.get(file) == null) {
              count++;
              if (paths.size() < 5) {
                String relativePath = UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(clazz.getProject(), file);
                paths.put(file, relativePath);
              }
            }
          }
        }

        if (!paths.isEmpty()) {
          String values = StringUtil.join(paths.values(), ", ");
          String messages;
          if (paths.size() < count) {
            messages =
              PhpBundle.message("inspection.php.undefined.class.other.declaration.exists.and", values, count - paths.size());
          }
          else {
            messages = PhpBundle.message("inspection.php.undefined.class.other.declaration.exists", values);
          }

          holder.registerProblem(identifier, messages, ProblemHighlightType.WEAK_WARNING);
        }
      }
    };
  }

  private static boolean singleClassIsDeclaredSimultaneously(Collection<PhpClass> classes) {
    // True only for exactly two declarations of which exactly one is conditional; that pair is
    // treated as a single class and not reported.
    return classes.size() == 2 && ContainerUtil.count(classes, phpClass -> PhpClassImpl.isDeclaredIfNotExists(phpClass)) == 1;
  }

  @Override
  protected void checkClassResolveResult(PhpReference reference,
                                         String name,
                                         PsiElement anchor,
                                         ResolveResult[] results,
                                         @NotNull ProblemsHolder holder,
                                         boolean isOnTheFly) {
    // self and static are skipped; otherwise more than one resolve result makes the reference
    // ambiguous.
    if (!name.equalsIgnoreCase("self") && !name.equalsIgnoreCase("static") && results.length > 1) {
      List<PhpClass> classes = ContainerUtil.map(results, resolveResult -> ObjectUtils.tryCast(resolveResult.getElement(), PhpClass.class));
      // A result that is not a class maps to null, which rules out the exception.
      if (!classes.contains(null) && singleClassIsDeclaredSimultaneously(classes)) {
        return; //the only guilty one is the winner
      }
      holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description"));
    }
  }
}
