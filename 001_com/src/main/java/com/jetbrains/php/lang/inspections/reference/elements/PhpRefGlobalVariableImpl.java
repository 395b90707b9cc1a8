/*
 * Models a PHP global variable in the reference graph. The node is named by the variable's short
 * name, but it reports a fully qualified external name, and variableFromExternalName resolves such
 * a name back to a node through the PHP index.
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
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefGlobalVariableImpl extends PhpRefElementImpl implements PhpRefGlobalVariable {

  public PhpRefGlobalVariableImpl(Variable variable, RefManager manager) {
    // The node's name is the plain variable name and not its FQN.
    super(variable.getName(), variable, manager);
  }

  @Override
  @Nullable
  public Variable getPhpElement() {
    return super.getPhpElement(Variable.class);
  }

  @Override
  public String getExternalName() {
    Variable var = getPhpElement();
    // While the PSI resolves, its FQN is returned; otherwise the stored name is passed through
    // PhpLangUtil.toFQN, so the result stays in FQN form either way.
    if (var != null) return var.getFQN();
    return PhpLangUtil.toFQN(super.getExternalName());
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefGlobalVariable(this));
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public static RefEntity variableFromExternalName(@NotNull RefManagerImpl manager, @NotNull String fqn) {
    // The name is looked up with getVariablesByName, and only the first match is turned into a
    // node.
    return PhpRefUtil.getReferenceEx(
      ContainerUtil.getFirstItem(PhpIndex.getInstance(manager.getProject()).getVariablesByName(fqn)),
      manager
    );
  }
}
