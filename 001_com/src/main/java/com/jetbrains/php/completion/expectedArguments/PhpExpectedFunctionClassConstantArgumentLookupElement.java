/*
 * Each element carries the member, an order from the caller, and whether the caret already sits on
 * a Class::NAME reference. Together these decide the lookup strings, the order reported and what
 * is inserted. The rendered text is always Class::NAME with the short class name, whatever the
 * flag says. Inside a reference nothing is rewritten, so the lookup string NAME stays as
 * completion wrote it.
 */
package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * An expected argument that is a class constant or enum case: "Class::NAME", or only "NAME" where the caret is
 * already on a Class::NAME reference. Inserted in full, the class is written by its fully qualified name, so the
 * argument resolves without an import.
 */
public class PhpExpectedFunctionClassConstantArgumentLookupElement extends LookupElement implements PhpExpectedFunctionArgumentLookupElement {
  private final PhpClassMember myMember;
  private final int myOrder;
  private final boolean myInsideClassConstantReference;

  public PhpExpectedFunctionClassConstantArgumentLookupElement(@NotNull PhpClassMember member, int order, boolean insideClassConstantReference) {
    myMember = member;
    myOrder = order;
    myInsideClassConstantReference = insideClassConstantReference;
  }

  private String getClassName() {
    PhpClass phpClass = myMember.getContainingClass();
    // A member with no containing class gives an empty class name, so its lookup string becomes
    // ::NAME.
    return phpClass != null ? phpClass.getName() : "";
  }

  @Override
  public @NotNull String getLookupString() {
    return myInsideClassConstantReference ? myMember.getName() : getClassName() + "::" + myMember.getName();
  }

  @Override
  public @NotNull Set<String> getAllLookupStrings() {
    // Outside a reference both Class::NAME and the bare NAME match, so typing NAME alone still
    // finds the member.
    return myInsideClassConstantReference ? Set.of(myMember.getName()) : Set.of(getLookupString(), myMember.getName());
  }

  @Override
  public @NotNull Object getObject() {
    return myMember;
  }

  @Override
  public int getOrder() {
    return myOrder;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getClassName() + "::" + myMember.getName());
    presentation.setItemTextBold(true);
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    PhpClass phpClass = myMember.getContainingClass();
    // With no class there is no qualified name to write, so the inserted lookup string stays as it
    // is.
    if (myInsideClassConstantReference || phpClass == null) return;
    String fqn = phpClass.getFQN();
    // For a class whose FQN is Ns\Color and a case Red, the text is \Ns\Color::Red; a backslash is
    // added only when the FQN lacks a leading one.
    String text = (fqn.startsWith("\\") ? fqn : "\\" + fqn) + "::" + myMember.getName();
    int start = context.getStartOffset();
    // The whole completed range, from start offset to tail, is replaced, so the short Class::NAME
    // text that completion inserted gives way to the qualified one, with the caret placed at its
    // end.
    context.getDocument().replaceString(start, context.getTailOffset(), text);
    context.getEditor().getCaretModel().moveToOffset(start + text.length());
  }
}
