// Stand-in for the platform's RenameDialog: asks for an element's new name (a text field and the search check boxes);
// OK runs the rename processor it creates for that name.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.ui.RefactoringDialog;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class RenameDialog extends RefactoringDialog {
  private final PsiElement myPsiElement;
  /**
   * This is a plain text field, where the platform's dialog uses a name field that also offers
   * suggested names to pick from.
   */
  private final JTextField myNameField = new JTextField(30);
  private final JCheckBox myCbSearchInComments = new JCheckBox("Search in comments and strings");
  private final JCheckBox myCbSearchTextOccurrences = new JCheckBox("Search for text occurrences");

  public RenameDialog(Project project, PsiElement psiElement, PsiElement nameSuggestionContext, Editor editor) {
    super(project, true);
    myPsiElement = psiElement;
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(psiElement);
    myCbSearchInComments.setSelected(processor.isToSearchInComments(psiElement));
    myCbSearchTextOccurrences.setSelected(processor.isToSearchForTextOccurrences(psiElement));
    if (psiElement instanceof PsiNamedElement named && named.getName() != null) myNameField.setText(named.getName());
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.anchor = GridBagConstraints.WEST;
    createNewNameComponent();
    panel.add(myNameField, constraints);
    createCheckboxes(panel, constraints);
    return panel;
  }

  /** Sets up the new name's field (its text is the element's name). */
  protected void createNewNameComponent() {
  }

  /** Selects that part of the new name (a file's name without its extension). */
  protected void preselectExtension(int start, int end) {
    myNameField.select(start, end);
  }

  protected void createCheckboxes(JPanel panel, GridBagConstraints gbConstraints) {
    panel.add(myCbSearchInComments, gbConstraints);
    panel.add(myCbSearchTextOccurrences, gbConstraints);
  }

  public PsiElement getPsiElement() {
    return myPsiElement;
  }

  public String getNewName() {
    return myNameField.getText().trim();
  }

  public boolean isSearchInComments() {
    return myCbSearchInComments.isSelected();
  }

  public boolean isSearchInNonJavaFiles() {
    return myCbSearchTextOccurrences.isSelected();
  }

  /**
   * This stub always gives the project scope, where the platform's dialog has a scope chooser and
   * returns the scope picked there.
   */
  protected SearchScope getRefactoringScope() {
    return GlobalSearchScope.projectScope(myProject);
  }

  /** Keeps the search options for the element's next rename, then renames. */
  @Override
  protected void doAction() {
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(myPsiElement);
    processor.setToSearchInComments(myPsiElement, isSearchInComments());
    processor.setToSearchForTextOccurrences(myPsiElement, isSearchInNonJavaFiles());
    // No name is refused here, where the platform's dialog keeps OK from running on a name that is
    // unchanged or invalid for the element.
    invokeRefactoring(createRenameProcessor(getNewName()));
  }

  protected RenameProcessor createRenameProcessor(String newName) {
    return new RenameProcessor(getProject(), myPsiElement, newName, getRefactoringScope(), isSearchInComments(), isSearchInNonJavaFiles());
  }
}
