/*
 * Resolves a Smarty config-variable reference by its whole text against the config variables that
 * the containing Smarty template exposes through visitAllConfigVariables. multiResolve collects
 * every variable whose name equals that text. resolve, isReferenceTo and the completion variants
 * are built on it, while renaming and rebinding are refused. The element is its own reference and
 * covers its full text.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.SmartyFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A config variable used as #name#: it resolves to the variables of that name in the config files the template
 * loads ({config_load file="..."}).
 */
public class SmartyConfigReference extends SmartyCompositeElement implements PsiPolyVariantReference {
  public SmartyConfigReference(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    PsiFile file = getContainingFile();
    // Outside a SmartyFile there are no config variables to visit, so nothing resolves.
    if (!(file instanceof SmartyFile)) return ResolveResult.EMPTY_ARRAY;
    String name = getText();
    List<ResolveResult> result = new ArrayList<>();
    ((SmartyFile)file).visitAllConfigVariables(variable -> {
      // Names are compared exactly and case-sensitively, so several loaded files may each add a
      // result for the same name. Returning true keeps the visit going after a match.
      if (name.equals(((SmartyConfigVariable)variable).getName())) result.add(new PsiElementResolveResult(variable));
      return true;
    });
    return result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Only an unambiguous match resolves: zero candidates, or two (e.g. the name defined in two
    // loaded files), give null.
    return results.length == 1 ? results[0].getElement() : null;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // The range spans the whole text, from 0 to its length, which is also the text multiResolve
    // matches as the name.
    return new TextRange(0, getTextLength());
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Renaming is refused, and SmartyConfigVariable.setName refuses it too.
    throw new IncorrectOperationException();
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // This goes through resolve, so an ambiguous reference points to none of its candidates.
    // Config variables are equal when they share config file and offset.
    return element instanceof SmartyConfigVariable && element.equals(resolve());
  }

  @Override
  public Object @NotNull [] getVariants() {
    List<Object> result = new ArrayList<>();
    PsiFile file = getContainingFile();
    // One name is offered per visited variable, so a name met twice appears twice.
    if (file instanceof SmartyFile) {
      ((SmartyFile)file).visitAllConfigVariables(variable -> result.add(((SmartyConfigVariable)variable).getName()));
    }
    return result.toArray();
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public PsiReference getReference() {
    // The element serves as its own reference.
    return this;
  }
}
