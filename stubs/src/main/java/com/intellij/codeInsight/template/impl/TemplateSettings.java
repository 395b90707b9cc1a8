// Stand-in for the platform's TemplateSettings: the application's live templates, kept in groups by their group names.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Service
public final class TemplateSettings {
  /**
   * This stub starts empty and loads nothing. The platform's settings load the bundled and user
   * templates.
   */
  private final Map<String, TemplateGroup> myGroups = new LinkedHashMap<>();

  public static TemplateSettings getInstance() {
    return ApplicationManager.getApplication().getService(TemplateSettings.class);
  }

  public synchronized void addTemplate(TemplateImpl template) {
    myGroups.computeIfAbsent(template.getGroupName(), TemplateGroup::new).getElements().add(template);
  }

  public synchronized Collection<TemplateGroup> getTemplateGroups() {
    return List.copyOf(myGroups.values());
  }
}
