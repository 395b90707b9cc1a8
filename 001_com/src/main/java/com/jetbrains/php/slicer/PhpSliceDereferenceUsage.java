package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceUsage;

import org.jetbrains.annotations.NotNull;

/**
 * A slice node where an instance the value holds is dereferenced ({@code $a->foo()}, {@code $a->bar}): the member
 * reference, shown when the slice shows instance dereferences; the value flows no further from it.
 */
public class PhpSliceDereferenceUsage extends PhpSliceLeafUsage {
  public PhpSliceDereferenceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    super(element, parent);
  }

  @Override
  protected @NotNull SliceUsage copy() {
    // The copy keeps the same member reference under the same parent. The element must still be
    // there, as the constructor takes no null.
    PsiElement element = getUsageInfo().getElement();
    assert element != null;
    return new PhpSliceDereferenceUsage(element, getParent());
  }
}
