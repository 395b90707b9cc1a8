package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the PHP call hierarchy: the function, method or file that holds the calls it stands for (for the base, the
 * function itself), shown as {@code Class.method()}, {@code function()} or the file's name, with the number of calls
 * when there are several. Navigating goes to the first call, or to the element itself.
 */
public class PhpCallHierarchyNodeDescriptor extends HierarchyNodeDescriptor implements Navigatable {
  private final boolean myNavigateToReference;
  private final List<PsiReference> myReferences = new ArrayList<>();
  private int myUsageCount = 1;

  public PhpCallHierarchyNodeDescriptor(@NotNull Project project, @Nullable NodeDescriptor<?> parentDescriptor, @NotNull PsiElement element,
                                        boolean isBase, boolean navigateToReference) {
    super(project, parentDescriptor, element, isBase);
    myNavigateToReference = navigateToReference;
  }

  /** The function or method that holds the element (itself, if it is one), else its PHP file; null outside PHP code. */
  public static @Nullable PhpPsiElement getEnclosingElement(@Nullable PsiElement element) {
    Function function = PsiTreeUtil.getParentOfType(element, Function.class, false);
    if (function != null) return function;
    PsiFile file = element == null ? null : element.getContainingFile();
    return file instanceof PhpPsiElement phpFile ? phpFile : null;
  }

  public @Nullable PhpPsiElement getEnclosingElement() {
    return getEnclosingElement(getPsiElement());
  }

  /** The element the node was made for: the function of the base, a call of the others. */
  public PsiElement getTargetElement() {
    return getPsiElement();
  }

  public void incrementUsageCount() {
    myUsageCount++;
  }

  public void addReference(@NotNull PsiReference reference) {
    myReferences.add(reference);
  }

  @Override
  public boolean update() {
    String oldName = myName;
    PhpPsiElement enclosing = getEnclosingElement();
    String name;
    if (enclosing instanceof Method method) {
      PhpClass phpClass = method.getContainingClass();
      name = (phpClass != null ? phpClass.getName() + "." : "") + method.getName() + "()";
    }
    else if (enclosing instanceof Function function) {
      name = function.getName() + "()";
    }
    else {
      name = enclosing instanceof PsiFile file ? file.getName() : String.valueOf(enclosing);
    }
    myName = myUsageCount > 1 ? name + " (" + myUsageCount + " usages)" : name;
    return !myName.equals(oldName);
  }

  @Override
  public void navigate(boolean requestFocus) {
    PsiElement target = myNavigateToReference && !myReferences.isEmpty() ? myReferences.get(0).getElement() : getPsiElement();
    if (target instanceof Navigatable navigatable) navigatable.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return getPsiElement() instanceof Navigatable;
  }
}
