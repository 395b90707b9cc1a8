package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * A slice node where the value ends: it is used (printed, tested, combined into another value) and flows no further, so
 * the node has no children. Drawn in dark gray.
 */
public class PhpSliceLeafUsage extends PhpSliceUsage {
  public PhpSliceLeafUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    super(element, parent);
  }

  /**
   * Both directions are left empty so the node gets no children: nothing is reported as flowing
   * from the element or down to it.
   */
  @Override
  protected void processUsagesFlownFromThe(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
  }

  @Override
  protected void processUsagesFlownDownTo(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
  }

  @Override
  protected @NotNull SliceUsage copy() {
    // Copies keep this class, so a copied leaf also stays childless.
    PsiElement element = getUsageInfo().getElement();
    assert element != null;
    return new PhpSliceLeafUsage(element, getParent());
  }
}
