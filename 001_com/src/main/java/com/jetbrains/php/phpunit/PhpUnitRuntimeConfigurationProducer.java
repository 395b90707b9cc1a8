package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What PHPUnit run configurations are made with: the ParaTest runner Composer installed for the code at a place, and the
 * data sets of data providers as PHPUnit names them (a string key by its value, any other entry as #index).
 */
public final class PhpUnitRuntimeConfigurationProducer {
  private static final String PARATEST_BINARY = "bin/paratest";

  private PhpUnitRuntimeConfigurationProducer() {
  }

  /**
   * The ParaTest executable in the vendor folder of the Composer project the location belongs to (the main one when
   * there is no location), or null when Composer did not install ParaTest there.
   */
  public static @Nullable String findParaTestExePath(@NotNull Project project, @Nullable VirtualFile locationContext) {
    final VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, locationContext).getVendorDir();
    final VirtualFile paraTest = vendorDir != null ? vendorDir.findFileByRelativePath(PARATEST_BINARY) : null;
    return paraTest != null && !paraTest.isDirectory() ? paraTest.getPath() : null;
  }

  /**
   * The data set a yield of a data provider gives, at the provider method: a string key by its value, an int key or a
   * yield without key as #index (generator keys count up from the largest int key before). Null outside a method.
   */
  public static @Nullable PhpMethodLocation extractDataSetInfoFromYield(@NotNull PhpYield yield) {
    Method method = PsiTreeUtil.getParentOfType(yield, Method.class);
    if (method == null || method.getContainingClass() == null) return null;
    long next = 0;
    for (PhpYield each : PsiTreeUtil.findChildrenOfType(method, PhpYield.class)) {
      PsiElement key = yieldKey(each);
      String name;
      if (key instanceof StringLiteralExpression literal && !isInteger(literal.getContents())) {
        name = literal.getContents();
      }
      else {
        long index = key != null && isInteger(keyText(key)) ? Long.parseLong(keyText(key)) : next;
        next = Math.max(next, index + 1);
        name = "#" + index;
      }
      if (each == yield) return new PhpMethodLocation(method.getProject(), method, method.getContainingClass(), name);
    }
    return null;
  }

  private static @Nullable PsiElement yieldKey(@NotNull PhpYield yield) {
    PsiElement[] children = yield.getChildren();
    return children.length >= 2 ? children[0] : null;
  }

  /**
   * The data set an entry of a provider's returned array is: a string key by its value, an int key as #key, an entry
   * without key as #index (counting up from the largest int key before it). Null when the entry is not in the array.
   */
  public static @Nullable String extractDataSetName(@Nullable PsiElement key, @NotNull ArrayCreationExpression array,
                                                    @NotNull PhpPsiElement child) {
    if (key instanceof StringLiteralExpression literal && !isInteger(literal.getContents())) return literal.getContents();
    if (key != null && isInteger(keyText(key))) return "#" + Long.parseLong(keyText(key));
    long next = 0;
    for (PhpPsiElement element : ArrayCreationExpressionImpl.children(array)) {
      PsiElement elementKey = element instanceof ArrayHashElement hash ? hash.getKey() : null;
      if (elementKey != null && isInteger(keyText(elementKey))) {
        next = Math.max(next, Long.parseLong(keyText(elementKey)) + 1);
      }
      else if (elementKey == null) {
        if (element == child) return "#" + next;
        next++;
      }
    }
    return null;
  }

  /** Whether the array, assigned to a variable, is still that variable's value where the function returns it. */
  public static boolean isReturnedValue(@NotNull ArrayCreationExpression array) {
    if (!(array.getParent() instanceof AssignmentExpression assignment) || !(assignment.getVariable() instanceof Variable variable)) {
      return false;
    }
    Function function = PsiTreeUtil.getParentOfType(assignment, Function.class);
    if (function == null) return false;
    for (AssignmentExpression other : PsiTreeUtil.findChildrenOfType(function, AssignmentExpression.class)) {
      if (other != assignment && other.getTextOffset() > assignment.getTextOffset() && other.getVariable() instanceof Variable otherVariable &&
          variable.getName() != null && variable.getName().equals(otherVariable.getName())) {
        return false;
      }
    }
    return true;
  }

  private static String keyText(@NotNull PsiElement key) {
    return key instanceof StringLiteralExpression literal ? literal.getContents() : key.getText();
  }

  private static boolean isInteger(@Nullable String text) {
    return text != null && text.matches("-?\\d{1,18}");
  }
}
