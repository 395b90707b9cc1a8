/*
 * Holds the state of one PHP introduce operation: editor, file, the physical element selected in
 * the text, the logical element to extract, and smart pointers to the scope and context. The
 * constructor decides whether the source element itself is replaced. That happens only when the
 * caller requests it and the physical element is the variable assigned by its enclosing
 * assignment, and the choice of initializer value follows from it. Occurrence collections arrive
 * later through setters and must be set before the occurrence getters run. When the source element
 * is not replaced, the logical element is appended to the occurrences that are returned.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIntroduceContext {
  private final Project myProject;
  private final Editor myEditor;
  private final PsiFile myFile;
  /**
   * Smart pointers let scope and context survive PSI edits; their getters can return null if the
   * element is gone.
   */
  private final SmartPsiElementPointer<PsiElement> myScope;
  private final PsiElement myLogicalElement;
  private final PsiElement myPhysicalElement;


  private final boolean myReplaceSourceElement;
  private final PsiElement myInitValue;

  private final SmartPsiElementPointer<PsiElement> myContext;

  private final TextRange myLogicalElementRange;
  /**
   * Null until setOccurrences; getOccurrencesWithLogicalElement and getOccurrencesCount
   * dereference it.
   */
  private Collection<PsiElement> myElementOccurrences;
  private Collection<PsiElement> myNonModifyingElementOccurrences;

  private boolean myTransformArrowFunction;

  public PhpIntroduceContext(Editor editor,
                             PsiElement physicalElement,
                             PsiElement logicalElement,
                             TextRange logicalElementRange,
                             PsiElement scope,
                             PsiElement context,
                             PsiFile file,
                             boolean replaceSourceElement) {
    myEditor = editor;
    myPhysicalElement = physicalElement;
    myLogicalElement = logicalElement;
    // Nearest enclosing assignment of the selected element, if any.
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(myPhysicalElement, AssignmentExpression.class);
    PhpPsiElement variable = assignment == null ? null : assignment.getVariable();
    // For `$a = foo();` with the replace request on, selecting `$a` gives true because it is the
    // assigned Variable; selecting `foo()` gives false.
    myReplaceSourceElement = replaceSourceElement && myPhysicalElement instanceof Variable && variable == myPhysicalElement;
    // When the flag is true the assignment is non-null, since its variable matched the element,
    // and its value (`foo()` in that example) becomes the initializer; otherwise the logical
    // element itself does.
    myInitValue = myReplaceSourceElement ? assignment.getValue_2() : myLogicalElement;
    myLogicalElementRange = logicalElementRange;
    myFile = file;
    // The project is taken from the file, not from the editor.
    myProject = file.getProject();

    myScope = SmartPointerManager.createPointer(scope);
    myContext = SmartPointerManager.createPointer(context);
  }


  public void setOccurrences(Collection<PsiElement> elementOccurrences) {
    myElementOccurrences = elementOccurrences;
  }

  public void setNonModifyingElementOccurrences(Collection<PsiElement> elementOccurrences) {
    myNonModifyingElementOccurrences = elementOccurrences;
  }

  public Collection<PsiElement> getNonModifyingElementOccurrences() {
    if (myReplaceSourceElement) {
      return myNonModifyingElementOccurrences;
    }
    else {
      // A new list is built, so appending the logical element leaves the stored collection
      // unchanged.
      SmartList<PsiElement> elements = new SmartList<>(myNonModifyingElementOccurrences);
      elements.add(myLogicalElement);
      return elements;
    }
  }

  public PsiElement getLogicalElement() {
    return myLogicalElement;
  }

  public TextRange getLogicalElementRange() {
    return myLogicalElementRange;
  }

  public TextRange getPhysicalElementRange() {
    return myPhysicalElement.getTextRange();
  }

  @NotNull
  public Collection<PsiElement> getOccurrences(OccurrencesChooser.BaseReplaceChoice choice) {
    // Choices are compared by identity against the two known constants.
    if (choice == OccurrencesChooser.ReplaceChoice.ALL) {
      return myElementOccurrences;
    }
    else if (choice == PhpIntroduceBaseHandler.WITHOUT_SIDE_EFFECTS_REPLACE_CHOICE) {
      return myNonModifyingElementOccurrences;
    }
    else {
      // NO, or any other choice, replaces nothing beyond the element itself.
      return Collections.emptyList();
    }
  }

  public PsiElement[] getOccurrencesWithLogicalElement() {
    if (myReplaceSourceElement) {
      return PsiUtilCore.toPsiElementArray(myElementOccurrences);
    }
    else {
      // Two stored occurrences yield an array of three, with the logical element last.
      return ArrayUtil.append(PsiUtilCore.toPsiElementArray(myElementOccurrences), myLogicalElement);
    }
  }

  public int getOccurrencesCount() {
    // Always adds one for the logical element, whatever myReplaceSourceElement is; for example, 2
    // stored occurrences give 3.
    return myElementOccurrences.size() + 1;
  }

  public boolean isPhysical() {
    // The false flag means an element counts as its own ancestor, so identical physical and
    // logical elements give true.
    return PsiTreeUtil.isAncestor(myPhysicalElement, myLogicalElement, false);
  }

  @Nullable
  public PsiElement getScope() {
    return myScope.getElement();
  }

  public Project getProject() {
    return myProject;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public PsiElement getPhysicalElement() {
    return myPhysicalElement;
  }

  @Nullable
  public PsiElement getContext() {
    return myContext.getElement();
  }

  public String getElementDeclarationText() {
    // A class reference renders as its quoted FQN, so an FQN X yields 'X'; a reference without an
    // FQN falls through to its plain text.
    if (myInitValue instanceof ClassReference) {
      final String fqn = ((ClassReference)myInitValue).getFQN();
      if (fqn != null) {
        return "'" + fqn + "'";
      }
    }

    // A null initializer produces empty text.
    return myInitValue == null ? "" : myInitValue.getText();
  }

  public PsiElement getInitializeValue() {
    return myInitValue;
  }

  public boolean isToReplaceSourceElement() {
    return myReplaceSourceElement;
  }

  public boolean isTransformArrowFunction() {
    return myTransformArrowFunction;
  }

  public void setTransformArrowFunction(boolean transformArrowFunction) {
    myTransformArrowFunction = transformArrowFunction;
  }
}
