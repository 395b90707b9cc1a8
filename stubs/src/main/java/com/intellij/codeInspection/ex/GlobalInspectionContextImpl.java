// Stand-in for the platform's GlobalInspectionContextImpl: an inspection run started from the IDE, with the
// options of the results view.
package com.intellij.codeInspection.ex;

import com.intellij.analysis.AnalysisUIOptions;
import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.ui.DefaultInspectionToolPresentation;
import com.intellij.codeInspection.ui.InspectionResultsView;
import com.intellij.codeInspection.ui.InspectionToolPresentation;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalInspectionContextImpl extends GlobalInspectionContextBase {
  private final AnalysisUIOptions myUIOptions = new AnalysisUIOptions();
  private final Map<InspectionToolWrapper<?, ?>, InspectionToolPresentation> myPresentations = new ConcurrentHashMap<>();
  /**
   * The view exists from construction here, while the platform's context has none (null) until
   * results are shown.
   */
  private final InspectionResultsView myView = new InspectionResultsView();

  public GlobalInspectionContextImpl(Project project) {
    super(project);
  }

  public AnalysisUIOptions getUIOptions() {
    return myUIOptions;
  }

  public InspectionResultsView getView() {
    return myView;
  }

  /** The tool's presentation: the class its declaration names (made with the wrapper and this context), else the default. */
  public InspectionToolPresentation getPresentation(InspectionToolWrapper<?, ?> toolWrapper) {
    return myPresentations.computeIfAbsent(toolWrapper, wrapper -> {
      InspectionEP ep = wrapper.getExtension();
      if (ep == null || ep.presentation == null) return new DefaultInspectionToolPresentation(wrapper, this);
      try {
        ClassLoader loader = ep.getPluginDescriptor() != null ? ep.getPluginDescriptor().getPluginClassLoader() : getClass().getClassLoader();
        return (InspectionToolPresentation)Class.forName(ep.presentation, true, loader)
          .getConstructor(InspectionToolWrapper.class, GlobalInspectionContextImpl.class).newInstance(wrapper, this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create presentation " + ep.presentation, e);
      }
    });
  }
}
