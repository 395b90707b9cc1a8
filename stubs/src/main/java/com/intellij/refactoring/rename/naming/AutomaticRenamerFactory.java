// Stand-in for the platform's AutomaticRenamerFactory (com.intellij.automaticRenamerFactory): for an element being
// renamed, a renamer of the elements whose names follow its name (inheritors, files, parameters …), where enabled.
package com.intellij.refactoring.rename.naming;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

import java.util.Collection;

public interface AutomaticRenamerFactory {
  ExtensionPointName<AutomaticRenamerFactory> EP_NAME = ExtensionPointName.create("com.intellij.automaticRenamerFactory");

  boolean isApplicable(PsiElement element);

  /** The option's text in the rename dialog; null: no option, always on. */
  String getOptionName();

  boolean isEnabled();

  void setEnabled(boolean enabled);

  AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages);
}
