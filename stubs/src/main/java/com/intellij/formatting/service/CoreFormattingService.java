// Stand-in for the platform's CoreFormattingService: the IDE's own formatter, as a formatting service other services
// may run after.
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;

import java.util.Set;

public class CoreFormattingService implements FormattingService {
  @Override
  public boolean canFormat(PsiFile file) {
    // True for any file in this stub; the platform's requires a formatting model builder for the
    // file.
    return true;
  }

  @Override
  public Set<Feature> getFeatures() {
    return Set.of(Feature.FORMAT_FRAGMENTS, Feature.AD_HOC_FORMATTING, Feature.OPTIMIZE_IMPORTS);
  }
}
