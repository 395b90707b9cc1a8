/*
 * Supplies the PHP-specific parts of the base caller-chooser dialog, which are the tree node type
 * for functions and the set of methods that share a hierarchy with the chosen method. The
 * constructor passes the base class a file name ending in the PHP file type's default extension,
 * along with the callback that receives the chosen set of callers.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.HashSet;
import java.util.Set;

public class PhpCallerChooser extends CallerChooserBase<Function> {

  public PhpCallerChooser(Function method, Project project, @NlsContexts.DialogTitle String title, Tree previousTree,
                          final Consumer<? super Set<Function>> callback) {
    super(method, project, title, previousTree, "dummy." + PhpFileType.INSTANCE.getDefaultExtension(), callback);
  }

  @Override
  protected PhpMethodNode createTreeNodeFor(Function method, HashSet<Function> called, Runnable cancelCallback) {
    return new PhpMethodNode(method, called, myProject, cancelCallback);
  }

  @Override
  protected Function[] findDeepestSuperMethods(Function function) {
    Set<Function> functions = new HashSet<>();
    if (function instanceof Method) {
      Method  method = (Method)  function;
      final boolean isConstructor = method.getMethodType(false) == Method.MethodType.CONSTRUCTOR;
      Function  deepestSuperMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, isConstructor);
      if (deepestSuperMethod != null) {
        functions.addAll(PhpChangeSignatureUsageSearcher.getOverridingMembers(deepestSuperMethod, isConstructor));
      }
    }
    return functions.toArray(new Function[0]);

  }
}
