// Stand-in for the platform's FileTemplateManager: the file, code, internal and include templates that the plug-ins
// ship as class-path resources fileTemplates/[code|internal|includes/]NAME.EXT.ft, and the attributes every template
// gets.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

@Service(Service.Level.PROJECT)
public final class FileTemplateManager {
  private static final String ROOT = "fileTemplates/";
  private static final String SUFFIX = ".ft";

  private final Project myProject;
  private final Map<String, Map<String, FileTemplate>> myTemplates = new LinkedHashMap<>();

  public FileTemplateManager(Project project) {
    myProject = project;
  }

  public static FileTemplateManager getInstance(Project project) {
    return project.getService(FileTemplateManager.class);
  }

  /** The templates of new files. */
  public FileTemplate[] getAllTemplates() {
    // Only templates bundled as class-path resources are read, once per kind and then cached; the
    // platform also has templates that users add or change in its settings.
    return templates("").values().toArray(new FileTemplate[0]);
  }

  /** A template of code that actions generate; it must exist. */
  public FileTemplate getCodeTemplate(String name) {
    return existing(templates("code/"), name);
  }

  public FileTemplate findInternalTemplate(String name) {
    return find(templates("internal/"), name);
  }

  public FileTemplate getInternalTemplate(String name) {
    return existing(templates("internal/"), name);
  }

  /** A template included by others (e.g. a doc comment), or null. */
  public FileTemplate getPattern(String name) {
    return templates("includes/").get(name);
  }

  /** The attributes every template gets: who and when, and the project. */
  public Properties getDefaultProperties() {
    // Fewer attributes than the platform gives, which also include names of the month and day and
    // SECOND.
    Properties properties = new Properties();
    LocalDateTime now = LocalDateTime.now();
    properties.setProperty("USER", System.getProperty("user.name", ""));
    properties.setProperty("DATE", now.format(DateTimeFormatter.ISO_LOCAL_DATE));
    properties.setProperty("TIME", now.format(DateTimeFormatter.ofPattern("HH:mm")));
    properties.setProperty("YEAR", String.valueOf(now.getYear()));
    properties.setProperty("MONTH", String.format("%02d", now.getMonthValue()));
    properties.setProperty("DAY", String.format("%02d", now.getDayOfMonth()));
    properties.setProperty("HOUR", String.format("%02d", now.getHour()));
    properties.setProperty("MINUTE", String.format("%02d", now.getMinute()));
    properties.setProperty("PROJECT_NAME", myProject.getName());
    return properties;
  }

  /** The template of the name, or of the name with its extension (composer.json), or null. */
  private static FileTemplate find(Map<String, FileTemplate> templates, String name) {
    FileTemplate template = templates.get(name);
    if (template != null) return template;
    for (FileTemplate candidate : templates.values()) {
      if (name.equals(candidate.getName() + "." + candidate.getExtension())) return candidate;
    }
    return null;
  }

  private static FileTemplate existing(Map<String, FileTemplate> templates, String name) {
    FileTemplate template = find(templates, name);
    if (template == null) throw new IllegalStateException("No template " + name);
    return template;
  }

  private synchronized Map<String, FileTemplate> templates(String kind) {
    return myTemplates.computeIfAbsent(kind, FileTemplateManager::load);
  }

  /** Reads the templates of a kind from every class-path root that has them. */
  private static Map<String, FileTemplate> load(String kind) {
    Map<String, FileTemplate> templates = new LinkedHashMap<>();
    String directory = ROOT + kind;
    try {
      Enumeration<URL> roots = FileTemplateManager.class.getClassLoader().getResources(directory.isEmpty() ? ROOT : directory);
      while (roots.hasMoreElements()) {
        for (String file : list(roots.nextElement(), directory)) {
          if (!file.endsWith(SUFFIX)) continue;
          String fullName = file.substring(0, file.length() - SUFFIX.length());
          int dot = fullName.lastIndexOf('.');
          String name = dot > 0 ? fullName.substring(0, dot) : fullName;
          String extension = dot > 0 ? fullName.substring(dot + 1) : "";
          try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream(directory + file)) {
            if (in != null) templates.putIfAbsent(name, new FileTemplate(name, extension, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
          }
        }
      }
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot read the templates of " + directory, e);
    }
    return templates;
  }

  /** The names of the files right in a class-path directory (a folder or a directory of a jar). */
  private static List<String> list(URL root, String directory) throws IOException {
    List<String> names = new ArrayList<>();
    if ("file".equals(root.getProtocol())) {
      try (Stream<Path> files = Files.list(Paths.get(java.net.URI.create(root.toString())))) {
        files.filter(Files::isRegularFile).forEach(file -> names.add(file.getFileName().toString()));
      }
    }
    else {
      URLConnection connection = root.openConnection();
      if (connection instanceof JarURLConnection jar) {
        String prefix = directory.endsWith("/") ? directory : directory + "/";
        for (Enumeration<JarEntry> entries = jar.getJarFile().entries(); entries.hasMoreElements(); ) {
          String entry = entries.nextElement().getName();
          if (entry.startsWith(prefix) && entry.indexOf('/', prefix.length()) < 0 && entry.length() > prefix.length()) {
            names.add(entry.substring(prefix.length()));
          }
        }
      }
    }
    return names;
  }
}
