/*
 * Offers, while a method parameter is renamed, to rename the parameter at the same position in
 * related methods of the class hierarchy. The factory accepts only non-promoted parameters whose
 * nearest enclosing function is a method, and keeps its on/off state in the shared
 * PhpRefactoringSettings flag. ParametersRenamer walks super methods, the methods overriding each
 * of them, and the methods overriding the starting method. It takes the parameter at the same
 * index from each method it reaches and suggests new names for those parameters.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ParametersRenamerFactory implements AutomaticRenamerFactory {
  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    // Anything that is not a Parameter is rejected, and so are promoted constructor parameters.
    if (!(element instanceof Parameter) || ((Parameter)element).isPromotedField()) {
      return false;
    }

    Function containingFunction = PhpPsiUtil.getParentOfClass(element, Function.class);
    // Only the nearest enclosing function counts, so a parameter of a closure written inside a
    // method is rejected because that closure is not a Method.
    return containingFunction instanceof Method;
  }

  @Override
  public String getOptionName() {
    return RefactoringBundle.message("rename.parameters.hierarchy");
  }

  @Override
  public boolean isEnabled() {
    // isEnabled and setEnabled read and write the same settings flag, so a choice made in the
    // dialog carries over to later renames.
    return PhpRefactoringSettings.getInstance().RENAME_PARAMETERS;
  }

  @Override
  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_PARAMETERS = enabled;
  }

  @Override
  public @NotNull AutomaticRenamer createRenamer(PsiElement theElement, String newName, Collection<UsageInfo> usages) {
    // The cast relies on isApplicable having accepted only Parameter elements.
    return new ParametersRenamer((Parameter)theElement, newName);
  }

  public static class ParametersRenamer extends AutomaticRenamer {

    @SuppressWarnings("AssertWithSideEffects")
    public ParametersRenamer(@NotNull Parameter varToRename, @NotNull String newVariableName) {
      final String oldName = varToRename.getName();
      final Project project = varToRename.getProject();
      final Method containingMethod = PhpPsiUtil.getParentOfClass(varToRename, Method.class);
      assert containingMethod != null;
      // Related parameters are matched by position, not by name: if the renamed parameter is the
      // second of its method, the second parameter of every related method is collected, whatever
      // its name. If the parameter is not found, the renamer stays empty.
      int paramIndex = Arrays.asList(containingMethod.getParameters()).indexOf(varToRename);
      if (paramIndex == -1) return;

      final List<Parameter> params = new ArrayList<>();
      final List<Method> methods = new ArrayList<>();
      final PhpClassHierarchyUtils.HierarchyMethodProcessor methodProcessor = new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
        @Override
        public boolean process(@NotNull Method method, @NotNull PhpClass aClass, @NotNull PhpClass superClass) {
          methods.add(method);
          // getParameter at an index past the end gives null, which is skipped, but the method is
          // still recorded. For example, index 2 in a method with two parameters adds nothing.
          ContainerUtil.addIfNotNull(params, method.getParameter(paramIndex));
          return true;
        }
      };

      PhpClassHierarchyUtils.processSuperMethods(containingMethod, methodProcessor);

      // The loop runs over a copy because the shared processor keeps appending to methods while
      // overriding methods are walked.
      for (Method currMethod : new ArrayList<>(methods)) {
        PhpClassHierarchyUtils.processOverridingMethods(currMethod, methodProcessor);
      }

      // This walk reaches overriders of the starting method, which the super-method walks above do
      // not start from.
      PhpClassHierarchyUtils.processOverridingMethods(containingMethod, methodProcessor);//process overriding methods as well

      myElements.addAll(params);
      // Names are suggested for all collected parameters from the same old-to-new change.
      suggestAllNames(oldName, newVariableName);
    }

    @Override
    public String getDialogTitle() {
      return PhpBundle.message("rename.parameters.dialog.title");
    }

    @Override
    public String getDialogDescription() {
      return PhpBundle.message("rename.parameter.dialog.description");
    }

    @Override
    public String entityName() {
      return PhpBundle.message("column.name.parameter");
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }
  }
}
