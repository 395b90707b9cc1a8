/*
 * Generates accessor methods for the fields of the PHP class at the caret. It collects the class's
 * own non-constant fields that the subclass accepts, then lets the user pick some in a member
 * chooser, or takes all of them in headless mode. For each pick it inserts the accessor text that
 * the subclass builds, placing it after the nearest class member or the class's opening brace. The
 * chooser's fluent-setter and PHPDoc choices go into instance fields that later steps read, so
 * chooseMembers must run before any accessor text is assembled. During insertion the PHP
 * line-break settings are switched off for the reformat and restored afterwards, and field doc
 * comments are tracked so their class references can be imported.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.ide.util.MemberChooser;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.ui.HyperlinkLabel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.ui.PhpCodeStyleConfigurable;
import com.jetbrains.php.lang.formatter.ui.PhpCodeStyleMainPanel;
import com.jetbrains.php.lang.intentions.PhpAddDocCommentForFieldsPanel;
import com.jetbrains.php.lang.intentions.PhpGenerateDocOption;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Subclasses decide which fields are offered, build the accessor text and report whether setters
 * or getters are produced, which in turn decides which option controls the chooser shows.
 */
public abstract class PhpGenerateFieldAccessorHandlerBase implements LanguageCodeInsightActionHandler {

  /**
   * Written by chooseMembers from the chooser checkbox or the test customizer, and exposed through
   * isFluentSetters; stays false until a chooser run.
   */
  private boolean myFluentSetters = false;
  /**
   * Read by isPhpDocNeeded; stays ALWAYS until chooseMembers overwrites it with the dialog or
   * customizer choice.
   */
  private PhpGenerateDocOption myPhpDocOption = PhpGenerateDocOption.ALWAYS;

  /**
   * Static, so a customizer set once applies to every handler instance until it is reset with
   * null; it is consulted only in headless mode.
   */
  @TestOnly
  private static @Nullable Customizer ourCustomizer;

  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    // Rejecting non-PHP files here is what lets invoke cast the file to PhpFile without a check.
    if (!(file instanceof PhpFile)) {
      return false;
    }

    PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    // Interfaces and enums are excluded, so the action is available only inside regular classes
    // and traits.
    return phpClass != null && !phpClass.isInterface() && !phpClass.isEnum();
  }

  @Override
  public void invoke(final @NotNull Project project, final @NotNull Editor editor, final @NotNull PsiFile psiFile) {
    final PhpFile phpFile = (PhpFile)psiFile;
    final PhpClass targetClass = PhpCodeEditUtil.findClassAtCaret(editor, phpFile);
    // The caret may sit outside any class when the handler is invoked without isValidFor being
    // checked first.
    if (targetClass == null) {
      return;
    }

    PhpNamedElementNode[] fieldsToShow = collectFields(targetClass);
    if (fieldsToShow.length == 0) {
      // In headless runs no hint is shown; the handler just returns.
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor, getErrorMessage());
      }
      return;
    }

    // A null result means the dialog was cancelled; an empty array means it was confirmed with
    // nothing selected.
    PhpNamedElementNode[] members = chooseMembers(fieldsToShow, true, psiFile.getProject());

    if (members == null || members.length == 0) {
      return;
    }

    // Computed before the write action; -1 means no anchor was found, and then nothing is
    // inserted.
    final int insertPos = getSuitableEditorPosition(editor, phpFile);

    // The settings object is changed in place so that reformatting the inserted range does not
    // keep raw line breaks or blank lines, and it is restored after the write action.
    final CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(psiFile, PhpLanguage.INSTANCE);
    boolean currLineBreaks = settings.KEEP_LINE_BREAKS;
    int currBlankLines = settings.KEEP_BLANK_LINES_IN_CODE;
    settings.KEEP_LINE_BREAKS = false;
    settings.KEEP_BLANK_LINES_IN_CODE = 0;

    // startInWriteAction returns false, so the chooser dialog has already closed before this write
    // action modifies the document.
    ApplicationManager.getApplication().runWriteAction(() -> {

      // Counts accessors whose field has its own doc comment; a field with a doc comment that gets
      // both a getter and a setter adds 2. It caps how many inserted doc comments are gathered for
      // importing.
      int insertedElementCount = 0;
      PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();

      // All accessor text is collected first so the document gets a single insert and a single
      // reformat.
      StringBuffer textBuf = new StringBuffer();
      for (PhpNamedElementNode member : members) {
        PsiElement psiElement = member.getPsiElement();
        PhpAccessorMethodData[] accessors = createAccessors(targetClass, psiElement);
        for (PhpAccessorMethodData accessor : accessors) {
          // createAccessors may leave null slots, for example when one of a field's accessors is
          // not produced.
          if (accessor == null) {
            continue;
          }
          PhpDocComment comment = accessor.getDocComment();
          // Accessor doc comments are only handled for Field members; other elements contribute
          // just their method text.
          if (comment != null && psiElement instanceof Field field) {
            if (isPhpDocNeeded(accessor)) {
              textBuf.append(comment.getText());
            }
            PhpDocComment originalComment = field.getDocComment();
            if (originalComment != null) {
              // The field's original doc comment is passed to the resolver before insertion, and
              // the matching inserted comments are collected later for importReferences.
              resolver.processElement(originalComment);
              insertedElementCount++;
            }
          }

          // Each method starts on a new line after any preceding doc comment or method.
          textBuf.append('\n');
          textBuf.append(accessor.getMethod().getText());
        }
      }


      // Nothing is inserted when every accessor was null or no insertion anchor was found.
      if (!textBuf.isEmpty() && insertPos >= 0) {
        editor.getDocument().insertString(insertPos, textBuf);
        // The end offset covers exactly the inserted text; inserting 300 characters at 120
        // reformats the range 120 to 420.
        int endPos = insertPos + textBuf.length();
        CodeStyleManager.getInstance(project).reformatText(phpFile, insertPos, endPos);
        // Committing updates the PSI from the reformatted document, so collectInsertedElements can
        // walk the new elements.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        List<PsiElement> insertedElements = collectInsertedElements(psiFile, insertPos, insertedElementCount);
        if (insertedElements != null && !insertedElements.isEmpty()) {
          // The use-statement scope is taken from the first inserted doc comment and is used for
          // all of them.
          PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(insertedElements.get(0));
          if (scope != null) {
            resolver.importReferences(scope, insertedElements);
          }
        }
      }
    });

    // Restores the values saved before the write action, so the user's code style is left as it
    // was.
    settings.KEEP_LINE_BREAKS = currLineBreaks;
    settings.KEEP_BLANK_LINES_IN_CODE = currBlankLines;
  }

  /**
   * Returns true for ALWAYS. For WITHOUT_DECLARED_TYPE, a getter needs a doc comment only when it
   * has no return type, and a setter only when its first parameter has no type. A setter without
   * parameters, and every other option, gives false.
   */
  private boolean isPhpDocNeeded(@NotNull PhpAccessorMethodData accessor) {
    if (myPhpDocOption == PhpGenerateDocOption.ALWAYS) {
      return true;
    }
    if (myPhpDocOption == PhpGenerateDocOption.WITHOUT_DECLARED_TYPE) {
      if (accessor.getAccessorType() == PhpAccessorMethodData.Type.GETTER) {
        return accessor.getMethod().getTypeDeclaration() == null;
      }
      Parameter parameter = accessor.getMethod().getParameter(0);
      if (parameter != null) {
        return parameter.getTypeDeclaration() == null;
      }
    }
    return false;
  }

  /**
   * Starts at the element at the insertion offset and walks the following non-whitespace siblings,
   * keeping PhpDocComment nodes until count are found. It returns null when no element sits at
   * that offset, and an empty list when count is 0.
   */
  private static @Nullable List<PsiElement> collectInsertedElements(@NotNull PsiFile file, int startPos, int count) {
    PsiElement element = file.findElementAt(startPos);
    if (element == null) {
      return null;
    }
    List<PsiElement> inserted = new ArrayList<>(count);
    for (PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, false);
         sibling != null && inserted.size() < count;
         sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true)) {
      if (sibling instanceof PhpDocComment) {
        inserted.add(sibling);
      }
    }
    return inserted;
  }

  /**
   * Returns the accessors for one chosen field; entries may be null and are skipped by invoke.
   */
  protected abstract PhpAccessorMethodData[] createAccessors(PhpClass targetClass, PsiElement field);

  /**
   * Filters the class's non-constant own fields in collectFields; false hides a field from the
   * chooser.
   */
  protected abstract boolean isSelectable(PhpClass phpClass, Field phpField);

  /**
   * Shown as an error hint when collectFields finds no selectable field.
   */
  protected abstract @Nls String getErrorMessage();

  /**
   * True makes the chooser add the fluent-setters checkbox, the doc comment panel and the settings
   * link.
   */
  protected abstract boolean containsSetters();

  /**
   * With both this and containsSetters false, the chooser shows no extra option controls.
   */
  protected boolean containsGetters() {
    return false;
  }

  @Override
  public boolean startInWriteAction() {
    // False lets invoke show the modal chooser before it opens its own write action.
    return false;
  }

  /**
   * Create list of the selected fields for processing
   *
   * @param members             - items for select
   * @param allowEmptySelection whether the chooser may be confirmed with nothing selected
   * @param project             current project
   * @return selected fields or null if there are no selected fields or interface is canceled
   */
  protected PhpNamedElementNode @Nullable [] chooseMembers(final PhpNamedElementNode[] members,
                                                           final boolean allowEmptySelection,
                                                           final Project project) {
    // Nodes arrive sorted by name from collectFields and are put back into source order before
    // they are shown or returned.
    PhpNamedElementNode[] nodes = fixOrderToBeAsOriginalFiles(members).toArray(new PhpNamedElementNode[members.length]);

    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      // Headless runs return every node unchosen; without a customizer, fluent setters are off and
      // doc comments are always generated.
      myFluentSetters = ourCustomizer != null && ourCustomizer.isFluentSetters();
      myPhpDocOption = ourCustomizer != null ? ourCustomizer.getPhpDocOption() : PhpGenerateDocOption.ALWAYS;
      return nodes;
    }
    MyMemberChooser chooser = new MyMemberChooser(nodes, allowEmptySelection, project, containsSetters(), containsGetters());
    chooser.setTitle(PhpBundle.message("choose.properties"));
    chooser.setCopyJavadocVisible(false);
    chooser.show();
    final List<PhpNamedElementNode> list = chooser.getSelectedElements();
    // The options are read even after a cancel, though invoke then returns without using them.
    myFluentSetters = chooser.isFluentSetters();
    myPhpDocOption = chooser.getDocOption();
    return list == null ? null : list.toArray(new PhpNamedElementNode[0]);
  }

  /**
   * Create list of the fields for processing
   *
   * @param phpClass target object
   * @return list of the fields
   */
  protected PhpNamedElementNode @NotNull [] collectFields(@NotNull PhpClass phpClass) {
    // Keyed by field name, so nodes come out alphabetically and a repeated name keeps only the
    // last field put.
    TreeMap<String, PhpNamedElementNode> nodes = new TreeMap<>();
    Field[] fields = phpClass.getOwnFields();
    for (final Field field : fields) {
      // Constants are dropped before the subclass filter is asked.
      if (!field.isConstant()) {
        if (isSelectable(phpClass, field)) {
          nodes.put(field.getName(), new PhpNamedElementNode(field));
        }
      }
    }
    return nodes.values().toArray(new PhpNamedElementNode[0]);
  }

  public static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(final PhpNamedElementNode[] selected) {
    final List<PhpNamedElementNode> newSelected = new ArrayList<>(Arrays.asList(selected));
    // Orders nodes from the same file by text offset, so offsets 40 and 15 give 25 and the second
    // node sorts first; nodes from different files are ordered by file name.
    newSelected.sort((o1, o2) -> {
      final PsiElement psiElement = o1.getPsiElement();
      final PsiElement psiElement2 = o2.getPsiElement();
      final PsiFile containingFile = psiElement.getContainingFile();
      final PsiFile containingFile2 = psiElement2.getContainingFile();
      if (containingFile == containingFile2) {
        return psiElement.getTextOffset() - psiElement2.getTextOffset();
      }
      else {
        return containingFile.getName().compareTo(containingFile2.getName());
      }
    });

    return newSelected;
  }

  /**
   * Walks up from the element at the caret. A field list or method ancestor makes the text go
   * right after that member. On reaching the class, it scans backwards from the class child
   * containing the caret for a member or opening brace, and otherwise falls back to the class's
   * own opening brace. It returns -1 when no class ancestor exists.
   */
  private static int getSuitableEditorPosition(Editor editor, PhpFile phpFile) {
    final int currConstOffset = editor.getCaretModel().getOffset();
    PsiElement currElement = phpFile.findElementAt(currConstOffset);
    if (currElement != null) {
      PsiElement parent = currElement.getParent();
      PsiElement prevParent = currElement;
      while (parent != null && !(parent instanceof PhpFile)) {
        if (isClassMember(parent)) {
          return getNextPos(parent);
        }
        if (parent instanceof PhpClass) {
          // Here prevParent is the class child on the caret's path, so its earlier siblings are
          // the members above the caret.
          while (prevParent != null) {
            if (isClassMember(prevParent) || PhpPsiUtil.isOfType(prevParent, PhpTokenTypes.chLBRACE)) {
              return getNextPos(prevParent);
            }
            prevParent = prevParent.getPrevSibling();
          }

          // Reached when no member or brace precedes the caret inside the class.
          PsiElement classChild = parent.getFirstChild();
          while (classChild != null) {
            if (PhpPsiUtil.isOfType(classChild, PhpTokenTypes.chLBRACE)) {
              return getNextPos(classChild);
            }
            classChild = classChild.getNextSibling();
          }
        }
        // Tracks the child one level below the next parent checked.
        prevParent = parent;
        parent = parent.getParent();
      }
    }
    return -1;
  }

  private static boolean isClassMember(PsiElement element) {
    return element instanceof PhpClassFieldsList || element instanceof Method;
  }

  /**
   * Uses the next sibling's offset so the text lands directly after the element; -1 when the
   * element is the last child.
   */
  private static int getNextPos(PsiElement element) {
    final PsiElement next = element.getNextSibling();
    return next != null ? next.getTextOffset() : -1;
  }

  public boolean isFluentSetters() {
    return myFluentSetters;
  }

  /**
   * Test hook that supplies the chooser options when no dialog can be shown.
   */
  public interface Customizer {
    boolean isFluentSetters();

    default PhpGenerateDocOption getPhpDocOption() {
      return PhpGenerateDocOption.ALWAYS;
    }
  }

  @TestOnly
  public static void setCustomizer(@Nullable Customizer customizer) {
    ourCustomizer = customizer;
  }

  private static class MyMemberChooser extends MemberChooser<PhpNamedElementNode> {

    /**
     * PropertiesComponent key that keeps the fluent checkbox state between invocations in the same
     * project.
     */
    private static final String GENERATE_FLUENT_SETTERS_LAST_SELECTED =
      MyMemberChooser.class.getName() + ".fluent.setters.last.selected";

    private final Project myProject;

    /**
     * Null when the subclass produces no setters, because the checkbox is then never created.
     */
    private final @Nullable JCheckBox myFluentSettersBox;
    private final PhpAddDocCommentForFieldsPanel myDocCommentPanel;

    protected MyMemberChooser(PhpNamedElementNode @NotNull [] nodes,
                              final boolean allowEmptySelection,
                              @NotNull final Project project,
                              boolean containsSetters,
                              boolean containsGetters) {
      super(nodes, allowEmptySelection, true, project);
      myProject = project;
      myDocCommentPanel = new PhpAddDocCommentForFieldsPanel(myProject);
      // The option controls must be assigned before init() so the dialog builds them into its
      // layout.
      myOptionControls = getAdditionalControls(project, containsSetters, containsGetters);
      // Relies on the checkbox being the first control, which getAdditionalControls guarantees
      // when setters exist.
      myFluentSettersBox = findFluentSettersCheckBox(getOptionControls());
      if (myFluentSettersBox != null) {
        myFluentSettersBox.setSelected(PropertiesComponent.getInstance(myProject).getBoolean(GENERATE_FLUENT_SETTERS_LAST_SELECTED));
      }
      setupMemberFiltering();
      init();
    }

    /**
     * Order matters: the fluent checkbox must come first, because findFluentSettersCheckBox only
     * inspects index 0.
     */
    private JComponent @NotNull [] getAdditionalControls(Project project, boolean containsSetters, boolean containsGetters) {
      final Collection<JComponent> components = new ArrayList<>();

      if (containsSetters) {
        JCheckBox fluentSettersBox = new JCheckBox(PhpBundle.message("fluent.setters"));
        // The mnemonic is the first character of the localized label.
        fluentSettersBox.setMnemonic(PhpBundle.message("fluent.setters").charAt(0));
        components.add(fluentSettersBox);
      }

      if (containsGetters || containsSetters) {
        components.add(myDocCommentPanel.getPanel());

        HyperlinkLabel settingsLink = new HyperlinkLabel(PhpBundle.message("getters.setters.configure"));
        settingsLink.addHyperlinkListener(new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            PhpUiUtil.editConfigurable(project, new PhpCodeStyleConfigurable(CodeStyle.getSettings(project),
                                                                             CodeStyle.getSettings(project)) {
              @Override
              protected @NotNull CodeStyleAbstractPanel createPanel(@NotNull CodeStyleSettings settings) {
                final CodeStyleAbstractPanel panel = super.createPanel(settings);
                assert panel instanceof PhpCodeStyleMainPanel;
                ((PhpCodeStyleMainPanel)panel).changeTab(PhpBundle.message("php.generation.code.style.title"));
                return panel;
              }
            });
          }
        });

        components.add(settingsLink);
      }

      return components.toArray(new JComponent[0]);
    }

    private void setupMemberFiltering() {
      if (myFluentSettersBox != null) {
        // Computed once from the full element list, so toggling the box back and forth does not
        // narrow it further.
        final PhpNamedElementNode[] nonStatic = filterNonStatic();
        myFluentSettersBox.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The selection is copied before resetElements replaces the list, then reapplied
            // afterwards.
            final HashSet<PhpNamedElementNode> currSelectedList = (HashSet<PhpNamedElementNode>)MyMemberChooser.this.mySelectedElements.clone();
            // When the box is checked only non-static fields are offered; unchecking restores
            // every field.
            MyMemberChooser.this.resetElements(MyMemberChooser.this.myFluentSettersBox.isSelected()
                                               ? nonStatic
                                               : MyMemberChooser.this.myElements);
            PropertiesComponent.getInstance(myProject)
              .setValue(GENERATE_FLUENT_SETTERS_LAST_SELECTED, MyMemberChooser.this.myFluentSettersBox.isSelected());
            MyMemberChooser.this.selectElements(currSelectedList.toArray(new PhpNamedElementNode[0]));
          }
        });
      }
    }

    /**
     * Keeps only nodes whose element is a Field without the static modifier.
     */
    private PhpNamedElementNode[] filterNonStatic() {
      final List<PhpNamedElementNode> result = new ArrayList<>();
      for (PhpNamedElementNode node : myElements) {
        final PsiElement psi = node.getPsiElement();
        if (psi instanceof Field && !(((Field)psi).getModifier().isStatic())) {
          result.add(node);
        }
      }
      return result.toArray(new PhpNamedElementNode[0]);
    }

    public boolean isFluentSetters() {
      return myFluentSettersBox != null && myFluentSettersBox.isSelected();
    }

    PhpGenerateDocOption getDocOption() {
      return myDocCommentPanel.getDocOption();
    }

    @Override
    protected void doOKAction() {
      // The panel's choice is applied before the dialog closes, and remembered only after the base
      // OK handling runs.
      myDocCommentPanel.apply();
      super.doOKAction();
      myDocCommentPanel.rememberChoices();
    }
  }

  /**
   * Returns the first control only when it is a JCheckBox; null for a missing, empty or
   * differently ordered array.
   */
  private static @Nullable JCheckBox findFluentSettersCheckBox(final JComponent @Nullable [] optionControls) {
    if (optionControls != null && optionControls.length > 0 && optionControls[0] instanceof JCheckBox) {
      return (JCheckBox)optionControls[0];
    }
    return null;
  }
}
