package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeMethodNonAbstractQuickFix extends PsiUpdateModCommandQuickFix {

  public static final LocalQuickFix INSTANCE = new PhpMakeMethodNonAbstractQuickFix();

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("php.make.method.non.abstract.quick.fix.family.name");
  }

  @Override
  protected void applyFix(@NotNull Project project,
                          @NotNull PsiElement element,
                          @NotNull ModPsiUpdater updater) {
    // A null result means no Method encloses the element, and then nothing is changed.
    final Method method = PhpPsiUtil.getParentOfClass(element, false, Method.class);
    if (method == null) return;
    PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.Abstractness.IMPLEMENTED));
    addBody(method);
  }

  protected void addBody(Method method) {
    if (PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF) != null) {
      return;
    }

    final Method dummyMethod = PhpPsiElementFactory.createMethod(method.getProject(),
                                                                 String.format("public function a() {\n" +
                                                                               "        // TODO: Implement %s() method.\n" +
                                                                               "    }", method.getName())
    );
    final PsiElement body = PhpPsiUtil.getChildByCondition(dummyMethod, GroupStatement.INSTANCEOF);
    if (body == null) {
      return;
    }

    // The new body takes the place of the method's current last child rather than being added next
    // to it.
    final PsiElement child = method.getLastChild();
    child.replace(body);
  }
}
