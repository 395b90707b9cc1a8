/*
 * Creates a PHP class file through a dialog, then edits the new class to add the chosen
 * superclass, interfaces and abstract-method stubs. getDataProvider shows the dialog and returns
 * it as the data provider, or null when the user cancels. createFile passes that provider on, and
 * when it is a PhpNewClassDataProvider it gives SUPERCLASSES_IMPLEMENTOR to the base createFile as
 * a step to run on the new file. That step adds the extends and implements clauses first and the
 * method stubs second, because the stub step reads abstract methods that the class gets from its
 * new parents.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.classes.PhpAddMethodStubsQuickFix;
import com.jetbrains.php.lang.intentions.PhpImportClassIntention;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassAction extends PhpNewBaseAction {
  /**
   * Public post-creation step; it does nothing when the provider does not allow inheriting
   * superclasses, or when the file holds no PhpClass.
   */
  public static final @NotNull BiConsumer<@NotNull PsiFile, @NotNull PhpNewClassDataProvider> SUPERCLASSES_IMPLEMENTOR =
    (file, dataProvider) -> {
      if (!dataProvider.canInheritSuperClasses()) {
        return;
      }

      // findChildOfType returns the first class in tree order, so in a file with several classes
      // only that first one is changed.
      final PhpClass generatedClass = PsiTreeUtil.findChildOfType(file, PhpClass.class);
      if (generatedClass == null) return;

      // Must come before implementAbstractMethods, since the abstract methods to stub come from
      // the parents added here.
      inheritSuperClasses(generatedClass, dataProvider);
      implementAbstractMethods(generatedClass, dataProvider);
    };

  @Override
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull final Project project,
                                                                  @NotNull final PsiDirectory dir,
                                                                  final @Nullable PsiFile file) {
    final PhpNewClassDialog dialog = new PhpNewClassDialog(project, dir);
    if (!dialog.showAndGet()) return null;
    return dialog;
  }

  @Override
  protected @Nullable PsiFile createFile(@NotNull Project project, @NotNull PhpCreateFileFromTemplateDataProvider dataProvider) {
    PhpNewClassDataProvider classDataProvider = ObjectUtils.tryCast(dataProvider, PhpNewClassDataProvider.class);
    // Providers of any other kind get the plain base creation with no post-creation step.
    if (classDataProvider == null) {
      return super.createFile(project, dataProvider);
    }
    // The lambda captures the already cast provider, so the step does not cast again for each
    // file.
    return createFile(project, dataProvider, file -> SUPERCLASSES_IMPLEMENTOR.accept(file, classDataProvider), getActionName());
  }

  private static void inheritSuperClasses(@NotNull PhpClass phpClass, @NotNull PhpNewClassDataProvider dataProvider) {
    // One use-operator scope is computed and shared, so imports for the superclass and the
    // interfaces go to the same place.
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(phpClass);
    overrideClass(phpClass, scope, dataProvider.getSuperFqn());
    implementInterfaces(phpClass, scope, dataProvider.getInterfaceFqnsToImplement());
  }

  private static void overrideClass(@NotNull final PhpClass phpClass, @Nullable final PhpPsiElement scope, @Nullable String superFqn) {
    if (StringUtil.isEmpty(superFqn)) {
      return;
    }
    // A class that already extends something, for example from the template text, keeps its
    // parent, because PHP allows only one.
    if (StringUtil.isNotEmpty(phpClass.getSuperFQN())) {
      return;
    }
    // Inside a scope, the name is made relative to it; without a scope, the FQN is written as
    // given.
    String classQualifiedName = scope != null ? PhpCodeInsightUtil.createQualifiedName(scope, superFqn) : superFqn;
    PhpLangUtil.addExtendsClause(phpClass, classQualifiedName);

    if (PhpReferenceInsertHandler.shouldInsertImport(phpClass, phpClass, superFqn)) {
      PhpImportClassIntention.apply(phpClass.getProject(), scope, superFqn, null, null, PhpGroupUseElement.PhpUseKeyword.CLASS);
    }
  }

  private static void implementInterfaces(@NotNull final PhpClass phpClass,
                                          @Nullable final PhpPsiElement scope,
                                          @NotNull Collection<String> interfacesToImplement) {
    // Seeded with the interface names already on the class, so a failed add skips both interfaces
    // already present and repeats in the input list.
    Set<String> implementedInterfaces = ContainerUtil.newHashSet(phpClass.getInterfaceNames());
    final Project project = phpClass.getProject();

    for (String interfaceToImplement : interfacesToImplement) {
      String interfaceFqn = PhpLangUtil.toFQN(interfaceToImplement);
      // Empty entries are tested before the add, so they never enter the set.
      if (StringUtil.isEmpty(interfaceToImplement) || !implementedInterfaces.add(interfaceFqn)) {
        continue;
      }
      String interfaceQualifiedName = scope != null ? PhpCodeInsightUtil.createQualifiedName(scope, interfaceFqn) : interfaceFqn;
      PhpExtractInterfaceProcessor.addImplementClause(project, phpClass, interfaceQualifiedName);

      if (PhpReferenceInsertHandler.shouldInsertImport(phpClass, phpClass, interfaceFqn)) {
        PhpImportClassIntention.apply(project, scope, interfaceFqn, null, null, PhpGroupUseElement.PhpUseKeyword.CLASS);
      }
    }
  }

  private static void implementAbstractMethods(@NotNull PhpClass generatedePhpClass, @NotNull PhpNewClassDataProvider dataProvider) {
    // Stubs are added only when the user asked for them; the extends and implements clauses are
    // kept either way.
    if (!dataProvider.shouldImplementAbstractMethods()) return;
    PhpAddMethodStubsQuickFix.addMethodStubs(generatedePhpClass.getProject(),
                                             generatedePhpClass,
                                             getAbstractMethodsToImplement(generatedePhpClass));
  }

  private static Collection<Method> getAbstractMethodsToImplement(@NotNull PhpClass phpClass) {
    // Keeps only abstract methods declared in another class, meaning ones inherited from a parent
    // or interface; abstract methods the class declares itself get no stub.
    return ContainerUtil.filter(phpClass.getMethods(), method -> method.isAbstract() && method.getContainingClass() != phpClass);
  }
}
