/*
 * Wraps a PHP class member for member-selection refactorings, recording whether it is static and
 * its structure-view display text. Members in the same file are ordered by text offset and members
 * in different files by file name.
 */
package com.jetbrains.php.refactoring;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.structureView.PhpStructureViewTreeElement;

import org.jetbrains.annotations.NotNull;

public class PhpMemberInfo extends MemberInfoBase<PhpClassMember> implements Comparable<PhpMemberInfo> {
  
  public PhpMemberInfo(@NotNull PhpClassMember member) {
    super(member);
    isStatic = member.getModifier().isStatic();
    ItemPresentation presentation = PhpStructureViewTreeElement.createPresentation(member, null);
    displayName = presentation.getPresentableText();
  }

  @Override
  public int compareTo(@NotNull PhpMemberInfo o) {
    final PsiElement thisMember = getMember();
    final PsiElement otherMember = o.getMember();

    final PsiFile file1 = thisMember.getContainingFile();
    final PsiFile file2 = otherMember.getContainingFile();
    
    if(file1 == file2) {
      // Offsets within one file are non-negative, so the subtraction orders members by where they
      // appear in the text.
      return thisMember.getTextOffset() - otherMember.getTextOffset();
    }
    
    return file1.getName().compareTo(file2.getName());
  }
}
