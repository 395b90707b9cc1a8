package com.jetbrains.smarty.lang.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * A variable of a Smarty config file (a "name = value" line) as a template that loads the file sees it; it stands
 * under the {config_load} tag that loads it and knows the file and offset where it is written.
 */
public class SmartyConfigVariable extends FakePsiElement implements PsiNamedElement {
  private final SmartyTag myLoadTag;
  private final VirtualFile myConfigFile;
  private final String myName;
  private final String myValue;
  private final int myOffset;

  public SmartyConfigVariable(@NotNull SmartyTag loadTag, @NotNull VirtualFile configFile, @NotNull String name, @NotNull String value,
                              int offset) {
    myLoadTag = loadTag;
    myConfigFile = configFile;
    myName = name;
    myValue = value;
    myOffset = offset;
  }

  /**
   * The loading tag is the parent, which places the variable in the template's tree although it is
   * written in the config file.
   */
  @Override
  public PsiElement getParent() {
    return myLoadTag;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @NotNull
  public VirtualFile getConfigFile() {
    return myConfigFile;
  }

  /** The offset of the variable's name in its config file. */
  public int getOffsetInConfigFile() {
    return myOffset;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Renaming is refused.
    throw new IncorrectOperationException();
  }

  @Override
  public boolean equals(Object o) {
    // Variables are equal when they sit at the same offset of the same config file, whatever tag
    // loaded them; name and value are not compared.
    return o instanceof SmartyConfigVariable v && v.myConfigFile.equals(myConfigFile) && v.myOffset == myOffset;
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals.
    return myConfigFile.hashCode() * 31 + myOffset;
  }
}
