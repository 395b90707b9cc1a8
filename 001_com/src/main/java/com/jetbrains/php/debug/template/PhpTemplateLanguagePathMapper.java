package com.jetbrains.php.debug.template;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A template language whose templates PHP runs as compiled scripts (the extension point's
 * implementations): breakpoints go into its template files, and its template folders take part in
 * path mappings.
 */
public abstract class PhpTemplateLanguagePathMapper {
  public static final ExtensionPointName<PhpTemplateLanguagePathMapper> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.templateLanguagePathMapper");

  public abstract boolean isTemplate(@NotNull VirtualFile file);

  @NotNull
  public abstract Collection<VirtualFile> getTemplateFolders(@NotNull Project project);

  public static boolean isTemplateFile(@NotNull VirtualFile file) {
    // A file is a template as soon as any registered language claims it, so extension order does
    // not change the answer.
    for (PhpTemplateLanguagePathMapper mapper : EP_NAME.getExtensionList()) {
      if (mapper.isTemplate(file)) return true;
    }
    return false;
  }

  /**
   * The template folders of every template language in the project.
   */
  @NotNull
  public static List<VirtualFile> getTemplatesMappingPaths(@NotNull Project project) {
    List<VirtualFile> folders = new ArrayList<>();
    for (PhpTemplateLanguagePathMapper mapper : EP_NAME.getExtensionList()) {
      // Folders are appended in extension order without merging, so a folder returned by two
      // languages appears twice.
      folders.addAll(mapper.getTemplateFolders(project));
    }
    return folders;
  }
}
