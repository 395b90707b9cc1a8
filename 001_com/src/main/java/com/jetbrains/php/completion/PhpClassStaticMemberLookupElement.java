/*
 * Builds a completion item that shows a class member as `ClassName::member`, and accepts the bare
 * member name as a match too. On insert, the shared handler may rewrite the class-name prefix to
 * `self` when the usage site allows it. It then passes the item to the function insert handler for
 * methods, or to the reference insert handler for any other member.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassStaticMemberLookupElement extends PhpLookupElement {

  /**
   * Default handler shared by all instances. Items whose object is not a `PhpClassMember` are left
   * exactly as inserted. The `self` rewrite is skipped for enum cases, and it runs before the
   * delegated handler so that handler sees the rewritten text.
   */
  private static final InsertHandler<LookupElement> HANDLER = new InsertHandler<>() {
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      PhpClassMember classMember = ObjectUtils.tryCast(item.getObject(), PhpClassMember.class);
      if (classMember != null) {
        if (!(classMember instanceof PhpEnumCase)) {
          tryToReplaceClassReferenceWithSelf(context, item, classMember);
        }

        if (classMember instanceof Method) {
          PhpFunctionInsertHandler.getInstance().handleInsert(context, item);
        }
        else {
          PhpReferenceInsertHandler.getInstance().handleInsert(context, item);
        }
      }
    }

    private static void tryToReplaceClassReferenceWithSelf(@NotNull InsertionContext context, @NotNull LookupElement item, PhpClassMember classMember) {
      final PhpClass containingClass = getContainingClass(classMember);
      // The usage is the nearest `PhpPsiElement` at or above the element found at the completion
      // start offset, and it is the scope in which `self` is checked.
      final PhpPsiElement usage = PhpPsiUtil.getParentOfClass(PsiUtilCore.getElementAtOffset(
        context.getFile(), context.getStartOffset()),
                                                              PhpPsiElement.class);
      if (usage != null && containingClass != null) {
        boolean targetCanBeReferencedAsSelf = PhpMoveMemberProcessor.targetCanBeReferencedAsSelf(
          usage, Collections.emptyList(), containingClass.getFQN());
        if (targetCanBeReferencedAsSelf) {
          // Pending PSI-driven changes are flushed and the document unblocked so it can be edited
          // directly below.
          PsiDocumentManager.getInstance(context.getProject()).doPostponedOperationsAndUnblockDocument(context.getDocument());
          String containingClassName = containingClass.getName();
          // The caret is taken to sit right after the inserted lookup string: for `Foo::bar` (8
          // chars) with the caret at 28, start is 20, and `Foo` at [20,23) becomes `self`.
          int startOffset = context.getEditor().getCaretModel().getOffset() - item.getLookupString().length();
          context.getEditor().getDocument().replaceString(startOffset, startOffset + containingClassName.length(), "self");
        }
      }
    }
  };

  public PhpClassStaticMemberLookupElement(PhpClassMember phpClassMember) {
    super(phpClassMember);
    handler = HANDLER;
  }

  /**
   * The caller's handler replaces `HANDLER`, so no `self` rewrite or delegation happens unless
   * that handler does it.
   */
  public PhpClassStaticMemberLookupElement(PhpClassMember phpClassMember, InsertHandler<? extends LookupElement> insertHandler) {
    super(phpClassMember);
    handler = insertHandler;
  }

  @Override
  protected void updatePresentation(PhpNamedElement myNamedElement) {
    super.updatePresentation(myNamedElement);
    PhpClass containingClass = getContainingClass(myNamedElement);
    if (containingClass != null) {
      // If there is no containing class, the lookup string set by the superclass stays as it is.
      lookupString = containingClass.getName() + "::" + myNamedElement.getName();
    }
  }

  @Nullable
  private static PhpClass getContainingClass(PhpNamedElement myNamedElement) {
    return myNamedElement instanceof PhpClassMember ? ((PhpClassMember)myNamedElement).getContainingClass() : null;
  }

  @Override
  public Set<String> getAllLookupStrings() {
    PhpNamedElement element = getNamedElement();
    // The name is added to a copy rather than to the set returned by the superclass, so typing
    // `bar` alone also matches `Foo::bar`.
    Set<String> result = super.getAllLookupStrings();
    if (element != null) {
      Set<String> lookupStrings = new HashSet<>(result);
      lookupStrings.add(element.getName());
      return lookupStrings;
    }
    return result;
  }
}
