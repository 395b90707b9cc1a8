// Stand-in for the platform's InspectionProfileImpl: the inspections in force, each on or off at its level, as
// their declarations set them (the host keeps no edited profiles).
package com.intellij.codeInspection.ex;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.LinkedHashMap;
import java.util.Map;

public class InspectionProfileImpl implements InspectionProfile {
  private final Map<String, Tools> myTools = new LinkedHashMap<>();

  public InspectionProfileImpl(Iterable<? extends InspectionToolWrapper<?, ?>> tools) {
    for (InspectionToolWrapper<?, ?> tool : tools) {
      InspectionEP ep = tool.getExtension();
      boolean enabled = ep == null ? tool.getTool().isEnabledByDefault() : ep.enabledByDefault;
      myTools.put(tool.getShortName(), new Tools(tool, enabled));
      HighlightDisplayKey.register(tool.getShortName());
    }
  }

  /** The inspection of the profile with that short name, or null when there is none. */
  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, Project project) {
    Tools tools = myTools.get(shortName);
    return tools == null ? null : tools.getTool();
  }

  @Override
  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, PsiElement element) {
    Tools tools = myTools.get(shortName);
    return tools == null ? null : tools.getTool();
  }

  /** Turns the inspection of the short name on. */
  public void enableTool(String shortName, Project project) {
    setToolEnabled(shortName, true);
  }

  /** Changes the profile (here the changes apply at once; no separate model is committed). */
  public void modifyProfile(java.util.function.Consumer<? super InspectionProfileImpl> action) {
    action.accept(this);
  }

  /** Changes the settings of the inspection whose short name the key names (the inspection itself holds them here). */
  @SuppressWarnings("unchecked")
  public <T extends InspectionProfileEntry> void modifyToolSettings(com.intellij.openapi.util.Key<T> shortNameKey, PsiElement psiElement,
                                                                   com.intellij.util.Consumer<? super T> toolConsumer) {
    Tools tools = myTools.get(shortNameKey.toString());
    if (tools != null) toolConsumer.consume((T)tools.getTool().getTool());
  }

  public void setToolEnabled(String shortName, boolean enabled) {
    Tools tools = myTools.get(shortName);
    if (tools != null) tools.setEnabled(enabled);
  }

  /** The inspections that are on, in the order they were declared. */
  public java.util.List<InspectionToolWrapper<?, ?>> getEnabledTools() {
    java.util.List<InspectionToolWrapper<?, ?>> enabled = new java.util.ArrayList<>();
    for (Tools tools : myTools.values()) {
      if (tools.isEnabled()) enabled.add(tools.getTool());
    }
    return enabled;
  }

  public Tools getTools(String shortName, Project project) {
    return myTools.get(shortName);
  }

  /** The inspections of the profile, on or off, in the order they were declared. */
  public java.util.List<Tools> getAllTools() {
    return new java.util.ArrayList<>(myTools.values());
  }

  public boolean isToolEnabled(HighlightDisplayKey key) {
    return isToolEnabled(key, null);
  }

  /** The one inspection a run is limited to, or null when all run. */
  public String getSingleTool() {
    // Always null in this stub; the platform's profile gives the inspection's short name when the
    // profile was made for a single inspection.
    return null;
  }

  @Override
  public boolean isToolEnabled(HighlightDisplayKey key, PsiElement element) {
    Tools tools = key == null ? null : myTools.get(key.getID());
    return tools != null && tools.getEnabledTool(element) != null;
  }

  @Override
  public HighlightDisplayLevel getErrorLevel(HighlightDisplayKey key, PsiElement element) {
    Tools tools = key == null ? null : myTools.get(key.getID());
    InspectionEP ep = tools == null ? null : tools.getTool().getExtension();
    HighlightDisplayLevel level = ep == null || ep.level == null ? null : HighlightDisplayLevel.find(ep.level);
    return level != null ? level : HighlightDisplayLevel.WARNING;
  }

  /** The inspection itself when it is on for the element, else null. */
  public InspectionProfileEntry getUnwrappedTool(String shortName, PsiElement element) {
    Tools tools = myTools.get(shortName);
    InspectionToolWrapper<?, ?> wrapper = tools == null ? null : tools.getEnabledTool(element);
    return wrapper == null ? null : wrapper.getTool();
  }
}
