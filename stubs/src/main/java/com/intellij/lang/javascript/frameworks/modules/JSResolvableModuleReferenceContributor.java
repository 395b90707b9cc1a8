// Stand-in for the JavaScript plug-in's module reference contributor: registered under
// JavaScript.moduleReferenceContributor, it resolves the module names of import declarations and require calls
// where it applies, and offers the names it knows for completion.
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.List;

public abstract class JSResolvableModuleReferenceContributor {
  public static final ExtensionPointName<JSResolvableModuleReferenceContributor> EP_NAME =
    ExtensionPointName.create("JavaScript.moduleReferenceContributor");

  /** What the module name of the literal (the host) resolves to. */
  public abstract ResolveResult[] resolveElement(PsiElement host, String moduleName);

  public abstract boolean isApplicable(PsiElement host);

  public abstract int getDefaultWeight();

  public abstract List<LookupElementBuilder> getLookupElements(String unquotedEscapedText, PsiElement host);
}
