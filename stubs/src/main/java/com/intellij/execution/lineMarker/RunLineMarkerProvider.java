// Stand-in for the platform's RunLineMarkerProvider: the line marker provider of every language that shows the run markers
// the registered run line marker contributors give (the first contributor that has one for an element).
package com.intellij.execution.lineMarker;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;

public class RunLineMarkerProvider implements LineMarkerProvider {
  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(PsiElement element) {
    for (RunLineMarkerContributor contributor : RunLineMarkerContributor.EXTENSION.allForLanguage(element.getLanguage())) {
      RunLineMarkerContributor.Info info = contributor.getInfo(element);
      if (info != null) {
        return new LineMarkerInfo<>(element, element.getTextRange(), info.icon, info.tooltipProvider::apply, null,
                                    GutterIconRenderer.Alignment.CENTER);
      }
    }
    return null;
  }
}
