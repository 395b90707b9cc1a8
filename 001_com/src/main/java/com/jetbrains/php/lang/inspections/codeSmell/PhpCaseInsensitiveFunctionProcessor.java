/*
 * Reports a function or method reference whose name matches its resolved declaration only when
 * letter case is ignored, and offers a fix that renames the reference to the declared spelling.
 * The visitor decides whether a mismatch exists and calls process. This processor only registers
 * the problem on the holder it was built with, and the quick fix carries the resolved name forward
 * to the later rename.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpCaseSensitiveQuickFix;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCaseInsensitiveFunctionProcessor implements PhpCaseInsensitiveProcessor {

  ProblemsHolder myHolder;

  public PhpCaseInsensitiveFunctionProcessor(ProblemsHolder holder) {
    myHolder = holder;
  }

  @Override
  public void process(PhpReference reference, String resolvedElementName) {
    ASTNode nameNode = reference.getNameNode();
    // Narrows the highlight to the name itself. The whole reference is used only when it has no
    // name node.
    PsiElement elementToRegister = nameNode != null ? nameNode.getPsi() : reference;

    myHolder.registerProblem(
      elementToRegister,
      PhpBundle.message("inspection.codeSmell.function.call.is.not.casesensitive"),
      new PhpFunctionCaseInsensitiveQuickFix(resolvedElementName)
    );
  }

  static class PhpFunctionCaseInsensitiveQuickFix extends PhpCaseSensitiveQuickFix {


    PhpFunctionCaseInsensitiveQuickFix(String resolvedName) {
      super(resolvedName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      FunctionReference reference;
      // The fix element is the one the problem was registered on, normally the name node, so the
      // enclosing FunctionReference is taken from its parent. Any other element makes the fix do
      // nothing.
      if (startElement instanceof FunctionReference) {
        reference = ((FunctionReference)startElement);
      } else if (startElement.getParent() instanceof FunctionReference) {
        reference = (FunctionReference)startElement.getParent();
      } else {
        return;
      }
      reference.handleElementRename(myResolvedName);
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return  PhpBundle.message("quickfix.case.sensitive.name", "function/method reference");
    }
  }
}
