// Stand-in for the platform's TemplateDataLanguageMappings: the project's choice, per file, of the language of the
// text around a template language's code; a file with no choice has none (its view provider picks a default).
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class TemplateDataLanguageMappings {
  private final Map<VirtualFile, Language> myMappings = new ConcurrentHashMap<>();

  public static TemplateDataLanguageMappings getInstance(Project project) {
    return project.getService(TemplateDataLanguageMappings.class);
  }

  public Language getMapping(VirtualFile file) {
    // Here no fallback to a folder's mapping, unlike the platform.
    return file == null ? null : myMappings.get(file);
  }

  public void setMapping(VirtualFile file, Language language) {
    if (language == null) myMappings.remove(file);
    else myMappings.put(file, language);
  }
}
