/*
 * Models a PHP constant as a node of the inspection reference graph, named by its fully qualified
 * name. getExternalName turns the node into an FQN, and constantFromExternalName resolves an FQN
 * back through the PHP index to the node that PhpRefUtil.getReferenceEx returns.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Constant;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpRefConstant
 */
public class PhpRefConstantImpl extends PhpRefElementImpl implements PhpRefConstant {
  public PhpRefConstantImpl(Constant constant, RefManager manager) {
    super(constant.getName(), constant, manager);
  }

  @Override
  @Nullable
  public Constant getPhpElement() {
    return super.getPhpElement(Constant.class);
  }

  @Override
  public String getExternalName() {
    final Constant constant = getPhpElement();
    // If the PSI is gone, the name stored at construction is passed through toFQN, so an FQN-style
    // name is still returned.
    return constant != null ? constant.getFQN() : PhpLangUtil.toFQN(super.getExternalName());
  }

  @Override
  public void accept(@NotNull final RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      // PHP visitors run inside a read action; any other visitor gets the inherited handling.
      ReadAction.run(() -> ((PhpRefVisitor) visitor).visitRefConstant(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public static RefEntity constantFromExternalName(@NotNull RefManagerImpl manager, @NotNull String fqn) {
    final Collection<Constant> constants = PhpIndex.getInstance(manager.getProject()).getConstantsByFQN(fqn);
    // When several constants share the FQN, only the first one the index returns is mapped; an
    // empty result passes null to getReferenceEx.
    return PhpRefUtil.getReferenceEx(ContainerUtil.getFirstItem(constants), manager);
  }
}
