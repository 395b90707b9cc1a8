// Stand-in for the platform's FileTypeManager: the file types the loaded descriptors register under
// "com.intellij.fileType" (name, implementationClass, fieldName, extensions, fileNames), matched by file name.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lang.Language;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds a file's type only by an exact registered file name or, failing that, by its last
 * extension, ignoring case. This differs from the platform, which also uses the declarations'
 * patterns and case-insensitive file names. isFileIgnored checks a fixed list of names here, while
 * the platform's ignore list can be changed in its settings.
 */
public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager INSTANCE = new FileTypeManager();
  private List<?> myLoadedFrom;
  private final Map<String, FileType> myByExtension = new LinkedHashMap<>();
  private final Map<String, FileType> myByFileName = new LinkedHashMap<>();
  private final List<FileType> myTypes = new ArrayList<>();

  public static FileTypeManager getInstance() {
    return INSTANCE;
  }

  private synchronized void ensureLoaded() {
    List<?> plugins = PluginManagerCore.getLoadedPlugins();
    if (plugins == myLoadedFrom) return;
    myLoadedFrom = plugins;
    myByExtension.clear();
    myByFileName.clear();
    myTypes.clear();
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.fileType")) {
      FileType type = load(declaration);
      if (type == null) continue;
      if (!myTypes.contains(type)) myTypes.add(type);
      for (String extension : split(declaration.get("extensions"))) myByExtension.put(extension.toLowerCase(Locale.ROOT), type);
      for (String name : split(declaration.get("fileNames"))) myByFileName.put(name, type);
    }
  }

  private static String[] split(String list) {
    return list == null || list.isBlank() ? new String[0] : list.split(";");
  }

  private static FileType load(Declaration declaration) {
    try {
      Class<?> typeClass = PluginManagerCore.declaredClass(declaration);
      String fieldName = declaration.get("fieldName");
      return (FileType)typeClass.getField(fieldName != null ? fieldName : "INSTANCE").get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot load file type " + declaration.attributes(), e);
    }
  }

  /** The file name extensions the plug-ins register for the file type. */
  public synchronized String[] getAssociatedExtensions(FileType type) {
    ensureLoaded();
    return myByExtension.entrySet().stream().filter(entry -> entry.getValue().equals(type)).map(Map.Entry::getKey).toArray(String[]::new);
  }

  @Override
  public synchronized FileType getFileTypeByFileName(String fileName) {
    ensureLoaded();
    FileType byName = myByFileName.get(fileName);
    if (byName != null) return byName;
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? UnknownFileType.INSTANCE : getFileTypeByExtension(fileName.substring(dot + 1));
  }

  @Override
  public synchronized FileType getFileTypeByExtension(String extension) {
    ensureLoaded();
    FileType type = myByExtension.get(extension.toLowerCase(Locale.ROOT));
    return type != null ? type : UnknownFileType.INSTANCE;
  }

  @Override
  public synchronized FileType[] getRegisteredFileTypes() {
    ensureLoaded();
    return myTypes.toArray(FileType.EMPTY_ARRAY);
  }

  @Override
  public synchronized FileType findFileTypeByName(String fileTypeName) {
    ensureLoaded();
    for (FileType type : myTypes) {
      if (type.getName().equals(fileTypeName)) return type;
    }
    return null;
  }

  /** Whether the file's name is one the platform ignores by default (version-control folders, backups, caches). */
  public boolean isFileIgnored(com.intellij.openapi.vfs.VirtualFile file) {
    String name = file.getName();
    return IGNORED_NAMES.contains(name) || name.endsWith("~") || name.endsWith(".pyc") || name.endsWith(".pyo")
           || name.endsWith(".rbc") || name.endsWith(".yarb");
  }

  private static final java.util.Set<String> IGNORED_NAMES =
    java.util.Set.of(".DS_Store", ".git", ".hg", ".svn", "CVS", "__pycache__", "_svn", "vssver.scc", "vssver2.scc");

  public synchronized LanguageFileType findFileTypeByLanguage(Language language) {
    ensureLoaded();
    for (FileType type : myTypes) {
      if (type instanceof LanguageFileType && ((LanguageFileType)type).getLanguage() == language) return (LanguageFileType)type;
    }
    return null;
  }

}
