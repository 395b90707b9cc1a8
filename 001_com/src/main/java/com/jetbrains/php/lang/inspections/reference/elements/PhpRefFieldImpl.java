/*
 * Models a PHP class field in the reference graph. During initialize each direct super field is
 * linked both ways: the super is added to this field's set at once, and the reverse link is queued
 * on the ref manager. buildReferences adds references for the field's type, its mirror and its
 * default value. Three flags record how the field is used, and referenceRemoved undoes the super
 * links. fieldFromExternalName maps a two-part external name back to a field.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsFilterVisitor;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpRefField
 */
public class PhpRefFieldImpl extends PhpRefClassMemberImpl implements PhpRefField {
  /**
   * Bits 16, 17 and 18 of the flag word, clear of bits 10 and 11 used in PhpRefElementImpl.
   */
  private static final int USED_FOR_READING_MASK = 65536;
  private static final int USED_FOR_WRITING_MASK = 131072;
  private static final int ASSIGNED_ONLY_IN_INITIALIZER_MASK = 262144;
  
  /**
   * Both sets stay null until the first link and are read and changed under the object lock; the
   * getters return an empty set instead of null.
   */
  @Nullable private Set<PhpRefField> mySuperFields;
  @Nullable private Set<PhpRefField> myDerivedFields;
  /**
   * Written by the mirror field when it builds its references, not by this field.
   */
  @Nullable private PhpRefField myMirrorField;
  
  public PhpRefFieldImpl(@NotNull final Field psi, @NotNull final RefManager manager) {
    super(psi, manager);
  }

  @Override
  protected synchronized void initialize() {
    super.initialize();
    appendDirectSuperMembers(PhpRefFieldImpl.class, superRefField -> attachSuperField(superRefField));
  }
  
  void attachSuperField(final PhpRefFieldImpl superRefField) {
    addOverlappedField(superRefField);
    // The reverse link is written on the super field by a task handed to the ref manager's
    // executeTask.
    getRefManager().executeTask(() -> superRefField.markFieldOverlap(this));
  }

  @Override
  @Nullable
  public Field getPhpElement() {
    return super.getPhpElement(Field.class);
  }

  @NotNull
  @Override
  public Collection<? extends PhpRefClassMember> getDerivedMembers() {
    return getDerivedFields();
  }

  @NotNull
  @Override
  public Collection<? extends PhpRefClassMember> getSuperMembers() {
    return getSuperFields();
  }

  @Override
  public void buildReferences() {
    super.buildReferences();
    final Field field = getPhpElement();
    // Without a Field PSI, only the inherited outer reference is built.
    if (field == null) return;

    PhpRefUtil.attachTypeToDeclaration(field.getType(), field, this);
    bindMirrorField(field);
    final PsiElement defaultValue = field.getDefaultValue();
    // A field without a default value stops here, after its mirror is bound.
    if (defaultValue == null) return;
    PhpRefUtil.addReferencesTo(field, this, defaultValue);
  }

  private void bindMirrorField(@NotNull final Field field) {
    // The link is written on the other field: this field becomes that field's mirror. This field's
    // own mirror is set when the other field runs the same step.
    final RefElement mirrorFieldRef = PhpRefUtil.getReferenceEx(PhpUnusedSymbolsFilterVisitor.getMirror(field), getRefManager());
    if (mirrorFieldRef instanceof PhpRefFieldImpl) {
      ((PhpRefFieldImpl)mirrorFieldRef).setMirror(this);
    }
  }

  @Override
  public boolean isConstant() {
    final Field field = getPhpElement();
    // Reports false once the PSI is gone.
    return (field != null) && field.isConstant();
  }

  @Override
  public boolean isForReading() {
    return checkFlag(USED_FOR_READING_MASK);
  }

  public void setForReading(boolean forReading) {
    setFlag(forReading, USED_FOR_READING_MASK);
  }

  @Override
  public boolean isForWriting() {
    return checkFlag(USED_FOR_WRITING_MASK);
  }

  public void setForWriting(boolean forWriting) {
    setFlag(forWriting, USED_FOR_WRITING_MASK);
  }

  @Override
  public boolean isOnlyAssignedInInitializer() {
    return checkFlag(ASSIGNED_ONLY_IN_INITIALIZER_MASK);
  }

  @NotNull
  private synchronized Collection<PhpRefField> getSuperFields() {
    return ObjectUtils.notNull(mySuperFields, Collections.emptySet());
  }

  @NotNull
  @Override
  public synchronized Collection<PhpRefField> getDerivedFields() {
    return ObjectUtils.notNull(myDerivedFields, Collections.emptySet());
  }

  private synchronized void addOverlappedField(final PhpRefField refSuperField) {
    mySuperFields = addRefMemberTo(refSuperField, mySuperFields);
  }
  
  private synchronized void markFieldOverlap(final PhpRefField refOverlappingField) {
    myDerivedFields = addRefMemberTo(refOverlappingField, myDerivedFields);
  }

  @Override
  @Nullable
  public synchronized PhpRefField getRefMirror() {
    return myMirrorField;
  }
    
  public synchronized void setMirror(@NotNull final PhpRefField fieldMirror) {
    myMirrorField = fieldMirror;
  }

  @Override
  public void accept(@NotNull final RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefField(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public void referenceRemoved() {
    super.referenceRemoved();
    // The super fields are copied to an array first, because removeSuper removes entries from the
    // same set while the loop runs.
    PhpRefUtil.runOnCollection(superField -> removeSuper(superField), getSuperFields().toArray(PhpRefField.EMPTY_FIELD_ARRAY));
  }

  private synchronized void removeSuper(@NotNull final PhpRefField superField) {
    // Drops both directions of the link: this field from the super's derived fields, and the super
    // from this field's super fields.
    removeRefMemberFrom(this, superField.getDerivedFields());
    removeRefMemberFrom(superField, getSuperFields());
  }
  
  public void setAssignedOnlyInInitializer(boolean onlyInInitializer) {
    setFlag(onlyInInitializer, ASSIGNED_ONLY_IN_INITIALIZER_MASK);
  }

  @Nullable
  public static RefEntity fieldFromExternalName(final RefManagerImpl manager, final String externalName) {
    // The name must split on spaces into exactly two parts; for example "\Ns\Cls prop" gives
    // "\Ns\Cls" and "prop". The whole list goes to classFromClassMemberExternalName, and the
    // second part is the field name. Any other part count gives null.
    final List<String> qualifiedPath = StringUtil.split(externalName, " ");
    if (qualifiedPath.size() == 2) {
      final PhpClass phpClass = classFromClassMemberExternalName(manager, qualifiedPath);
      // The lookup with the flag false is tried first, and the one with true only when it finds
      // nothing; if both fail, null goes to getReferenceEx.
      return phpClass != null ?
             PhpRefUtil.getReferenceEx(
              ObjectUtils.chooseNotNull(phpClass.findOwnFieldByName(qualifiedPath.get(1), false), phpClass.findOwnFieldByName(qualifiedPath.get(1), true))
              , manager)
             : null;
    }
    return null;
  }
}
