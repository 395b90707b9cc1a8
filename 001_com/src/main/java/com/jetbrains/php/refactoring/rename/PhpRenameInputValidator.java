/*
 * Checks the name typed in a rename dialog for PHP elements, applied to elements matched by a
 * PhpNamedElement pattern. A PHP file must keep its extension and then pass a file-name check. Any
 * other element is treated as a PhpNamedElement and routed by its kind to the matching PhpNameUtil
 * rule. Kinds without a rule accept any non-empty name.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class PhpRenameInputValidator implements RenameInputValidator {
  @Override
  public ElementPattern<? extends PsiElement> getPattern() {
    return PlatformPatterns.psiElement(PhpNamedElement.class);
  }

  @Override
  public boolean isInputValid(String newName, PsiElement extra, ProcessingContext context) {
    // Files are handled first because every other element is cast to PhpNamedElement below.
    if (extra instanceof PhpFile) {
      final String oldFileName = ((PhpFile)extra).getName();
      // Renaming "a.php" to "b.inc" is rejected here since the extensions differ. "b.php" goes on
      // to the file-name check.
      if (!PhpNameUtil.getExtension(oldFileName).equals(PhpNameUtil.getExtension(newName))) {
        return false;
      }
      return PhpNameUtil.isValidFileName(newName);
    }
    return isValidName((PhpNamedElement)extra, newName);
  }

  @Contract("_, null -> false")
  private static boolean isValidName(@NotNull PhpNamedElement element, String name) {
    // Null or empty input is rejected before any kind-specific rule, which matches the contract
    // above.
    if (StringUtil.isEmpty(name)) return false;

    if (element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpNameUtil.isValidVariableName(name);
    }

    if (element instanceof PhpClass) {
      return PhpNameUtil.isValidClassName(name);
    }

    if (element instanceof Method) {
      return PhpNameUtil.isValidMethodName(name);
    }

    if (element instanceof Function) {
      return PhpNameUtil.isValidFunctionName(name);
    }

    if(element instanceof Field) {
      final Field field = (Field)element;
      // Class constants and properties are both Field, so isConstant decides which naming rule
      // applies.
      if (field.isConstant()) {
        return PhpNameUtil.isValidClassConstantName(name);
      } else {
        return PhpNameUtil.isValidFieldName(name);
      }
    }

    if (element instanceof Parameter) {
      return PhpNameUtil.isValidParameterName(name);
    }

    if (element instanceof Constant) {
      return PhpNameUtil.isValidConstantName(name);
    }

    if (element instanceof PhpNamespace) {
      // Namespace validity depends on the language level configured for the element's project.
      return PhpNameUtil.isValidNamespaceName(name, PhpLanguageLevel.current(element.getProject()));
    }

    if (element instanceof PhpGotoLabel) {
      return PhpNameUtil.isValidGotoLabelName(name);
    }

    if (element instanceof PhpEnumCase) {
      // An enum case must be a PHP identifier that is not a reserved keyword.
      return PhpLangUtil.isPhpIdentifier(name) && !PhpLangUtil.isPhpReservedKeyword(name);
    }

    // Unlisted kinds accept any non-empty name.
    return true;
  }
}
