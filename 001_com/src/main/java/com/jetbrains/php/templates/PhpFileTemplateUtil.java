package com.jetbrains.php.templates;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Makes PHP files from the file templates.
 */
public final class PhpFileTemplateUtil {
  private PhpFileTemplateUtil() {
  }

  /**
   * The extensions of PHP files, the default one first.
   */
  public static String @NotNull [] getRegisteredPhpFileExtensions() {
    String defaultExtension = PhpFileType.INSTANCE.getDefaultExtension();
    String[] registered = FileTypeManager.getInstance().getAssociatedExtensions(PhpFileType.INSTANCE);
    // If the default is among the registered extensions, ignoring case, the registered array is
    // returned as it is.
    if (Arrays.stream(registered).anyMatch(defaultExtension::equalsIgnoreCase)) return registered;
    // Otherwise the default is put in front. For example, registered {a, b} gives {default, a, b},
    // three entries.
    String[] extensions = new String[registered.length + 1];
    extensions[0] = defaultExtension;
    System.arraycopy(registered, 0, extensions, 1, registered.length);
    return extensions;
  }

  /**
   * Adds the attributes every PHP file template gets (the template manager's defaults) where the given ones have
   * none; the directory is where the file is made.
   */
  public static void fillDefaultProperties(@NotNull FileTemplateManager templateManager, @NotNull Properties properties,
                                           @Nullable PsiDirectory directory) {
    Properties defaults = templateManager.getDefaultProperties();
    for (String name : defaults.stringPropertyNames()) {
      // Attributes already given win, and only missing names are taken from the defaults.
      properties.putIfAbsent(name, defaults.getProperty(name));
    }
  }

  /**
   * A PHP file (not yet in any directory) with the text of the named template for the given attributes; the template
   * is the internal one of that name, else the user's file template. Null when there is no such template.
   */
  @Nullable
  public static PsiFile createPhpFileFromInternalTemplate(@NotNull Project project, @NotNull PsiDirectory directory,
                                                          @NotNull String templateName, @NotNull Properties properties,
                                                          @NotNull String fileName) throws IOException, PhpInvalidTemplateException {
    FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
    FileTemplate template = findTemplate(templateManager, templateName);
    // Without a template of that name the result is null, and the attributes are left untouched.
    if (template == null) return null;
    fillDefaultProperties(templateManager, properties, directory);
    String text = template.getText(properties);
    // Output that is blank, whitespace included, is refused instead of making an empty file.
    if (text.isBlank()) {
      throw new PhpInvalidTemplateException("The template " + templateName + " gives no text");
    }
    return PsiFileFactory.getInstance(project).createFileFromText(fileName, PhpFileType.INSTANCE, text);
  }

  /**
   * A PHP file (not yet in any directory) with the text of the named template of the given template manager for the
   * attributes, followed on a new line by the content. Null when there is no such template.
   */
  @Nullable
  public static PsiFile createPhpFileFromInternalTemplate(@NotNull Project project, @NotNull FileTemplateManager templateManager,
                                                          @NotNull PsiDirectory directory, @NotNull String templateName,
                                                          @NotNull Properties properties, @NotNull String fileName,
                                                          @NotNull String content) throws IOException {
    FileTemplate template = findTemplate(templateManager, templateName);
    if (template == null) return null;
    fillDefaultProperties(templateManager, properties, directory);
    String text = template.getText(properties);
    // A line break is added only when the template text is non-empty, does not end in one, and
    // there is content. For example, "<?php" and "echo 1;" become "<?php\necho 1;". Unlike the
    // other overload, empty template text is accepted.
    if (!text.isEmpty() && !text.endsWith("\n") && !content.isEmpty()) text += "\n";
    return PsiFileFactory.getInstance(project).createFileFromText(fileName, PhpFileType.INSTANCE, text + content);
  }

  /** The internal template of the name, else the user's file template of that name. */
  private static @Nullable FileTemplate findTemplate(@NotNull FileTemplateManager templateManager, @NotNull String templateName) {
    // An internal template wins over a user template of the same name. Among user templates, the
    // first match is taken.
    FileTemplate template = templateManager.findInternalTemplate(templateName);
    if (template != null) return template;
    return Arrays.stream(templateManager.getAllTemplates()).filter(t -> t.getName().equals(templateName)).findFirst().orElse(null);
  }
}
