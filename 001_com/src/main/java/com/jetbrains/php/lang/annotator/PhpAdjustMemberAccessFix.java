/*
 * Quick fix that changes the visibility of a PHP class member, targeted either at the member
 * itself or at a reference that resolves to it. Each constructor picks a change-visibility
 * intention as its delegate from the requested access and from whether only the set visibility is
 * meant. invoke resolves the member and hands it to the delegate by member kind, while
 * generatePreview builds a one-line text diff of the modifier without touching the file.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePrivateIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePrivateSetIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedSetIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAdjustMemberAccessFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Member name used in the fix text; an empty string when the element has no name.
   */
  private final @NotNull String myName;
  private final @NotNull PhpModifier.Access myAccess;
  /**
   * Intention that performs the change; getDelegate picks it from the access and the set flag.
   */
  private final PhpChangeVisibilityIntentionBase myDelegate;
  /**
   * When true, the text gets a "(set)" suffix and the set-visibility intentions are chosen.
   */
  private final boolean myIsSetAccess;

  /**
   * The referenced member is not stored; resolveClassMember resolves it again each time the fix
   * runs or previews.
   */
  public PhpAdjustMemberAccessFix(@NotNull PhpBaseMemberReference reference, @NotNull PhpModifier.Access access) {
    super(reference);
    myAccess = access;
    myName = StringUtil.notNullize(reference.getName());
    myDelegate = getDelegate(access, false);
    myIsSetAccess = false;
  }

  public PhpAdjustMemberAccessFix(@NotNull PhpClassMember member, @NotNull PhpModifier.Access access) {
    super(member);
    myAccess = access;
    myName = StringUtil.notNullize(member.getName());
    myDelegate = getDelegate(access, false);
    myIsSetAccess = false;
  }

  /**
   * This is the only constructor that can target set visibility; the other two always pass false.
   */
  public PhpAdjustMemberAccessFix(@NotNull PhpClassMember member,
                                  @NotNull PhpModifier.Access access,
                                  boolean isSetAccess)
  {
    super(member);
    myAccess = access;
    myName = StringUtil.notNullize(member.getName());
    myDelegate = getDelegate(access, isSetAccess);
    myIsSetAccess = isSetAccess;
  }

  /**
   * For set access, PUBLIC maps to null and the other levels map to the set intentions; without
   * set access the regular mapping below is used.
   */
  public static PhpChangeVisibilityIntentionBase getDelegate(@NotNull PhpModifier.Access access, boolean isSetAccess) {
    if (isSetAccess) {
      return switch (access) {
        case PUBLIC -> null;
        case PROTECTED -> new PhpMakeProtectedSetIntention();
        case PRIVATE -> new PhpMakePrivateSetIntention();
      };
    }
    else {
      return getDelegate(access);
    }
  }

  public static PhpChangeVisibilityIntentionBase getDelegate(@NotNull PhpModifier.Access access) {
    return switch (access) {
      case PUBLIC -> new PhpMakePublicIntention();
      case PROTECTED -> new PhpMakeProtectedIntention();
      case PRIVATE -> new PhpMakePrivateIntention();
    };
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
    // Example: member foo with PROTECTED and set access passes foo and the access string followed
    // by "(set)" to the message.
    return PhpBundle.message("make.0.1", myName, myAccess.toString() + (myIsSetAccess ? "(set)" : ""));
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return PhpBundle.message("change.member.access");
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @Nullable Editor editor, @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Returns without any change when no editor is given, since the method branch passes the
    // editor on to the delegate.
    if (editor == null) {
      return;
    }
    PhpClassMember member = resolveClassMember();
    if (member == null) return;
    // Dispatch by member kind: methods go with project and editor, promoted constructor parameters
    // with project, and any other member is cast to Field.
    if (member instanceof Method) {
      myDelegate.changeAccess(project, editor, (Method)member);
    }
    else if (member instanceof PhpPromotedFieldParameterImpl) {
      myDelegate.changeAccess(project, (PhpPromotedFieldParameterImpl)member);
    }
    else {
      myDelegate.changeAccess((Field)member);
    }
  }

  private @Nullable PhpClassMember resolveClassMember() {
    PsiElement startElement = getStartElement();
    if (startElement instanceof PhpClassMember) {
      return (PhpClassMember)startElement;
    }
    // A start element that is not a member is cast to a member reference; a null start element
    // gives null, as does a resolve result that is not a class member.
    PhpBaseMemberReference memberReference = (PhpBaseMemberReference)startElement;
    return memberReference == null ? null : ObjectUtils.tryCast(memberReference.resolve(), PhpClassMember.class);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull PsiFile psiFile) {
    PhpClassMember member = resolveClassMember();
    if (member == null) return IntentionPreviewInfo.EMPTY;

    // Example: a method run gives " function run" and a field x gives " $x", appended to both the
    // old and the new modifier text.
    String memberSuffix = (member instanceof Method ? " function " : " $") + member.getName();
    String originText = member.getModifier() + memberSuffix;
    // Keeps the current abstractness and state and swaps only the access, so the preview differs
    // from the original only in the visibility word.
    String newText = PhpModifier.instance(myAccess, member.getModifier().getAbstractness(), member.getModifier().getState()) + memberSuffix;
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, member.getContainingFile().getName(), originText, newText);
  }

  @Override
  public boolean startInWriteAction() {
    // The fix is invoked outside a write action, so any PSI change must be wrapped in one by the
    // delegate it calls.
    return false;
  }
}
