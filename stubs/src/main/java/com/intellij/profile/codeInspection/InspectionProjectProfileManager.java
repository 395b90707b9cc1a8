// Stand-in for the platform's InspectionProjectProfileManager: the project's inspection profile, made of the
// global and local inspections the loaded plug-ins declare.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.ex.GlobalInspectionToolWrapper;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class InspectionProjectProfileManager {
  private static final Map<Project, InspectionProjectProfileManager> INSTANCES = new WeakHashMap<>();

  private InspectionProfileImpl myProfile;

  private InspectionProjectProfileManager() {
  }

  public static synchronized InspectionProjectProfileManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new InspectionProjectProfileManager());
  }

  public synchronized InspectionProfileImpl getCurrentProfile() {
    if (myProfile == null) myProfile = createDeclaredProfile();
    return myProfile;
  }

  /** The profile of the name: the current one, the only profile here. */
  public InspectionProfileImpl getProfile(String name) {
    return getCurrentProfile();
  }

  /** A profile of the global and local inspections the loaded plug-ins declare, each on as declared. */
  static InspectionProfileImpl createDeclaredProfile() {
    List<InspectionToolWrapper<?, ?>> tools = new ArrayList<>();
    // the host's own extension points: each declaration is an inspection bean of its attributes
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.globalInspection")) {
      tools.add(new GlobalInspectionToolWrapper(InspectionEP.declared(declaration)));
    }
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.localInspection")) {
      tools.add(new LocalInspectionToolWrapper(InspectionEP.declared(declaration)));
    }
    return new InspectionProfileImpl(tools);
  }
}
