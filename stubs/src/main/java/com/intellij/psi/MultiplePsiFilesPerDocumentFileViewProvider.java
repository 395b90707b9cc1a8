// Stand-in for the platform's MultiplePsiFilesPerDocumentFileViewProvider: one file's text read in several languages,
// one PSI file per language, each made when first asked for (a language with no parser definition here gets none).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MultiplePsiFilesPerDocumentFileViewProvider extends UserDataHolderBase implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final boolean myPhysical;
  private final Map<Language, Optional<PsiFile>> myRoots = new ConcurrentHashMap<>();

  protected MultiplePsiFilesPerDocumentFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled) {
    myManager = manager;
    myFile = file;
    myPhysical = eventSystemEnabled && !(file instanceof LightVirtualFile);
  }

  /** The PSI file of the language in this view, made by the subclass. */
  protected abstract PsiFile createFile(Language lang);

  /** A provider of the same kind over the given copy of the file. */
  protected abstract MultiplePsiFilesPerDocumentFileViewProvider cloneInner(VirtualFile fileCopy);

  @Override
  public FileViewProvider clone() {
    LightVirtualFile copy = new LightVirtualFile(myFile.getName(), getBaseLanguage(), getContents());
    copy.setOriginalFile(myFile);
    return cloneInner(copy);
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public CharSequence getContents() {
    if (myFile instanceof LightVirtualFile) return ((LightVirtualFile)myFile).getContent();
    try {
      return myFile.loadText();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public PsiFile getPsi(Language target) {
    if (target == null || !getLanguages().contains(target) || LanguageParserDefinitions.INSTANCE.forLanguage(target) == null) {
      return null;
    }
    return myRoots.computeIfAbsent(target, language -> Optional.ofNullable(createFile(language))).orElse(null);
  }

  @Override
  public List<PsiFile> getAllFiles() {
    List<PsiFile> files = new ArrayList<>();
    for (Language language : getLanguages()) {
      PsiFile file = getPsi(language);
      if (file != null) files.add(file);
    }
    return files;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }

  @Override
  public long getModificationStamp() {
    return myFile.getModificationStamp();
  }

  @Override
  public PsiElement findElementAt(int offset) {
    return findElementAt(offset, getBaseLanguage());
  }

  @Override
  public PsiElement findElementAt(int offset, Language language) {
    PsiFile file = getPsi(language);
    return file == null ? null : file.findElementAt(offset);
  }

  @Override
  public FileType getFileType() {
    return myFile.getFileType();
  }
}
