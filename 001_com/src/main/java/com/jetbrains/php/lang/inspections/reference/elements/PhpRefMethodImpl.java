/*
 * Models a PHP class method in the reference graph, linked both to the methods it overrides and to
 * those that override it. The constructor flag is fixed at creation, and the other flags come from
 * setters. initialize records each direct super method here and schedules this method's
 * registration as derived on that super, then builds the parameter nodes. buildReferences uses
 * those parameters and walks the body, and referenceRemoved undoes the super and derived links.
 * methodFromExternalName parses a "class method" pair.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefMethodImpl extends PhpRefClassMemberImpl implements PhpRefMethod {

  /**
   * These use the same bit values as the function flags, except that 0x80000 marks constructors
   * here and 0x100000 is an extra bit.
   */
  private static final int HAS_BODY_MASK = 0x10000;
  private static final int EMPTY_BODY_MASK = 0x20000;
  private static final int CLOSURE_MASK = 0x40000;
  private static final int CONSTRUCTOR_MASK = 0x80000;
  private static final int WITH_STATIC_CONSTRUCTOR = 0x100000;

  /**
   * This is null until the first super method is added, and the getters substitute an empty set,
   * so callers never see null.
   */
  @Nullable
  private Set<PhpRefMethod> mySuperMethods;
  @Nullable private Set<PhpRefMethod> myDerivedMethods;
  private PhpRefParameter @NotNull [] myParameters = PhpRefParameter.EMPTY_ARRAY;

  public PhpRefMethodImpl(Method method, RefManager manager) {
    super(method, manager);
    // Constructor status is read from the PSI once, here; isConstructor and isClassInitializer
    // only read the stored bit later.
    if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      setFlag(true, CONSTRUCTOR_MASK);
    }
  }

  @Override
  public boolean isExternalOverride() {
    // PHP methods never report an external override.
    return false;
  }

  /**
   * addRefMemberTo may return a new set, so its result has to be stored back.
   */
  private synchronized void addSuperMethod(@NotNull PhpRefMethod refSuperMethod) {
    mySuperMethods = addRefMemberTo(refSuperMethod, mySuperMethods);
  }

  private synchronized void markExtended(@NotNull PhpRefMethod method) {
    myDerivedMethods = addRefMemberTo(method, myDerivedMethods);
  }

  @Override
  protected synchronized void initialize() {
    super.initialize();

    // Each direct super member is passed to attachSuperMethod, which links both directions.
    appendDirectSuperMembers(PhpRefMethodImpl.class, m -> attachSuperMethod((PhpRefMethodImpl) m));

    Method method = getPhpElement();
    if (method != null) {
      PhpRefParameter[] paramRefs = PhpRefUtil.initializeParameterList(this, method);
      setParameters(paramRefs);
    }
  }

  // records the super method here and registers this method as derived on the super method
  void attachSuperMethod(@NotNull PhpRefMethodImpl superRefMethod) {
    // markExtended synchronizes on the super method, and it is handed to the manager's executeTask
    // rather than called directly.
    addSuperMethod(superRefMethod);
    getRefManager().executeTask(() -> superRefMethod.markExtended(this));
  }

  private synchronized void setParameters(PhpRefParameter @NotNull [] parameters) {
    myParameters = parameters;
  }

  public @NotNull synchronized Collection<PhpRefMethod> getSuperMethods() {
    // When the set exists, the stored set itself is returned and not a copy.
    return ObjectUtils.notNull(mySuperMethods, Collections.emptySet());
  }

  public @NotNull synchronized Collection<PhpRefMethod> getDerivedMethods() {
    return ObjectUtils.notNull(myDerivedMethods, Collections.emptySet());
  }

  @Override
  public boolean isConstructor() {
    return checkFlag(CONSTRUCTOR_MASK);
  }

  @Override
  protected boolean isClassInitializer() {
    return isConstructor();
  }

  public void setHasBody() {
    setFlag(true, HAS_BODY_MASK);
  }

  public void setEmptyBody() {
    setFlag(true, EMPTY_BODY_MASK);
  }

  public boolean hasBody() {
    return checkFlag(HAS_BODY_MASK);
  }

  public boolean isBodyEmpty() {
    return checkFlag(EMPTY_BODY_MASK);
  }

  public void setClosure() {
    setFlag(true, CLOSURE_MASK);
  }

  public boolean isClosure() {
    return checkFlag(CLOSURE_MASK);
  }

  @Override
  public boolean isTest() {
    // A method counts as a test only if its owner class exists and is a test.
    PhpRefClass ownerClass = getOwnerClass();
    return ownerClass != null && ownerClass.isTest();
  }

  public boolean isWithStaticConstructor() {
    return checkFlag(WITH_STATIC_CONSTRUCTOR);
  }

  public void setWithStaticConstructor() {
    setFlag(true, WITH_STATIC_CONSTRUCTOR);
  }

  public synchronized PhpRefParameter @NotNull [] getParameters() {
    return myParameters;
  }

  @Override
  @Nullable
  public Method getPhpElement() {
    return getPhpElement(Method.class);
  }

  @Override
  public @NotNull Collection<? extends PhpRefClassMember> getDerivedMembers() {
    return getDerivedMethods();
  }

  @Override
  public @NotNull Collection<? extends PhpRefClassMember> getSuperMembers() {
    return getSuperMethods();
  }

  @Override
  public void buildReferences() {
    super.buildReferences();
    // Constructors add an out reference to their owner class even when the PSI is not a
    // MethodImpl.
    if (isConstructor()) addOutReference(getOwnerClass());

    final Method method = getPhpElement();
    if (method instanceof MethodImpl) {

      PhpRefUtil.attachTypeToDeclaration(method.getDocType(), method, this);
      PhpRefUtil.buildFunctorReferences(this, method);
      Arrays.stream(getParameters()).forEach(RefElement::buildReferences);
      // Each body element is cast to PhpPsiElement.
      buildReferencesInside(element -> buildInnerReference((PhpPsiElement) element));
      // PHPUnit doc tags are scanned last, after the body.
      PhpRefUtil.traversePhpUnitDocTagsForReferences(this, method);
    }
  }

  @Override
  public void referenceRemoved() {
    super.referenceRemoved();
    // The super methods are copied to an array first, because removeSuper removes entries from
    // that same set.
    PhpRefUtil.runOnCollection((PhpRefMethod refSuperMethod) -> removeSuper(refSuperMethod), getSuperMethods().toArray(PhpRefMethod.EMPTY_ARRAY));
  }

  /**
   * This removes the link from both sides: this method leaves the super's derived set, and the
   * super leaves this method's super set.
   */
  private synchronized void removeSuper(@NotNull PhpRefMethod superMethod) {
    //remove this from the super method's derived methods
    removeRefMemberFrom(this, superMethod.getDerivedMethods());
    //remove the super method from own super methods
    removeRefMemberFrom(superMethod, getSuperMethods());
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    // The PHP visitor runs inside a read action, so it can touch PSI.
    if (visitor instanceof PhpRefVisitor) {
      //catch access to psi
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefMethod(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public static RefEntity methodFromExternalName(@NotNull RefManagerImpl manager, @NotNull String externalName) {
    // The external name must split on a space into exactly two parts; for example, "\Foo bar"
    // yields class "\Foo" and method "bar". Any other count returns null.
    List<String> classAndMethod = StringUtil.split(externalName, " ");
    if (classAndMethod.size() == 2) {
      PhpClass classElement = classFromClassMemberExternalName(manager, classAndMethod);
      // An unresolved class gives null; otherwise the method is found by findOwnMethodByName on
      // that class and mapped to its node.
      return classElement != null ? PhpRefUtil.getReferenceEx(classElement.findOwnMethodByName(classAndMethod.get(1)), manager) : null;
    }
    return null;
  }
}
