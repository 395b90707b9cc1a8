/*
 * Offers a quick fix that adds an inheritance relation between two PHP classes or interfaces,
 * identified only by fully qualified name strings. The static getFix picks one of three private
 * variants from the kinds of the two classes, or none. On apply, the base class resolves the
 * subclass again through PhpIndex, takes a writable copy from the updater and hands it to the
 * variant's doApply. Each variant supplies the clause edit and the keyword shown in the fix name.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSetInheritanceBetweenClassesQuickFixBase extends PsiUpdateModCommandQuickFix {

  /**
   * Kept as a name rather than a PSI element, so applyFix must find the class again in the index
   * before editing.
   */
  @NotNull
  private final String mySubClassFqn;
  @NotNull
  private final String myBaseClassFqn;

  protected PhpSetInheritanceBetweenClassesQuickFixBase(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
    mySubClassFqn = subClassFqn;
    myBaseClassFqn = baseClassFqn;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // Builds the fix title from short names and the variant keyword; for example, subclass \A\Foo
    // and base \B\Bar with the implements variant pass Foo, implements and Bar as message
    // arguments.
    return PhpBundle.message("quickfix.set.inheritance.between.classes",
                             PhpLangUtil.toShortName(mySubClassFqn),
                             inheritanceModifierPresentation(),
                             PhpLangUtil.toShortName(myBaseClassFqn));
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpIndex index = PhpIndex.getInstance(project);
    // getOnlyItem gives null when the index returns zero classes or more than one, so the fix does
    // nothing for a missing or ambiguous name.
    PhpClass subClass = ContainerUtil.getOnlyItem(index.getAnyByFQN(mySubClassFqn));
    if (subClass == null) {
      return;
    }
    // Edits go to the writable copy obtained from the updater, not to the element taken from the
    // index.
    PhpClass subClassWritable = updater.getWritable(subClass);
    doApply(subClassWritable, myBaseClassFqn);
  }

  protected abstract void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn);

  protected abstract @NotNull String inheritanceModifierPresentation();

  /**
   * Returns no fix when the declared class is a trait. A declared interface always yields an
   * extends fix (for an interface argument) or an implements fix (for a class argument).
   */
  static @Nullable LocalQuickFix getFix(@NotNull PhpClass argumentClass, @NotNull PhpClass declaredParameterClass) {
    if (declaredParameterClass.isTrait()) {
      return null;
    }
    if (declaredParameterClass.isInterface()) {
      return argumentClass.isInterface() ? new PhpMakeInterfaceExtendsInterfaceQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN())
                                         : new PhpMakeClassImplementInterfaceQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN());
    }
    // A class-to-class fix is offered only if the argument is not an interface, has no superclass
    // yet, and the declared class is not final; every other case returns null.
    if (!argumentClass.isInterface() && argumentClass.getSuperFQN() == null && !declaredParameterClass.isFinal()) {
      return new PhpMakeClassExtendsClassQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN());
    }
    return null;
  }

  private static class PhpMakeClassExtendsClassQuickFix
    extends PhpSetInheritanceBetweenClassesQuickFixBase {

    protected PhpMakeClassExtendsClassQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn) {
      PhpLangUtil.addExtendsClause(subClass, baseClassFqn);
    }

    @Override
    protected @NotNull String inheritanceModifierPresentation() {
      return "extends";
    }
  }

  /**
   * Inherits doApply from the interface variant, so both add the clause through the same call;
   * only the keyword in the title differs.
   */
  private static class PhpMakeClassImplementInterfaceQuickFix
    extends PhpMakeInterfaceExtendsInterfaceQuickFix {

    protected PhpMakeClassImplementInterfaceQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected @NotNull String inheritanceModifierPresentation() {
      return "implements";
    }
  }

  private static class PhpMakeInterfaceExtendsInterfaceQuickFix
    extends PhpSetInheritanceBetweenClassesQuickFixBase {

    protected PhpMakeInterfaceExtendsInterfaceQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn) {
      // Shared by the interface-extends-interface and class-implements-interface variants.
      PhpExtractInterfaceProcessor.addImplementClause(subClass.getProject(), subClass, baseClassFqn);
    }

    @Override
    protected @NotNull String inheritanceModifierPresentation() {
      return "extends";
    }
  }
}
