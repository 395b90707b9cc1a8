/*
 * Tells the IDE's find-usages machinery which PHP elements it can search and how to label them in
 * dialogs and result trees. The methods are independent and each tests the element against PHP PSI
 * types in a fixed order, so the first matching branch wins. For example, Method is tested before
 * Function in getType, so an element matching both is labelled a method. Unmatched kinds get empty
 * strings rather than null because the return values are declared @NotNull.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFindUsagesProvider implements FindUsagesProvider {

  @Override
  public @Nullable WordsScanner getWordsScanner() {
    // A new scanner is created on each call; it splits PHP text into the words the word index uses
    // to pick candidate files.
    return new PhpWordsScanner();
  }

  @Override
  public boolean canFindUsagesFor(@NotNull PsiElement psiElement) {
    // The cast runs only after one of the instanceof tests has passed, because && evaluates its
    // right side only then. An element of an eligible kind whose name is null or "" is still
    // rejected.
    return (psiElement instanceof PhpClass ||
            psiElement instanceof Function ||
            psiElement instanceof Field ||
            psiElement instanceof PhpEnumCase ||
            psiElement instanceof Parameter ||
            psiElement instanceof Constant ||
            psiElement instanceof PhpUse ||
            psiElement instanceof PhpDocVariable ||
            psiElement instanceof PhpNamespace ||
            psiElement instanceof Variable ||
            psiElement instanceof PhpTraitUseRule ||
            psiElement instanceof PhpGotoLabel ||
            psiElement instanceof PhpDocTemplateParameter) &&
           StringUtil.isNotEmpty(((PhpNamedElement) psiElement).getName());
  }

  @Override
  public @Nullable String getHelpId(@NotNull PsiElement element) {
    // Parameters share the variable help topic. Functions that are not methods, fields, constants
    // and every other kind fall through to the generic topic.
    if (element instanceof Variable || element instanceof PhpDocVariable || element instanceof Parameter) {
      return "reference.dialogs.findUsages.variable";
    }
    else if (element instanceof PhpClass) {
      return "reference.dialogs.findUsages.class";
    }
    else if (element instanceof Method) {
      return "reference.dialogs.findUsages.method";
    }
    else {
      return "reference.dialogs.findUsages.other";
    }
  }

  @Override
  public @NotNull String getType(@NotNull PsiElement element) {
    if (element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpBundle.message("variable");
    }
    else if (element instanceof Parameter) {
      return  PhpBundle.message("parameter");
    }
    else if (element instanceof PhpClass) {
      // One PhpClass type covers both classes and interfaces, so isInterface picks the label.
      return ((PhpClass) element).isInterface() ? PhpBundle.message("interface") : PhpBundle.message("class1");
    }
    else if (element instanceof Method) {
      return  PhpBundle.message("method");
    }
    else if (element instanceof Function) {
      return PhpBundle.message("function2");
    }
    else if (element instanceof Field) {
      // Class constants are also Field elements, so isConstant separates them from properties.
      return ((Field) element).isConstant() ? PhpBundle.message("class.constant") : PhpBundle.message("field1");
    }
    else if (element instanceof Constant) {
      return PhpBundle.message("constant");
    }
    else if (element instanceof PhpUse) {
      return PhpBundle.message("alias");
    }
    else if (element instanceof PhpNamespace) {
      return PhpBundle.message("namespace");
    }
    else if (element instanceof PhpGotoLabel) {
      return PhpBundle.message("label");
    }
    else if (element instanceof PhpEnumCase) {
      return PhpBundle.message("enum.case");
    }
    else if (element instanceof PhpDocTemplateParameter) {
      return PhpBundle.message("template.parameter");
    }
    else {
      // Unknown kinds yield an empty label instead of null to honour the @NotNull contract.
      return "";
    }
  }

  @Override
  public @NlsSafe @NotNull String getDescriptiveName(@NotNull PsiElement element) {
    // Branch order matters for elements matching several types: Parameter wins over the later
    // checks, and any class member is handled before Variable and Constant. notNullize turns a
    // null name into "".
    if (element instanceof Parameter parameter) {
      return StringUtil.notNullize(parameter.getName());
    }
    else if (element instanceof PhpClassMember classMember) {
      return StringUtil.notNullize(classMember.getName());
    }
    else if (element instanceof Variable variable) {
      return StringUtil.notNullize(variable.getName());
    }
    else if (element instanceof Constant constant) {
      return StringUtil.notNullize(constant.getName());
    }
    else if (element instanceof PhpClass phpClass) {
      // Classes show their fully qualified name converted by PhpLangUtil rather than the short
      // name, so same-named classes in different namespaces stay distinguishable.
      return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(phpClass.getFQN()));
    }
    else if (element instanceof Function function) {
      return StringUtil.notNullize(function.getName());
    }
    else if (element instanceof PhpNamespace namespace) {
      return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(namespace.getFQN()));
    }
    else if (element instanceof PhpGotoLabel gotoLabel) {
      return StringUtil.notNullize(gotoLabel.getName());
    }
    else if (element instanceof PhpDocTemplateParameter template) {
      // The template parameter name is returned as is, without notNullize.
      return template.getName();
    }
    else if (element instanceof PhpNamedElement namedElement) {
      // Any other named element falls back to its FQN.
      return namedElement.getFQN();
    }
    else if (element instanceof PhpFile file) {
      return file.getName();
    }
    else {
      return "";
    }
  }

  @Override
  public @NotNull String getNodeText(@NotNull PsiElement element, boolean useFullName) {
    // The short name is returned whether or not useFullName is set; non-named elements give "".
    return element instanceof PhpNamedElement ? ((PhpNamedElement) element).getName() : "";
  }
}
