/*
 * Represents a constructor-promoted property, which is both a class field and a parameter, as a
 * field entity that also implements the parameter interface and carries its position. It always
 * reports itself as written and never as read, and it ignores parameter usage notifications. When
 * building references, it first adds the field's own references and then records the enclosing
 * method as writing the field.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefPromotedFieldParameterImpl extends PhpRefFieldImpl implements PhpRefParameter {

  private final int myIndex;

  public PhpRefPromotedFieldParameterImpl(@NotNull Field psi, int index, @NotNull final RefManager manager) {
    super(psi, manager);
    myIndex = index;
  }

  public @Nullable PhpRefFunction getRefScopeHolder() {
    return ObjectUtils.tryCast(getOwner(), PhpRefFunction.class);
  }

  public boolean isUsedForReading() {
    return false;
  }

  public boolean isUsedForWriting() {
    return true;
  }

  public int getIndex() {
    return myIndex;
  }

  @Override
  public void paramReferenced(boolean forWriting) {}

  @Override
  public boolean isPromotedField() {
    return true;
  }

  @Override
  public void buildReferences() {
    super.buildReferences();
    // Finds the method around the field's PSI; if the resulting entity is not a method entity, no
    // extra reference is added.
    Field promotedField = getPhpElement();
    Method method = PhpPsiUtil.getParentOfClass(promotedField, Method.class);
    RefElement refMethod = PhpRefUtil.getReferenceEx(method, getRefManager());
    if (refMethod instanceof PhpRefMethod) {
      // the enclosing method references the promoted field as written
      ((PhpRefMethod)refMethod).addReference(this, promotedField, method, this.isUsedForWriting(), this.isUsedForReading(), promotedField);
    }
  }
}
