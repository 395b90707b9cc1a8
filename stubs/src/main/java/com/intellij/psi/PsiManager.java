// Stand-in for the platform's PsiManager: the PSI files of a project's virtual files, built once per file
// (by the parser definition of the file type's language, in the view provider its registered factory makes, if any)
// and kept while the file is unchanged.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public class PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, FileViewProvider> myProviders = new ConcurrentHashMap<>();
  private final Map<VirtualFile, Long> myStamps = new ConcurrentHashMap<>();

  public PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  /** The tracker of the PSI's changes in the project. */
  public com.intellij.psi.util.PsiModificationTracker getModificationTracker() {
    return com.intellij.psi.util.PsiModificationTracker.getInstance(myProject);
  }

  public Project getProject() {
    return myProject;
  }

  public FileViewProvider findViewProvider(VirtualFile file) {
    if (file == null || file.isDirectory() || !file.isValid()) return null;
    long stamp = file.getModificationStamp();
    Long known = myStamps.get(file);
    FileViewProvider provider = myProviders.get(file);
    if (provider == null || known == null || known != stamp) {
      Language language = languageOf(file);
      FileViewProviderFactory factory = language == null ? null : LanguageFileViewProviders.INSTANCE.forLanguage(language);
      provider = factory != null ? factory.createFileViewProvider(file, language, this, true)
                                 : new SingleRootFileViewProvider(this, file, true);
      myProviders.put(file, provider);
      myStamps.put(file, stamp);
    }
    return provider;
  }

  /** The manager of the view providers this manager keeps (one a file). */
  public PsiManager getFileManager() {
    return this;
  }

  /** Sets the provider kept for the file; none forgets the one kept (a PSI file of no virtual file has none kept). */
  public void setViewProvider(VirtualFile file, FileViewProvider provider) {
    if (file == null) return;
    if (provider == null) myProviders.remove(file);
    else myProviders.put(file, provider);
  }

  public PsiFile findFile(VirtualFile file) {
    FileViewProvider provider = findViewProvider(file);
    return provider == null ? null : provider.getPsi(provider.getBaseLanguage());
  }

  /** Whether the element's file is in the project's content (not in a library or elsewhere). */
  public boolean isInProject(PsiElement element) {
    VirtualFile file = com.intellij.psi.util.PsiUtilCore.getVirtualFile(element);
    return file != null && com.intellij.openapi.roots.ProjectFileIndex.getInstance(myProject).isInContent(file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    // This stub makes a new directory element on each call; the platform keeps one per folder
    // while it stays valid.
    return file != null && file.isDirectory() ? new com.intellij.psi.impl.file.PsiDirectoryImpl(this, file) : null;
  }

  public boolean areElementsEquivalent(PsiElement element1, PsiElement element2) {
    return element1 == element2 || element1 != null && element2 != null && element1.isEquivalentTo(element2);
  }

  /** The language a file is read in: its own for an in-memory file, else its file type's. */
  static Language languageOf(VirtualFile file) {
    if (file instanceof LightVirtualFile && ((LightVirtualFile)file).getLanguage() != null) {
      return ((LightVirtualFile)file).getLanguage();
    }
    FileType type = file.getFileType();
    return type instanceof LanguageFileType ? ((LanguageFileType)type).getLanguage() : null;
  }
}
