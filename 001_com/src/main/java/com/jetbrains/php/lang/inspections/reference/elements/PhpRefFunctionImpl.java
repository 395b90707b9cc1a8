/*
 * Models a PHP function in the reference graph, named by the function's FQN. Body, empty-body,
 * closure and implicit-use states are single bits in the inherited flag word. initialize builds
 * the parameter nodes from the Function PSI. buildReferences then relies on those parameters: it
 * attaches the doc type, functor and outer references, builds each parameter's references and
 * walks the body. functionFromExternalName maps an FQN back to a node through the PHP index.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefFunctionImpl extends PhpRefElementImpl implements PhpRefFunction {

  /**
   * The four masks are bits 16 to 19 (0x10000, 0x20000, 0x40000, 0x80000), so each one sets and
   * tests an independent flag.
   */
  private static final int HAS_BODY_MASK = 0x10000;
  private static final int EMPTY_BODY_MASK = 0x20000;
  private static final int CLOSURE_MASK = 0x40000;
  private static final int IMPLICITLY_USED_FROM_CORE = 0x80000;
  /**
   * This is never null. It stays empty until initialize finds the Function PSI.
   */
  private PhpRefParameter @NotNull [] myParameters = PhpRefParameter.EMPTY_ARRAY;

  public PhpRefFunctionImpl(Function function, RefManager manager) {
    super(function.getFQN(), function, manager);
  }

  public void setHasBody() {
    setFlag(true, HAS_BODY_MASK);
  }

  public void setEmptyBody() {
    setFlag(true, EMPTY_BODY_MASK);
  }

  public boolean getImplicitlyUsed() {
    return checkFlag(IMPLICITLY_USED_FROM_CORE);
  }

  /**
   * Only a positive hash sets the flag, so setImplicitlyUsed(0) or a negative value does nothing,
   * and no code here ever clears the flag.
   */
  public void setImplicitlyUsed(int hash) {
    if (hash > 0) setFlag(true, IMPLICITLY_USED_FROM_CORE);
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

  /**
   * This is synchronized on the same lock as initialize, so a reader sees the array stored there.
   */
  public synchronized PhpRefParameter @NotNull [] getParameters() {
    return myParameters;
  }

  private synchronized void setParameters(PhpRefParameter @NotNull [] parameters) {
    myParameters = parameters;
  }

  @Override
  protected synchronized void initialize() {
    Function function = getPhpElement();
    // If the PSI no longer resolves, the parameters keep their previous value, which starts out
    // empty.
    if (function != null) {
      PhpRefParameter[] paramRefs = PhpRefUtil.initializeParameterList(this, function);
      setParameters(paramRefs);
    }
  }

  @Override
  @Nullable
  public Function getPhpElement() {
    return super.getPhpElement(Function.class);
  }

  @Override
  public void buildReferences() {
    super.buildReferences();

    Function function = getPhpElement();
    // Only FunctionImpl gets the extra references; any other Function gets only what
    // super.buildReferences adds.
    if (function instanceof FunctionImpl) {
      PhpRefUtil.attachTypeToDeclaration(function.getDocType(), function, this);
      PhpRefUtil.buildFunctorReferences(this, function);
      PhpRefUtil.attachRefToOuter(getRefManager(), function, this);
      // This depends on initialize having run first, because otherwise the array is empty and no
      // parameter references are built.
      Arrays.stream(getParameters()).forEach(RefElement::buildReferences);
      // Each element delivered here is cast to PhpPsiElement.
      buildReferencesInside(element -> buildInnerReference((PhpPsiElement) element));
    }
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefFunction(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @NotNull String getQualifiedName() {
    // Every closure reports the same name, "λ", in place of its FQN.
    return isClosure() ? "λ" : super.getQualifiedName();
  }

  @Nullable
  public static RefEntity functionFromExternalName(@NotNull RefManagerImpl manager, @NotNull String fqn) {
    // Only the first function the index returns for the FQN is used. If nothing is found,
    // getFirstItem yields null, and that null goes to getReferenceEx.
    return PhpRefUtil.getReferenceEx(
      ContainerUtil.getFirstItem(PhpIndex.getInstance(manager.getProject()).getFunctionsByFQN(fqn)),
      manager
    );
  }
}
