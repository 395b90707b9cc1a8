/*
 * Wraps a Smarty template's tree and walks the config files the template loads.
 * visitAllConfigVariables finds each config_load tag and resolves its file attribute against the
 * template's folder. It reads each file that is found as plain text and hands the processor one
 * SmartyConfigVariable per matching line, carrying the tag, the file, the name, the value and the
 * offset.
 */
package com.jetbrains.smarty;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;
import com.jetbrains.smarty.lang.psi.SmartyConfigVariable;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The Smarty tree of a template.
 */
public class SmartyFile extends PsiFileBase {
  public SmartyFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, SmartyLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return SmartyFileType.INSTANCE;
  }

  /**
   * Hands each variable of the config files this template loads to the processor, until it answers false: for each
   * {config_load file="..." section="..."} tag, the variables above the file's first [section] and those of the
   * section named. A file is found relative to the template's folder.
   */
  public boolean visitAllConfigVariables(@NotNull Processor<? super PsiElement> processor) {
    VirtualFile template = getOriginalFile().getVirtualFile();
    VirtualFile folder = template == null ? null : template.getParent();
    // A template with no file or folder on disk, such as one held only in memory, has nothing to
    // load, so the walk counts as complete.
    if (folder == null) return true;
    for (SmartyTag tag : PsiTreeUtil.findChildrenOfType(this, SmartyTag.class)) {
      if (tag.getNode().getElementType() != SmartyCompositeElementTypes.CONFIG_LOAD_TAG) continue;
      String path = unquote(tag.getAttributeValue("file"));
      VirtualFile config = path == null ? null : folder.findFileByRelativePath(path);
      // Files that are missing, and paths that name folders, are skipped silently.
      if (config == null || config.isDirectory()) continue;
      String section = unquote(tag.getAttributeValue("section"));
      if (!visitConfigFile(tag, config, section, processor)) return false;
    }
    return true;
  }

  private static String unquote(PsiElement value) {
    return value == null ? null : StringUtil.unquoteString(value.getText().trim());
  }

  private static boolean visitConfigFile(SmartyTag tag, VirtualFile config, String section,
                                         Processor<? super PsiElement> processor) {
    String text;
    try {
      text = config.loadText().toString();
    }
    catch (IOException e) {
      // An unreadable config file is skipped, and the walk goes on with the next tag.
      return true;
    }
    String current = null;
    int offset = 0;
    // The limit of -1 keeps trailing empty lines, so the running offset stays in step with the
    // text.
    for (String line : text.split("\n", -1)) {
      String trimmed = line.trim();
      // Offset of the trimmed text in the file: a line "  a = 1" starting at offset 10 gives 12.
      int start = offset + line.indexOf(trimmed);
      offset += line.length() + 1;
      if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        current = trimmed.substring(1, trimmed.length() - 1).trim();
        continue;
      }
      int eq = trimmed.indexOf('=');
      // Comments and lines with no "=", or starting with "=", are skipped. So are lines under a
      // section other than the one asked for. With no section attribute, only lines above the
      // first section pass, because current.equals(null) is false.
      if (trimmed.startsWith("#") || eq <= 0 || (current != null && !current.equals(section))) continue;
      String name = trimmed.substring(0, eq).trim();
      // Surrounding quotes are dropped, so title = "Home" gives the name title and the value Home.
      String value = StringUtil.unquoteString(trimmed.substring(eq + 1).trim());
      if (!processor.process(new SmartyConfigVariable(tag, config, name, value, start))) return false;
    }
    return true;
  }
}
