/*
 * Reports PHP classes whose namespace or file name does not follow the PSR class-path layout for
 * their directory. The visitor handles classes declared at file level, with an empty namespace,
 * and classes inside a namespace statement. Both paths pick one main class with findMainClass and
 * hand it to processClass. processClass compares the namespace against the namespaces that
 * PhpNamespaceByPsrProvider suggests for the directory. When the namespace matches, it then checks
 * the file name against the class name. Quick fixes are attached only in on-the-fly mode; batch
 * runs get the bare problem.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInsight.daemon.impl.quickfix.RenameElementFix;
import com.intellij.codeInsight.daemon.impl.quickfix.RenameFileModCommand;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpMoveClassToCorrespondingDirectoryQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIllegalPsrClassPathInspection extends PhpInspection {

  /**
   * Namespace segment that is dropped from suggested namespaces for files under test sources, so
   * support helpers may omit it.
   */
  public static final String SUPPORT = "_support";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        // For classes outside any namespace statement, the file itself is the search root. The
        // class name identifier also serves as the place to report a namespace mismatch.
        String fileName = FileUtilRt.getNameWithoutExtension(file.getName());
        PhpClass clazz = findMainClass(fileName, file);
        if (clazz != null) {
          PsiElement identifier = clazz.getNameIdentifier();
          if (identifier != null) {
            processClass(clazz, clazz.getContainingFile(), "", identifier);
          }
        }
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        PsiFile file = namespace.getContainingFile();
        String fileName = FileUtilRt.getNameWithoutExtension(file.getName());
        PhpClass clazz = findMainClass(fileName, namespace);
        if (clazz == null) {
          return;
        }
        // A namespace without a name, such as a bare global block, has no name identifier, so the
        // problem is anchored on its namespace keyword instead.
        PsiElement identifier = namespace.getNameIdentifier();
        if (identifier == null) {
          identifier = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
        }
        if (identifier != null) {
          processClass(clazz, file, StringUtil.notNullize(namespace.getFQN()), identifier);
        }
      }

      // Prefers the class whose name equals the file name ignoring case, otherwise the first class
      // found, and returns null when the root holds no classes; for example, in "User.php" holding
      // Helper then user, it returns user.
      private @Nullable PhpClass findMainClass(@Nullable String fileName, @Nullable PsiElement root) {
        // A braced namespace keeps its declarations in a group statement, so the search moves into
        // that child when one exists.
        PsiElement group = PhpPsiUtil.getChildByCondition(root, GroupStatement.INSTANCEOF);
        // classes can be declared either directly in namespace or inside group statement
        List<PhpClass> classes = PhpPsiUtil.getChildren(group == null ? root : group, PhpClass.INSTANCEOF);
        if (!classes.isEmpty()) {
          for (PhpClass clazz : classes) {
            if (PhpLangUtil.equalsIgnoreCase(clazz.getNameCS(), fileName)) {
              return clazz;
            }
          }
          return classes.iterator().next();
        }
        return null;
      }

      private void processClass(@NotNull PhpClass clazz, @NotNull PsiFile file, @NotNull String namespace,
                                @Nullable PsiElement namespaceIdentifier) {
        // Files outside source roots, and files with no directory such as in-memory ones, are
        // skipped silently.
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(file.getProject()).getFileIndex();
        if (!fileIndex.isInSourceContent(file.getVirtualFile())) {
          return;
        }
        PsiDirectory directory = file.getContainingDirectory();
        if (directory == null) {
          return;
        }
        List<String> namespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(directory);
        // The check uses a substring match but strips only segments that are exactly "_support";
        // for example, "Tests\_support\Helper" becomes "Tests\Helper", while a segment like
        // "my_support" is kept.
        if (fileIndex.isInTestSourceContent(file.getVirtualFile()) && ContainerUtil.exists(namespaces, name -> name.contains(SUPPORT))) {
          namespaces = ContainerUtil.map(namespaces,
                                         name -> StringUtil.join(ContainerUtil.filter(StringUtil.split(name, "\\"), it -> !SUPPORT.equals(it)), "\\"));
        }
        // With no suggestion for the directory, there is nothing to compare against, so no problem
        // is reported.
        if (namespaces.isEmpty()) {
          return;
        }
        // Suggestions are held in presentable form, so the namespace FQN is converted before the
        // lookup.
        String presentableFqn = PhpLangUtil.toPresentableFQN(namespace);
        if (namespaces.contains(presentableFqn)) {
          String fileName = FileUtilRt.getNameWithoutExtension(file.getName());
          // Reached only when the namespace is already correct; what remains is a file name that
          // does not match the class name.
          if (!PhpLangUtil.equals(fileName, clazz.getNameCS())) {
            PsiElement element = clazz.getNameIdentifier();
            if (element != null) {
              // The new name keeps the file's current extension, so class Foo in "bar.php" would
              // be renamed to "Foo.php".
              String newFileName = clazz.getName() + "." + FileUtilRt.getExtension(file.getName(), "");
              holder.registerProblem(element, PhpBundle.message("inspection.illegal.psr.class.path.class.is.not.matched.to.psr0",
                                                                StringUtil.capitalize(getClassKeyword(clazz))),
                                     isOnTheFly ? new LocalQuickFix[]{
                                       new MyRenameElementFix(clazz, fileName),
                                       LocalQuickFix.from(new RenameFileModCommand(newFileName).withPresentation(
                                         pres -> Presentation.of(PhpBundle.message("rename.filename.quick.fix", fileName, newFileName))))
                                     } : LocalQuickFix.EMPTY_ARRAY);
            }
          }
        }
        else if (namespaceIdentifier != null) {
          List<LocalQuickFix> fixes = new ArrayList<>();
          if (isOnTheFly) {
            // Only the first suggested namespace is offered as the replacement. The move fix is
            // added only when it reports itself available for this file and namespace.
            fixes.add(new FixPackagePathFix(namespaces.get(0), presentableFqn));
            if (PhpMoveClassToCorrespondingDirectoryQuickFix.isAvailable(file, presentableFqn)) {
              fixes.add(new PhpMoveClassToCorrespondingDirectoryQuickFix(file, presentableFqn));
            }
          }
          holder.registerProblem(namespaceIdentifier,
                                 PhpBundle.message("inspection.illegal.psr.class.path.namespace.name.is.not.matched.to.psr0"),
                                 fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
        }
      }
    };
  }

  /**
   * Renames the class to the file name; it keeps the file name only to build its menu text.
   */
  private static class MyRenameElementFix extends RenameElementFix {
    private final String myFileName;

    private MyRenameElementFix(@NotNull PhpClass clazz, String fileName) {
      super(clazz);
      myFileName = fileName;
    }

    @Override
    public @NotNull String getText() {
      return PhpBundle.message("rename.psi.element.quick.fix", getClassKeyword((PhpClass)getStartElement()), ((PhpClass)getStartElement()).getName(), myFileName);
    }
  }

  private static String getClassKeyword(PhpClass clazz) {
    // Traits are tested before interfaces; any other class-like declaration is labelled "class".
    return clazz.isTrait() ? "trait" : clazz.isInterface() ? "interface" : "class";
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // Offers no inspection-level settings, only a link to the project structure page, labelled
    // with the directories message.
    return OptPane.pane(OptPane.settingLink(PhpBundle.message("directories"), "web-ide.project.structure"));
  }
}
