/*
 * Shows the options dialog for inlining a PHP function or method and, on confirmation, runs the
 * inline processor with the chosen scope and whether the declaration is removed. Wording switches
 * between "method" and "function" by the element's kind. While building the panel, it checks
 * whether the declaration may be removed. Removal is refused when a method has a super method,
 * serves as an interface implementation for a concrete subclass, or when the function has a
 * first-class callable usage in the project. In that case the inline-all choice is disabled.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.inline.InlineOptionsDialog;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PhpInlineFunctionDialog extends InlineOptionsDialog {
  private final Function myFunction;
  private final FunctionReference myReference;

  protected PhpInlineFunctionDialog(Project project, Editor editor,
                                    Function function, FunctionReference reference) {
    super(project, true, function);
    myFunction = function;
    myReference = reference;
    // A null reference means the dialog was opened on the declaration, not at a call site.
    myInvokedOnReference = reference != null;
    setTitle(PhpBundle.message("refactoring.inline.function.title", StringUtil.capitalize(getElementKindDescription(myFunction))));
    init();
  }

  @Override
  protected String getNameLabelText() {
    return PhpInlineFunctionPresenter.getElementDescription(myFunction, true);
  }

  @Override
  protected String getBorderTitle() {
    return RefactoringBundle.message("inline.method.border.title");
  }

  @Override
  protected String getInlineAllText() {
    return PhpBundle.message("refactoring.inline.function.all.invocations.and.remove.the.method", getElementKindDescription(myFunction));
  }

  @Override
  protected String getKeepTheDeclarationText() {
    if (myFunction.isWritable()) {
      return PhpBundle.message("refactoring.inline.function.all.invocations.keep.the.method", getElementKindDescription(myFunction));
    }
    return super.getKeepTheDeclarationText();
  }

  @Override
  protected String getInlineThisText() {
    return PhpBundle.message("refactoring.inline.function.this.invocation.only.and.keep.the.method", getElementKindDescription(myFunction));
  }

  @Override
  protected boolean isInlineThis() {
    return false;
  }

  @Override
  protected void doAction() {
    // The negated keep flag becomes the processor's remove-declaration argument, and the this-only
    // flag limits it to the single reference.
    invokeRefactoring(
      new PhpInlineFunctionProcessor(getProject(), myFunction, myReference, isInlineThisOnly(), !isKeepTheDeclaration()));
  }

  @Override
  protected String getHelpId() {
    return "refactoring.inlineMethod";
  }

  @Override
  @NotNull
  protected JComponent createCenterPanel() {
    JComponent panel = super.createCenterPanel();

    // When removal is not allowed, inline-all is disabled and the selection moves to keeping the
    // declaration, or to this-invocation-only if the keep button was not created.
    if (!isKeepDeclarationOptionAvailable(myFunction)) {
      myRbInlineAll.setEnabled(false);
      if (myKeepTheDeclaration != null) {
        myKeepTheDeclaration.setSelected(true);
      }
      else {
        myRbInlineThisOnly.setSelected(true);
      }
    }

    return panel;
  }

  public static boolean isKeepDeclarationOptionAvailable(Function function) {
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) {
      return !hasFirstClassCallableUsage(function);
    }
    return !hasSuperMethod(method) && !isUsedToImplementInterface(method) && !hasFirstClassCallableUsage(function);
  }

  /**
   * Returns true if some non-abstract subclass has no own implementation of the given method
   * and relies on it to implement a method declared in one of its interfaces.
   */
  private static boolean isUsedToImplementInterface(@NotNull Method method) {
    final PhpClass phpClass = method.getContainingClass();
    if (phpClass == null) return false;

    final String methodName = method.getName();
    final Ref<Boolean> res = new Ref<>(false);
    // processAllSubclasses stops once the callback returns false. The first concrete subclass that
    // inherits this method and has an interface declaring the name ends the search with true.
    PhpIndex.getInstance(method.getProject()).processAllSubclasses(phpClass.getFQN(), c -> {
      // Abstract subclasses need no implementation, so they never make the method necessary.
      if (c.isAbstract()) {
        return true;
      }
      final Collection<Method> subclassMethods = c.findMethodsByName(methodName);
      // 1. Check if there are explicit implementations of given method (in any subclass)
      if (ContainerUtil.exists(subclassMethods, m -> !m.isAbstract() && !m.equals(method))) {
        return true;
      }
      // 2. Check if any implemented interface declares a method with this name
      if (ContainerUtil.exists(c.getImplementedInterfaces(), i -> i.findMethodByName(methodName) != null)) {
        res.set(true);
        return false;
      }
      return true;
    });
    return res.get();
  }

  /**
   * Determines whether the given function has first-class callable usages in the project.
   *
   * @param function function to check
   */
  private static boolean hasFirstClassCallableUsage(@NotNull Function function) {
    GlobalSearchScope scope = GlobalSearchScope.projectScope(function.getProject());
    // Only references of type PhpCallableFunction count, so ordinary calls never block removal.
    // anyMatch can stop at the first match.
    return ReferencesSearch.search(new ReferencesSearch.SearchParameters(function, scope, false))
      .anyMatch(it -> it instanceof PhpCallableFunction);
  }

  private static boolean hasSuperMethod(Method method) {
    final Ref<Boolean> result = new Ref<>(false);
    // Any super method found sets the flag, and returning false ends the walk after the first one.
    PhpClassHierarchyUtils.processSuperMethods(method, (m, subClass, baseClass) -> {
      result.set(true);
      return false;
    });
    return result.get();
  }

  @NotNull
  private static String getElementKindDescription(Function function) {
    return (function instanceof Method) ? "method" : "function";
  }
}
