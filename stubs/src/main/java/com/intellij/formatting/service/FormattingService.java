// Stand-in for the platform's FormattingService: a formatter the host may use for a file (the host's own formatting
// engine, which would pick and run these, is not rebuilt: see CodeStyleManager).
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;

import java.util.Set;

public interface FormattingService {
  enum Feature {
    FORMAT_FRAGMENTS, AD_HOC_FORMATTING, OPTIMIZE_IMPORTS
  }

  boolean canFormat(PsiFile file);

  Set<Feature> getFeatures();

  /** The service this one runs after, if any. */
  default Class<? extends FormattingService> runAfter() {
    return null;
  }
}
