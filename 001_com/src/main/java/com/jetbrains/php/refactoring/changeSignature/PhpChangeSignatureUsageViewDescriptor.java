package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The usage view of Change Signature: the functions whose declarations change (the changed one, its overriders and the
 * functions new parameters propagate to), with the calls to be changed as the code references.
 */
public class PhpChangeSignatureUsageViewDescriptor implements UsageViewDescriptor {
  private final PsiElement[] myElements;

  public PhpChangeSignatureUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // Insertion order keeps the first usage's function first, and the header reads only that one.
    // The set drops a function that more than one usage points at.
    Set<PsiElement> functions = new LinkedHashSet<>();
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      // Calls are not listed as elements here; they appear as the code references.
      if (element instanceof Function) functions.add(element);
    }
    myElements = functions.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement @NotNull [] getElements() {
    return myElements;
  }

  @Override
  public String getProcessedElementsHeader() {
    // Only the first element decides. With no elements at all, the header says method.
    String type = myElements.length > 0 && !(myElements[0] instanceof Method) ? "function" : "method";
    return StringUtil.capitalize(RefactoringBundle.message("0.to.change.signature", type));
  }

  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return RefactoringBundle.message("references.to.be.changed", UsageViewBundle.getReferencesString(usagesCount, filesCount));
  }
}
