/*
 * Runs the in-place "introduce class constant" refactoring: it inserts a constant declaration,
 * replaces the selected expression with a reference to it, and lets the user rename the constant
 * inline while a side panel offers visibility and a move to another class. Range markers track the
 * declaration and the reference so that both can be found again after the template edits the
 * document. When the template finishes, moveOffsetAfter does one of two things. If the user chose
 * a move, it reverts the introduction and reopens the dialog flow. Otherwise, if the visibility
 * changed, it rewrites the declaration with that visibility and stores the choice in project
 * properties.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.TokenType;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassConstantInplaceIntroducer extends PhpBaseInplaceIntroducer<Field, PhpIntroduceConstantSettings> {
  /**
   * Offsets into the reference are shifted by this length to skip a six-character qualifier such
   * as self::. For a reference starting at offset 100, the caret goes to 106, on the first
   * character of the constant name.
   */
  private static final int CLASS_CONST_ACCESS_PREFIX_LEN = "self::".length();

  /**
   * Property key built from the class name. moveOffsetAfter writes it and getLastSelectedAccess
   * reads it back.
   */
  private static final String LAST_SELECTED_VISIBILITY =
    PhpClassConstantInplaceIntroducer.class.getName() + ".lastSelectedVisibility";

  /**
   * The panel starts with the settings' access. moveOffsetAfter compares the panel's current
   * access against the settings to decide whether the declaration must be rewritten.
   */
  private final PhpConstantInClassIntroducePanel myPanel = new PhpConstantInClassIntroducePanel(myProject, mySettings.getAccess());

  /**
   * Covers the introduced declaration's text so that getVariable can re-resolve the Field after
   * template edits have invalidated earlier PSI.
   */
  private RangeMarker myIntroducedConstantMarker;

  public PhpClassConstantInplaceIntroducer(@NotNull PhpIntroduceConstantHandler handler,
                                           @NotNull PhpIntroduceContext context,
                                           @NotNull PhpIntroduceConstantSettings settings) {
    super(handler, context, settings);
  }

  @Override
  @Nullable
  protected Field createFieldToStartTemplateOn(boolean replaceAll, final String @NotNull [] names) {
    // Performs the actual change first. The constant is the first Field child of the introduced
    // element, and the assertion requires the refactoring to have produced one.
    PhpIntroduceBaseHandler.PhpIntroduceResult introduceResult = runRefactoring();
    Field constant = (Field)PhpPsiUtil.getChildByCondition(introduceResult.getIntroducedElement(), Field.INSTANCEOF);
    assert constant != null;

    PsiElement expressionForOriginalElement = introduceResult.getExpressionForOriginalElement();
    // Looks for the reference to the new constant inside the expression that replaced the original
    // selection. That reference is where renaming and caret placement happen.
    ClassConstantReference reference = PhpFileConstantInplaceIntroducer.findIntroducedElementReference(expressionForOriginalElement, constant, ClassConstantReference.class);
    assert reference != null : expressionForOriginalElement;

    // Document markers keep their positions through later edits, unlike text ranges captured from
    // PSI.
    myIntroducedConstantMarker = myEditor.getDocument().createRangeMarker(constant.getTextRange());
    myExprMarker = myEditor.getDocument().createRangeMarker(reference.getTextRange());

    return constant;
  }

  /**
   * Moves highlight starts past the qualifier so that only the constant name is highlighted.
   */
  protected int adjustHighlightsStartOffset(int offset) {
    return offset + CLASS_CONST_ACCESS_PREFIX_LEN;
  }

  protected int getCaretOffset() {
    return myExprMarker.getStartOffset() + CLASS_CONST_ACCESS_PREFIX_LEN;
  }

  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    // Starts from the whole element, 0 to its text length, and narrows that range to the
    // identifier part.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable Field variable) {
    // Collects the names of the constant declarations found from the context and hands them as a
    // set to the name suggestion provider.
    return new PhpIntroduceConstantNameSuggestionProvider(myContext, ContainerUtil.map2Set(PhpIntroduceConstantPresenter.collectConstDeclarations(myContext),
      declaration -> ((PhpNamedElement)declaration).getName())).getSuggestedNames();
  }

  @Override
  @Nullable
  protected JComponent getComponent() {
    return myPanel != null ? myPanel.getRootPanel() : null;
  }

  @Override
  @Nullable
  protected Field getVariable() {
    // Re-finds the declaration through its marker, because the Field returned earlier may no
    // longer be valid after edits.
    return restoreElementFromMarker(myIntroducedConstantMarker, Field.class);
  }

  protected void moveOffsetAfter(boolean success) {
    // Cancelled templates leave the introduced constant as it is.
    if (!success) return;
    // Resolves the reference at the caret to the renamed constant. The wrapper is the nearest
    // CLASS_CONSTANTS ancestor, searched up to an enclosing Statement; without one there is
    // nothing to adjust.
    PhpReference reference = getConstantReferenceAtCaret(myContext, true);
    PhpNamedElement constant = ObjectUtils.tryCast(reference != null ? reference.resolve() : null, PhpNamedElement.class);
    PsiElement constantWrapper = PhpPsiUtil.getParentByCondition(constant, given -> PhpPsiUtil.isOfType(given, PhpElementTypes.CLASS_CONSTANTS), Statement.INSTANCEOF);
    if (constantWrapper == null) return;

    String constantName = constant.getName();
    PhpModifier.Access access = myPanel.getAccess();
    // Moving is delegated to the dialog-based handler, which needs the original expression back in
    // the document.
    if (myPanel.moveToAnotherClass()) {
      // When no range comes back, no reverted reference matched the caret reference, so the dialog
      // is not reopened.
      TextRange originalExpressionRange = revertIntroducingAndGetOriginalExpressionRange(reference, constant, constantWrapper, myContext);
      if (originalExpressionRange != null) {
        restartIntroducingWithDialogForMove(access, constantName, originalExpressionRange, isReplaceAllOccurrences(), myEditor, myContext);
      }
    }
    else if (access != mySettings.getAccess()) {
      // Replaces the whole declaration with a freshly built one carrying the new access and the
      // same name, inside a write action because it edits PSI.
      WriteAction.run(
        () -> {
          constantWrapper.replace(new PhpIntroduceConstantHandler().createClassConstantDeclaration(myContext, access, constantName));
        }
      );

      // Stored only when the access actually changed. A null access is stored as an empty string.
      PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_VISIBILITY, access != null ? access.toString() : "");
    }
  }

  @Nullable
  public static PhpModifier.Access getLastSelectedAccess(@NotNull Project project) {
    // An absent value becomes an empty string and is matched against each access's toString. No
    // match, including the empty string, yields null.
    String access = StringUtil.notNullize(PropertiesComponent.getInstance(project).getValue(LAST_SELECTED_VISIBILITY));
    for (PhpModifier.Access candidate : PhpModifier.Access.values()) {
      if (StringUtil.equals(candidate.toString(), access)) {
        return candidate;
      }
    }
    return null;
  }

  public static PhpReference getConstantReferenceAtCaret(PhpIntroduceContext context, boolean insideClass) {
    PsiElement element = findElementAtOffset(context);
    // Searches first for an enclosing reference of the kind given by insideClass. If none is
    // found, it then searches the element's children for a class constant reference, and after
    // that for a plain constant reference.
    PhpReference reference = insideClass
                             ? PhpPsiUtil.getParentOfClass(element, false, ClassConstantReference.class)
                             : PhpPsiUtil.getParentOfClass(element, false, ConstantReference.class);
    if (reference == null) {
      reference = (PhpReference)PhpPsiUtil.getChildByCondition(element, ClassConstantReference.class::isInstance);
    }
    if (reference == null) {
      reference = (PhpReference)PhpPsiUtil.getChildByCondition(element, ConstantReference.class::isInstance);
    }
    return reference;
  }

  /**
   * Returns the PSI element at caret (or just before it when there is none), stepping back over
   * trailing whitespace, semicolons and closing parentheses or brackets.
   */
  @Nullable
  public static PsiElement findElementAtOffset(PhpIntroduceContext context) {
    // If nothing is found at the caret, for example when the caret sits at the end of the file,
    // the element just before it is used.
    int offset = context.getEditor().getCaretModel().getOffset();
    PsiFile file = context.getFile();
    PsiElement element = file.findElementAt(offset);
    if (element == null) {
      element = file.findElementAt(offset - 1);
    }

    // Steps back over trailing tokens so that a caret placed after text such as "X);" lands on the
    // expression rather than on punctuation.
    while (PhpPsiUtil.isOfType(element, TokenType.WHITE_SPACE, PhpTokenTypes.opSEMICOLON, PhpTokenTypes.chRPAREN, PhpTokenTypes.chRBRACKET)) {
      element = element.getPrevSibling();
    }
    return element;
  }

  public static void restartIntroducingWithDialogForMove(PhpModifier.Access access,
                                                         String constantName,
                                                         TextRange originalExpressionRange,
                                                         boolean occurrences,
                                                         Editor editor,
                                                         PhpIntroduceContext introduceContext) {
    // Anonymous handler that pre-fills the dialog with the chosen name, access and replace-all
    // choice, and ticks move to class by default.
    PhpIntroduceConstantHandler handler = new PhpIntroduceConstantHandler() {
      @Override
      protected @NotNull PhpIntroduceConstantPresenter getPresenter(PhpIntroduceContext introduceContext) {
        PhpIntroduceConstantPresenter presenter = super.getPresenter(introduceContext);
        presenter.setSuggestedNames(constantName);
        presenter.setAccess(access);
        presenter.getSettings().setAllOccurrencesByDefault(occurrences);
        presenter.setMoveToClassByDefault(true);
        return presenter;
      }
    };

    // Selecting the original expression is what lets findIntroduceContext pick it up as the
    // introduce target.
    editor.getSelectionModel().setSelection(originalExpressionRange.getStartOffset(), originalExpressionRange.getEndOffset());
    PhpIntroduceContext context = findContext(handler, editor, introduceContext);
    if (context != null) {
      handler.performIntroduceWithDialog(context);
    }
  }

  /**
   * A refactoring error yields null, and the caller then skips the dialog.
   */
  private static PhpIntroduceContext findContext(PhpIntroduceConstantHandler handler, Editor editor, PhpIntroduceContext introduceContext) {
    try {
      return handler.findIntroduceContext(editor, introduceContext.getFile());
    }
    catch (PhpIntroduceBaseHandler.RefactoringErrorException err) {
      return null;
    }
  }

  @Nullable
  public static TextRange revertIntroducingAndGetOriginalExpressionRange(PhpReference referenceAtOffsetAfterIntroducing,
                                                                   PhpNamedElement introducedConstant,
                                                                   PsiElement introducedConstantWrapper,
                                                                   PhpIntroduceContext context) {
    // Builds a detached copy of the original expression from its text, with the same PSI class, so
    // that each usage can be replaced by it. If creation fails, nothing is reverted.
    PsiElement originalElementCopy = PhpPsiElementFactory.createFromText(context.getProject(),
                                                                         context.getPhysicalElement().getClass(),
                                                                         context.getPhysicalElement().getText());
    if (originalElementCopy == null) return null;

    TextRange originalExpressionRange = WriteAction.compute(() -> {
      RangeMarker[] originalExpressionMarker = {null};
      try {
        // Every usage of the constant is replaced by the copy. Only the usage that is the caret
        // reference gets a marker, so its range can be reported after later replacements shift
        // offsets.
        ReferencesSearch.search(introducedConstant).asIterable().forEach(usage -> {
          boolean referenceWasOriginalExpression = referenceAtOffsetAfterIntroducing.getElement() == usage.getElement();
          PsiElement revertedReference = usage.getElement().replace(originalElementCopy);

          if (originalExpressionMarker[0] == null && referenceWasOriginalExpression) {
            originalExpressionMarker[0] = context.getEditor().getDocument().createRangeMarker(revertedReference.getTextRange());
          }
        });

        // The declaration is deleted only after all of its usages have been replaced by the
        // expression.
        introducedConstantWrapper.delete();
        return originalExpressionMarker[0] != null ? originalExpressionMarker[0].getTextRange() : null;
      }
      finally {
        // The range has already been read into the return value, so the marker can be released
        // here on both the normal and the exceptional path.
        if (originalExpressionMarker[0] != null) originalExpressionMarker[0].dispose();
      }
    });
    return originalExpressionRange;
  }
}
