/*
 * Routes moves of static PHP class members to a dialog where the user picks members. canMove and
 * tryToMove both map each element through extractMemberToMove and then accept it only if available
 * says it is static and not an abstract static method. doMove and tryToMove both end in
 * doMoveInner. It builds member infos for the first member's containing class, checks the
 * preselected ones, records the start in usage statistics and opens PhpMoveMemberDialog.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.core.CoreBundle;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberDelegate extends MoveHandlerDelegate {
  /**
   * Identifier passed to the usage collector when a static member move starts.
   */
  public static final String MOVE_STATIC_MEMBERS_ID = "move.static.members";

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // Every element must map to a movable static member; a single element that does not rejects
    // the whole selection.
    for (PsiElement element : elements) {
      PhpClassMember member = extractMemberToMove(element);
      if (member == null || !available(member)) return false;
    }
    // With no target chosen yet the move is allowed; otherwise the base class decides whether this
    // target fits.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  public boolean isValidTarget(PsiElement targetElement, PsiElement[] sources) {
    return targetElement instanceof PhpClass && !((PhpClass)targetElement).isAnonymous();
  }

  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    // select keeps only elements that are class members, and toSet merges repeated members.
    Set<PhpClassMember> preselectedMembers = StreamEx.of(elements).select(PhpClassMember.class).toSet();
    // Returns silently when no element was a member or when the set is smaller than the array.
    // That happens if any element is not a member or the same member appears twice.
    if (preselectedMembers.isEmpty() || elements.length != preselectedMembers.size()) return;

    doMoveInner(project, preselectedMembers);
  }

  private static void doMoveInner(@NotNull Project project, @NotNull Set<? extends PhpClassMember> preselectedMembers) {
    // The source class comes from one member only, the first the set yields. Selected members of
    // any other class are not among its infos, so they stay unchecked.
    PhpClass fromClass = ContainerUtil.getFirstItem(preselectedMembers).getContainingClass();
    if (fromClass == null) return;

    // Stops when the source class is read-only and cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(project, fromClass)) return;
    PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(fromClass);
    List<PhpMemberInfo> list = memberInfoStorage.getClassMemberInfos(fromClass);

    // Infos for the preselected members are marked checked so the dialog opens with them selected;
    // every other info keeps the state the storage gave it.
    for (PhpMemberInfo memberIt : list) {
      if (preselectedMembers.contains(memberIt.getMember())) {
        memberIt.setChecked(true);
      }
    }

    // The start is recorded before the dialog opens, whatever the user then does in it.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_STATIC_MEMBERS_ID);
    new PhpMoveMemberDialog(project, fromClass, memberInfoStorage).show();
  }

  protected static boolean available(PsiElement element) {
    if (element instanceof PhpClassMember) {
      PhpClassMember member = (PhpClassMember)element;
      // A static property or static constant passes; a method that is both static and abstract
      // fails, as does any non-static member.
      return member.getModifier().isStatic() && !isAbstractAndStatic(member);
    }
    return false;
  }

  private static boolean isAbstractAndStatic(PhpClassMember member) {
    return member instanceof Method && ((Method)member).isStatic() && ((Method)member).isAbstract();
  }

  @Nullable
  private static PhpClassMember extractMemberToMove(@NotNull PsiElement element) {
    // Files, directories and non-PHP elements never map to a member.
    if (element instanceof PsiFileSystemItem || element.getLanguage() != PhpLanguage.INSTANCE) return null;

    PhpClassMember member = ObjectUtils.tryCast(element, PhpClassMember.class);
    if (member != null) return member;

    // An element whose previous sibling is a Field stands for that field.
    Field field = ObjectUtils.tryCast(element.getPrevSibling(), Field.class);
    if (field != null) return field;

    // For a whole property or constant declaration list, a Field child chosen by
    // getChildByCondition stands for the group.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS)) {
      return (PhpClassMember)PhpPsiUtil.getChildByCondition(element, Field.INSTANCEOF);
    }

    return null;
  }

  @Override
  public boolean tryToMove(PsiElement element,
                           Project project,
                           DataContext dataContext,
                           @Nullable PsiReference reference,
                           Editor editor) {
    // The file is used only for the writability check below.
    PsiFile file = element.getContainingFile();
    PhpClassMember method = extractMemberToMove(element);
    if (method != null && available(method)) {
      // A read-only file gets an error hint and the method still returns true, so the element is
      // reported as handled instead of falling through.
      if (!file.isWritable()) {
        String message = RefactoringBundle.getCannotRefactorMessage(CoreBundle.message("editing.read.only.file.hint"));
        CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
        return true;
      }

      doMoveInner(project, Set.of(method));
      return true;
    }
    // False means this delegate does not handle the element.
    return false;
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Nullable
  public String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.member.action.name");
  }

  @Override
  public boolean supportsLanguage(@NotNull final Language language) {
    // Only PHP is handled.
    return language == PhpLanguage.INSTANCE;
  }

  @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.move.member.title");
  }
}
