/*
 * Moves a referenced type between a PHP class's extends and implements lists, after comparing
 * whether the class and the referenced type are interfaces. The constructor resolves the reference
 * once, fixes the direction in toExtends and builds the display text. getPresentation hides the
 * action when the reference has vanished or when the extends list, as destination, is already
 * filled. invoke empties or shrinks the source list, then updateList adds the reference to the
 * other list. Each list is rebuilt by parsing a dummy "class A" header and replacing the old list
 * element.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExchangeExtendsImplementsQuickFix extends PsiUpdateModCommandAction<PhpClass> {
  /**
   * Computed once in the constructor, because the referenced type is resolved only there.
   */
  @IntentionName private final String myName;
  private final boolean toExtends;
  /**
   * Held as a smart pointer so the reference can still be found after PSI edits made between
   * creating and running the action.
   */
  @NotNull private final SmartPsiElementPointer<ClassReference> myRefPointer;

  public PhpExchangeExtendsImplementsQuickFix(PhpClass aClass, @NotNull ClassReference myClassToExtendFromRef) {
    super(aClass);
    myRefPointer = SmartPointerManager.createPointer(myClassToExtendFromRef);

    // Precondition: the reference must resolve to a PhpClass; the assert checks for null only when
    // assertions are enabled.
    PhpClass myClassToExtendFrom = (PhpClass)myClassToExtendFromRef.resolve();
    assert myClassToExtendFrom != null;

    // ensure keywords match (both interfaces or both classes)
    toExtends = (aClass.isInterface() == myClassToExtendFrom.isInterface());
    // The first two arguments name the keyword being replaced and its replacement; with toExtends
    // true they read "implements" and then "extends".
    myName = PhpBundle.message("php.annotator.exchange.extends.implements.keyword",
                               toExtends ? "implements" : "extends",
                               toExtends ? "extends" : "implements",
                               myClassToExtendFrom.getName());
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("replace.extends.implements");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpClass myClass) {
    // A reference that no longer exists hides the action instead of showing it with stale data.
    if (myRefPointer.getElement() == null) {
      return null;
    }
    // Moving into extends is offered only while the extends list has no references; moving into
    // implements has no such limit.
    if (toExtends && !myClass.getExtendsList().getReferenceElements().isEmpty()) {
      return null;
    }
    return Presentation.of(myName);
  }

  /**
   * Despite the variable name, the following sibling is inspected, and it is returned only when it
   * is whitespace containing a line break.
   */
  private static @Nullable PsiWhiteSpace getNextWhiteSpace(PhpPsiElement child) {
    final PsiElement prev = child.getNextSibling();
    if (prev instanceof PsiWhiteSpace && prev.textContains('\n')) {
      return (PsiWhiteSpace)prev;
    } else {
      return null;
    }
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpClass myClass, @NotNull ModPsiUpdater updater) {
    // getWritable maps the pointed-to reference into the copy being edited, so the edits below
    // apply to that copy.
    ClassReference myClassReference = (ClassReference)updater.getWritable(myRefPointer.getElement());
    if (myClassReference == null) {
      return;
    }
    // The lists edited are those of the class that encloses the reference.
    final PhpClass declaration = PhpPsiUtil.getParentOfClass(myClassReference, PhpClass.class);
    if (declaration == null) {
      return;
    }
    final ExtendsList extendsList = declaration.getExtendsList();
    final ImplementsList implementsList = declaration.getImplementsList();
    if (!toExtends) { //extends-> implements
      // Parsing "class A " gives an empty extends list, so this drops the extends keyword and
      // every reference in it, not just the one being moved.
      ExtendsList newExtendsList = PhpPsiElementFactory.createFromText(extendsList.getProject(), ExtendsList.class, "class A ");
      if (newExtendsList != null) {
        extendsList.replace(newExtendsList);
      }
    } else { //implements-> extends
      final List<ClassReference> elements = implementsList.getReferenceElements();
      // Moving into extends assumes the reference currently sits in the implements list, so that
      // list cannot be empty.
      assert elements.size() != 0;
      if (elements.size() == 1) {
        ImplementsList newImplementsList = PhpPsiElementFactory.createFromText(extendsList.getProject(),
                                                                               ImplementsList.class,
                                                                               "class A ");
        if (newImplementsList != null) {
          implementsList.replace(newImplementsList);
        }
      }
      else {
        // The other references are kept by their text, joined by commas: implements I, J, K with J
        // moved becomes "class A implements I,K".
        String otherReferences = StringUtil.join(ContainerUtil.filter(elements, element -> !element.equals(myClassReference)),
                                                 PsiElement::getText, ",");
        ImplementsList newImplementsList = PhpPsiElementFactory.createFromText(extendsList.getProject(),
                                                                               ImplementsList.class,
                                                                               "class A implements " + otherReferences);
        if (newImplementsList != null) {
          implementsList.replace(newImplementsList);
        }
      }
    }
    // The destination passed here is the list not replaced above, so its element is the one still
    // in the class.
    updateList(extendsList, implementsList, myClassReference, toExtends);

    // The extends list is read again from the class because it may have been replaced; a
    // line-breaking whitespace after it is replaced with the factory's whitespace.
    PsiWhiteSpace whiteSpace = getNextWhiteSpace(myClass.getExtendsList());
    if (whiteSpace != null) {
      whiteSpace.replace(PhpPsiElementFactory.createWhiteSpace(context.project()));
    }
  }

  /**
   * An empty destination list is rebuilt with its keyword and the reference; a non-empty one gets
   * the reference appended after a comma.
   */
  public void updateList(@NotNull ExtendsList extendsList, @NotNull ImplementsList implementsList, @NotNull ClassReference classReference,
                          boolean toExtends) {
    if (toExtends) {
      final List<ClassReference> child = extendsList.getReferenceElements();
      if (child.isEmpty()) {
        ExtendsList newExtendsList = PhpPsiElementFactory.createFromText(extendsList.getProject(), ExtendsList.class,
                                                                         "class A extends " + classReference.getText());
        if (newExtendsList != null) {
          extendsList.replace(newExtendsList);
        }
      }
      else {
        addClassReferenceToExtendsList(extendsList, classReference);
      }
    }
    else {
      final List<ClassReference> child = implementsList.getReferenceElements();
      if (child.isEmpty()) {
        ImplementsList newImplementsList = PhpPsiElementFactory.createFromText(extendsList.getProject(), ImplementsList.class,
                                                                               "class A implements " + classReference.getText());
        if (newImplementsList != null) {
          implementsList.replace(newImplementsList);
        }
      }
      else {
        addClassReferenceToImplementsList(implementsList, classReference);
      }
    }
  }

  public void addClassReferenceToImplementsList(@NotNull ImplementsList implementsList, @NotNull ClassReference classReference) {
    // The list's text already includes the implements keyword, so prefixing "class A " forms a
    // parsable header: "implements I" plus J parses "class A implements I,J".
    String text = implementsList.getText();
    text += "," + classReference.getText();
    ImplementsList newImplementsList = PhpPsiElementFactory.createFromText(classReference.getProject(), ImplementsList.class,
                                                                           "class A " + text);
    // If parsing fails and yields null, the list is left as it was.
    if (newImplementsList != null) {
      implementsList.replace(newImplementsList);
    }
  }

  public void addClassReferenceToExtendsList(@NotNull ExtendsList extendsList, @NotNull ClassReference classReference) {
    // Works like the implements version: "extends B" plus C parses "class A extends B,C" and
    // replaces the list with the result.
    String text = extendsList.getText();
    text += "," + classReference.getText();
    ExtendsList newExtendsList = PhpPsiElementFactory.createFromText(classReference.getProject(), ExtendsList.class, "class A " + text);
    if (newExtendsList != null) {
      extendsList.replace(newExtendsList);
    }
  }
}
