package com.jetbrains.php.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a member's doc comment for the types that name the class the member is called on ("static", "$this"): they
 * stop meaning the member's class once it leaves the class, so each is a conflict.
 */
public class PhpMemberDocVisitor extends PhpElementVisitor {
  private final MultiMap<PsiElement, String> myConflicts;

  public PhpMemberDocVisitor(@NotNull MultiMap<PsiElement, String> conflicts) {
    myConflicts = conflicts;
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    // The default visitor does not recurse, so children are visited explicitly to reach every doc
    // type under the element.
    element.acceptChildren(this);
  }

  @Override
  public void visitPhpDocType(PhpDocType type) {
    String text = type.getText();
    // "static" is matched in any case, like a PHP keyword; "$this" is matched exactly, since PHP
    // variable names are case-sensitive.
    if ("static".equalsIgnoreCase(text) || "$this".equals(text)) {
      // The message shows the type's parent (the whole tag) when there is one, else the type's own
      // text.
      myConflicts.putValue(type, PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                                   type.getParent() != null ? type.getParent().getText() : text,
                                                   RefactoringUIUtil.getDescription(type, true)));
    }
  }
}
