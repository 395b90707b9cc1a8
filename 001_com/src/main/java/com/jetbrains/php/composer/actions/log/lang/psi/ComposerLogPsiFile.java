/*
 * Root syntax-tree element for a Composer log document. It is tied to the Composer log language
 * but reports the plain-text file type. Its presentation shows the file name as both text and
 * location, with the Composer icon. getMessages gathers every parsed message element for callers
 * that check outcomes.
 */
package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

import icons.PhpIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogPsiFile extends PsiFileBase implements ComposerLogPsiElement {

  public ComposerLogPsiFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, ComposerLogLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return PlainTextFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "ComposerLog File";
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return getName();
      }

      @Override
      public String getLocationString() {
        return getName();
      }

      @Override
      @Nullable
      public Icon getIcon(boolean unused) {
        return PhpIcons.Composer;
      }
    };
  }

  @NotNull
  public Collection<ComposerLogMessage> getMessages() {
    // findChildrenOfType searches all descendants, not only direct children, so it finds messages
    // nested under the root's sections too.
    return PsiTreeUtil.findChildrenOfType(this, ComposerLogMessage.class);
  }
}
