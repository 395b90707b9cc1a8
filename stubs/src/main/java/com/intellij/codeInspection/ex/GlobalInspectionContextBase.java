// Stand-in for the platform's GlobalInspectionContextBase: one inspection run over a scope with the project's
// profile; builds the run's reference graph and tells which files and nodes each tool checks.
package com.intellij.codeInspection.ex;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.StdJobDescriptors;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Map;

public class GlobalInspectionContextBase extends UserDataHolderBase implements GlobalInspectionContext {
  private final Project myProject;
  private final StdJobDescriptors myStdJobDescriptors = new StdJobDescriptors();
  private AnalysisScope myScope;
  private RefManagerImpl myRefManager;
  private Map<String, Tools> myTools = Map.of();

  public GlobalInspectionContextBase(Project project) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public StdJobDescriptors getStdJobDescriptors() {
    return myStdJobDescriptors;
  }

  @Override
  public <T> T getExtension(Key<T> key) {
    // Reads the user data stored under the key, while the platform's context returns the
    // extensions its registered factories made at creation.
    return getUserData(key);
  }

  public AnalysisScope getCurrentScope() {
    return myScope;
  }

  @Override
  public synchronized RefManager getRefManager() {
    if (myRefManager == null) myRefManager = new RefManagerImpl(myProject, myScope, this);
    return myRefManager;
  }

  public InspectionProfileImpl getCurrentProfile() {
    return InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
  }

  /** The tools of this run, by short name. */
  public Map<String, Tools> getTools() {
    return myTools;
  }

  /** Starts a run of the given tools over the scope: a new reference graph. */
  public synchronized void setCurrentScope(AnalysisScope scope, Map<String, Tools> tools) {
    myScope = scope;
    myTools = Map.copyOf(tools);
    myRefManager = null;
  }

  public boolean isToCheckFile(PsiFile file, InspectionProfileEntry tool) {
    return isToCheck(file, tool);
  }

  public boolean isToCheckMember(RefElement owner, InspectionProfileEntry tool) {
    PsiElement element = owner.getPsiElement();
    return element != null && isToCheck(element, tool);
  }

  private boolean isToCheck(PsiElement element, InspectionProfileEntry tool) {
    Tools tools = myTools.get(tool.getShortName());
    if (tools != null) return tools.getEnabledTool(element) != null;
    return getCurrentProfile().isToolEnabled(HighlightDisplayKey.find(tool.getShortName()), element);
  }
}
