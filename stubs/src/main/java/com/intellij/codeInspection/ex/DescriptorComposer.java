// Stand-in for the platform's DescriptorComposer: the parts of the results text taken from the problems found.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.ui.InspectionToolPresentation;

import java.util.LinkedHashSet;
import java.util.Set;

public final class DescriptorComposer {
  private DescriptorComposer() {
  }

  /** The names of the fixes offered for the problems found on the node, or null when there are none. */
  public static String[] quickFixTexts(RefEntity where, InspectionToolPresentation toolPresentation) {
    CommonProblemDescriptor[] descriptors = toolPresentation.getProblemElements().get(where);
    if (descriptors == null) return null;
    Set<String> texts = new LinkedHashSet<>();
    for (CommonProblemDescriptor descriptor : descriptors) {
      QuickFix<?>[] fixes = descriptor.getFixes();
      if (fixes == null) continue;
      for (QuickFix<?> fix : fixes) texts.add(fix.getFamilyName());
    }
    return texts.isEmpty() ? null : texts.toArray(String[]::new);
  }
}
