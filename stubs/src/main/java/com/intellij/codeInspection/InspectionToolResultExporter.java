// Stand-in for the platform's InspectionToolResultExporter: the problems a tool found on the reference-graph nodes,
// and their export to XML.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.psi.PsiElement;
import org.jdom.Element;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface InspectionToolResultExporter {
  InspectionToolWrapper<?, ?> getToolWrapper();

  GlobalInspectionContextImpl getContext();

  /** The problems found, by node. */
  Map<RefEntity, CommonProblemDescriptor[]> getProblemElements();

  void exportResults(Consumer<? super Element> resultConsumer, RefEntity refEntity,
                     Predicate<? super CommonProblemDescriptor> excludedDescriptions);

  HighlightSeverity getSeverity(RefElement refElement);

  /** The severity the profile gives the tool's problems on the node (or on the given element). */
  static HighlightSeverity getSeverity(RefEntity entity, PsiElement psiElement, InspectionToolResultExporter exporter) {
    if (entity instanceof RefElement refElement && psiElement == null) {
      HighlightSeverity severity = exporter.getSeverity(refElement);
      if (severity != null) return severity;
    }
    PsiElement element = psiElement != null ? psiElement : entity instanceof RefElement refElement ? refElement.getPsiElement() : null;
    HighlightDisplayKey key = HighlightDisplayKey.find(exporter.getToolWrapper().getShortName());
    return exporter.getContext().getCurrentProfile().getErrorLevel(key, element).getSeverity();
  }
}
