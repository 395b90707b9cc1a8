// Stand-in for the platform's SingleRootFileViewProvider: a file read in one language, with one PSI file made
// by that language's parser definition.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

public class SingleRootFileViewProvider extends UserDataHolderBase implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final boolean myPhysical;
  private final Language myLanguage;
  private PsiFile myPsiFile;

  public SingleRootFileViewProvider(PsiManager manager, VirtualFile file) {
    this(manager, file, true);
  }

  public SingleRootFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled) {
    this(manager, file, eventSystemEnabled, PsiManager.languageOf(file));
  }

  public SingleRootFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled, Language language) {
    myManager = manager;
    myFile = file;
    myPhysical = eventSystemEnabled && !(file instanceof LightVirtualFile);
    myLanguage = language;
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
  public Language getBaseLanguage() {
    return myLanguage;
  }

  @Override
  public Set<Language> getLanguages() {
    return myLanguage == null ? Set.of() : Set.of(myLanguage);
  }

  /** Makes the given file the one this provider hands out (a code fragment that is its own PSI). */
  public synchronized void forceCachedPsi(PsiFile psiFile) {
    myPsiFile = psiFile;
  }

  /** A provider of the same text and language over an in-memory copy of the file (a file's copy stands on it). */
  @Override
  public FileViewProvider clone() {
    LightVirtualFile copy = new LightVirtualFile(myFile.getName(), myLanguage, getContents());
    copy.setOriginalFile(myFile);
    return new SingleRootFileViewProvider(myManager, copy, false, myLanguage);
  }

  @Override
  public synchronized PsiFile getPsi(Language target) {
    // a file of a binary type (no language) is a binary PSI file, with no text
    if (target == null && myLanguage == null && myFile.getFileType().isBinary()) {
      if (myPsiFile == null) myPsiFile = new com.intellij.psi.impl.file.PsiBinaryFileImpl(myManager, this);
      return myPsiFile;
    }
    if (target == null || target != myLanguage) return null;
    if (myPsiFile == null) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage);
      if (definition == null) return null;
      myPsiFile = definition.createFile(this);
    }
    return myPsiFile;
  }

  @Override
  public List<PsiFile> getAllFiles() {
    PsiFile file = getPsi(myLanguage);
    return file == null ? List.of() : List.of(file);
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
    PsiFile file = getPsi(myLanguage);
    return file == null ? null : file.findElementAt(offset);
  }

  @Override
  public PsiElement findElementAt(int offset, Language language) {
    return language == myLanguage ? findElementAt(offset) : null;
  }

  @Override
  public FileType getFileType() {
    return myFile.getFileType();
  }
}
