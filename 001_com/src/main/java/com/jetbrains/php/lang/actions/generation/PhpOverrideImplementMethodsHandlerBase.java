/*
 * Implements the PHP override/implement-methods action. It finds the class at the caret and
 * collects inherited methods the class does not declare itself. It then picks the methods to
 * generate: from a chooser dialog, from a test customizer, or all of them when headless. For each
 * chosen method it builds overriding text and feeds that method's attributes, parameters, doc
 * comment and return type to one shared reference resolver. The text is inserted at a position
 * derived from the caret, reformatted and committed, and the resolver then imports the class
 * references the new methods need. Subclasses supply the dialog title, the empty-result hint and
 * the per-method doc comment, and may narrow which classes and methods qualify.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.util.MemberChooser;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.classes.PhpIncorrectMagicMethodSignatureInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler {
  /**
   * Consulted only in headless mode to decide the selection and options; set through setCustomizer
   * and shared by all handler instances.
   */
  @TestOnly
  @Nullable
  private static Customizer ourCustomizer;

  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    // The action is offered only when the caret is inside a class that passes isValidClass.
    final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    return phpClass != null && isValidClass(phpClass);
  }

  /**
   * By default interfaces are rejected; subclasses may widen or narrow this.
   */
  protected boolean isValidClass(@NotNull final PhpClass phpClass) {
    return !phpClass.isInterface();
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile psiFile) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");
    // Captured before any edit, because the insertion point is later derived from this element and
    // its surroundings.
    final PsiElement at = psiFile.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, psiFile);
    if (me == null) return;

    final Map<String, Method> methodsToOverride = getMethodsToOverride(project, me);
    // With no candidates nothing is inserted; the hint is skipped when headless because there is
    // no editor UI to show it in.
    if (methodsToOverride.isEmpty()) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor, getNoCandidatesHintMessage());
      }
      return;
    }

    final PhpOverrideImplementMethodsHandlerBase.MethodsToOverrideInfo info =
      selectMethodsToOverride(project, methodsToOverride, getDialogTitle(), false);

    // Null means the chooser was closed without OK, so nothing is generated.
    if (info == null)
      return;

    // Names are kept so the inserted methods can be found again after the document is modified and
    // committed.
    final Set<CharSequence> methodNames = new HashSet<>();
    // One resolver accumulates references from every selected method so a single import pass can
    // run after insertion, skipping internal attribute references.
    final PhpClassReferenceResolver resolver = new PhpIgnoreInternalAttributesReferenceResolver();
    final StringBuilder text = new StringBuilder();
    for (Method method : info.getSelectedMembers()) {
      final Parameter[] parameters = method.getParameters();
      processAttributes(method, resolver);

      for (final Parameter parameter : parameters) {
        resolver.processElement(parameter, false);
        processAttributes(parameter, resolver);
      }

      final PhpDocComment comment = createChildPhpDocComment(method);
      if (comment != null) {
        resolver.processElement(comment);
      }
      final PsiElement returnType = method.getTypeDeclaration();
      if (returnType != null) {
        resolver.processElement(returnType);
      }

      methodNames.add(method.getNameCS());
      // Methods are separated by a newline, with none before the first one.
      if (!text.isEmpty()) {
        text.append("\n");
      }

      // When types should not be generated for this magic method, its text omits type
      // declarations; otherwise the overriding text is built against the target class me.
      if (!PhpIncorrectMagicMethodSignatureInspection.shouldGenerateTypesForMagicMethod(project, method)) {
        text.append(PhpCodeUtil.createOverridingMethodTextWithoutTypeDeclarations(
          method, null, info.getDocOption(), info.isAddOverride()));
      }
      else {
        text.append(PhpCodeUtil.createOverridingMethodText(me, method, info.getDocOption(), info.isAddOverride()));
      }
    }

    PsiElement child = null;
    // If the caret is inside a method or field list, the default insertion point is the element
    // right after that member, skipping one whitespace. For example, with the caret inside foo(),
    // the new methods land directly after foo().
    final PsiElement member = at == null ? null : PhpPsiUtil.getParentByCondition(at, false, CLASS_MEMBER);
    if (member != null) {
      child = member.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }

    // Whitespace directly in the class can itself be the insertion point. Scanning forward must
    // reach a field, a method or a closing brace before any opening brace; meeting an opening
    // brace first means the whitespace is not inside the class body.
    if (at instanceof PsiWhiteSpace && at.getParent() == me) {
      boolean okplace = false;
      for (PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling()) {
        if (e instanceof Field ||e instanceof Method) {
          okplace = true;
          break;
        }
        final IElementType type = e.getNode().getElementType();
        if (type == PhpTokenTypes.chLBRACE) {
          break;
        } else if (type == PhpTokenTypes.chRBRACE) {
          okplace = true;
          break;
        }
      }
      if (okplace) {
        child = at;
      }
    }

    // Fallback is the class's last child; the extra trailing newline separates the inserted text
    // from it.
    if (child == null) {
      child = me.getLastChild();
      text.append("\n");
    }
    
    if (child != null) {
      ASTNode childNode = child.getNode();
      assert childNode != null;
      ASTNode prevNode = childNode.getTreePrev();

      if (prevNode != null) {
        // A line comment right before the insertion point would otherwise share its line with the
        // inserted text, so a leading newline is added.
        if (prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
          text.insert(0, '\n');
        } else if (prevNode.getElementType() == PhpDocStubElementTypes.DOC_COMMENT) {
          child = prevNode.getPsi();
        }
      }
    }

    assert child != null;
    final int textOffset = child.getTextRange().getStartOffset();
    // The marker starts empty and is greedy to the right so it grows over the inserted text; its
    // final range bounds the reformat, extended by one character.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);
    // insertStringAtCaret writes at the caret, so the caret must sit at the insertion offset
    // first.
    editor.getCaretModel().moveToOffset(textOffset);
    ApplicationManager.getApplication().runWriteAction(() -> {
      // Computed from the class before the text is inserted; null disables the import step.
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(me);

      EditorModificationUtil.insertStringAtCaret(editor, text.toString());
      // Committing makes the PSI reflect the inserted text, which the reformat and the later
      // method lookup depend on.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      CodeStyleManager.getInstance(project)
        .reformatText(psiFile, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);

      // The class is found again by name in the committed file, and its own methods are matched
      // against the generated names.
      final List<PsiElement> insertedMethods = collectInsertedMethods(psiFile, me.getNameCS(), methodNames);
      if (insertedMethods != null && scopeHolder != null) {
        resolver.importReferences(scopeHolder, insertedMethods);
      }
    });
  }

  /**
   * Attributes contribute references only when the project's language level supports attributes.
   */
  private static void processAttributes(@NotNull PhpAttributesOwner parameter, PhpClassReferenceResolver resolver) {
    if (PhpLanguageFeature.ATTRIBUTES.isSupported(parameter.getProject())) {
      parameter.getAttributes().forEach(resolver::processElement);
    }
  }

  /**
   * Walks the class hierarchy in processing order. For inherited methods the first declaration
   * seen for a name decides the outcome; a later declaration of the same name is ignored even if
   * the first was rejected by canOverrideOrImplement. Methods of the class from getObject are then
   * added for names still missing. Finally every name the class declares itself is removed.
   * Example: B extends A, A has foo and bar, and B declares foo, so the result holds bar plus any
   * getObject methods not named foo. Insertion order is preserved.
   */
  @NotNull
  public Map<String, Method> getMethodsToOverride(@NotNull Project project, final PhpClass me) {
    Map<String, Method> methodsToOverride = new LinkedHashMap<>();
    List<Method> ownMethods = new ArrayList<>();
    Collection<String> processedMethods = new HashSet<>();

    PhpClassHierarchyUtils.processMethods(me, me, (element, baseClass, subClass) -> {
      final Method method = element;
      if (baseClass != subClass) {
        final String name = method.getName();
        if (processedMethods.add(name)) {
          if (canOverrideOrImplement(subClass, method)) {
            methodsToOverride.put(name, method);
          }
        }
      }
      else {
        ownMethods.add(method);
      }
      return true;
    }, false, false);

    final PhpClass obj = PhpClassHierarchyUtils.getObject(project);
    if (obj != null) {
      for (Method method : obj.getMethods()) {
        if (!methodsToOverride.containsKey(method.getName())) {
          methodsToOverride.put(method.getName(), method);
        }
      }
    }

    for (Method m : ownMethods) {
      methodsToOverride.remove(m.getName());
    }

    return methodsToOverride;
  }

  @Nullable
  public static PhpOverrideImplementMethodsHandlerBase.MethodsToOverrideInfo selectMethodsToOverride(@NotNull Project project,
                                                                                                     Map<String, Method> methodsToOverride,
                                                                                                     @Nls String title,
                                                                                                     boolean preselectAll) {
    PhpDocCreationOption docOption;
    Collection<PhpNamedElementNode> selectedElements = new ArrayList<>();
    boolean addOverride = false;
    // Interactive path: every candidate is offered; preselectAll only decides whether all are
    // selected up front.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      for (final Method m : methodsToOverride.values()) {
        selectedElements.add(new PhpNamedElementNode(m));
      }
      final MyMemberChooser chooser = getMethodChooser(project, selectedElements, title);
      if (preselectAll) {
        chooser.selectElements(selectedElements.toArray(ClassMember.EMPTY_ARRAY));
      }
      chooser.show();
      // Any exit code other than 0 means the dialog was not confirmed.
      if (chooser.getExitCode() != 0) {
        return null;
      }
      docOption = chooser.getDocOption();
      addOverride = chooser.isAddOverride();
      Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // A null selection becomes an empty list, so the caller generates nothing.
      if (selected == null) {
        selectedElements = Collections.emptyList();
      }
      else {
        selected = fixOrderToBeAsOriginalFiles(selected);
        selectedElements = selected;
      }
    }
    else {
      // In headless mode a test customizer filters the candidates and supplies the options.
      if (ourCustomizer != null) {
        docOption = ourCustomizer.getDocCreationOption();
        addOverride = ourCustomizer.isAddOverride();
        for (Method m : methodsToOverride.values()) {
          if (ourCustomizer.shouldOverrideOrImplement(m)) {
            selectedElements.add(new PhpNamedElementNode(m));
          }
        }
      }
      else {
        // Headless without a customizer selects every candidate, with COPY_IF_ABSTRACT docs and no
        // override attribute.
        docOption = PhpDocCreationOption.COPY_IF_ABSTRACT;
        for (final Method m : methodsToOverride.values()) {
          selectedElements.add(new PhpNamedElementNode(m));
        }
      }
      selectedElements = fixOrderToBeAsOriginalFiles(selectedElements);
    }
    return new PhpOverrideImplementMethodsHandlerBase.MethodsToOverrideInfo(selectedElements, docOption, addOverride);
  }

  /**
   * Matches the class member enclosing the caret, which is used as the anchor for the default
   * insertion point.
   */
  private static final Condition<PsiElement> CLASS_MEMBER = element ->
    element instanceof Method || element instanceof PhpClassFieldsList;

  @NotNull
  public static MyMemberChooser getMethodChooser(
    @NotNull Project project,
    @NotNull Collection<PhpNamedElementNode> selectedElements,
    @NotNull @Nls String dialogTitle) {
    return new MyMemberChooser(selectedElements.toArray(new PhpNamedElementNode[0]), project, dialogTitle);
  }

  @Nullable
  protected abstract PhpDocComment createChildPhpDocComment(@NotNull Method method);

  /**
   * Returns null for a non-PHP file or when no class with the given name is found; the caller then
   * skips importing.
   */
  @Nullable
  private static List<PsiElement> collectInsertedMethods(@NotNull final PsiFile file,
                                                         @NotNull final CharSequence className,
                                                         @NotNull final Set<CharSequence> methodNames) {
    if (!(file instanceof PhpFile)) return null;

    final PhpClass clazz = PhpPsiUtil.findClass((PhpFile)file, aClass -> PhpLangUtil.equalsClassNames(aClass.getNameCS(), className));
    if (clazz == null) return null;

    final List<PsiElement> insertedMethods = new ArrayList<>();
    for (final Method method : clazz.getOwnMethods()) {
      if (methodNames.contains(method.getNameCS())) {
        insertedMethods.add(method);
      }
    }
    return insertedMethods;
  }

  /**
   * Sorts a copy, so the caller's collection is left as is. Elements in the same file are ordered
   * by text offset and elements in different files by file name. Example: offsets 120 and 40 in
   * A.php sort as 40, 120, and both come before any element from Z.php. List.sort is stable, so
   * different files with equal names keep their relative order.
   */
  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected) {
    selected = new ArrayList<>(selected);
    ((List<PhpNamedElementNode>)selected).sort((o1, o2) -> {
      final PsiElement psiElement = o1.getPsiElement();
      final PsiElement psiElement2 = o2.getPsiElement();
      final PsiFile containingFile = psiElement.getContainingFile();
      final PsiFile containingFile2 = psiElement2.getContainingFile();
      if (containingFile == containingFile2) {
        return psiElement.getTextOffset() - psiElement2.getTextOffset();
      }
      return containingFile.getName().compareTo(containingFile2.getName());
    });
    return selected;
  }

  @Nls
  protected abstract String getNoCandidatesHintMessage();

  /**
   * Methods that exist only as doc-comment declarations are excluded, as are methods
   * PhpClassHierarchyUtils.methodCanHaveOverride rejects.
   */
  protected boolean canOverrideOrImplement(PhpClass baseClass, final Method method) {
    if (!(method instanceof PhpDocMethod) && PhpClassHierarchyUtils.methodCanHaveOverride(method)) {
      return true;
    }
    return false;
  }

  @Nls
  protected abstract String getDialogTitle();

  /**
   * invoke shows a modal dialog and opens its own write action for the edit, so it must not start
   * inside one.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @TestOnly
  public static void setCustomizer(@Nullable Customizer customizer) {
    ourCustomizer = customizer;
  }

  /**
   * The defaults match the headless behavior without a customizer; tests subclass this to change
   * the selection or options.
   */
  public static class Customizer {
    public PhpDocCreationOption getDocCreationOption() {
      return PhpDocCreationOption.COPY_IF_ABSTRACT;
    }

    public boolean isAddOverride() {
      return false;
    }

    public boolean shouldOverrideOrImplement(@NotNull Method m) {
      return true;
    }
  }

  /**
   * Both options are stored per project under the two property keys. They are read when the dialog
   * is built and written only on OK, so a cancelled dialog leaves them unchanged.
   */
  public static class MyMemberChooser extends MemberChooser<PhpNamedElementNode> {
    private static final String PHP_DOC_PROPERTY = "php.override.implement.member.chooser.php.doc";
    private static final String OVERRIDE_PROPERTY = "php.override.implement.member.chooser.override";
    private final Project myProject;
    private final PhpAddDocOptionsForm myOptionsForm;
    private final PhpAddOverrideForm myOverrideForm;

    MyMemberChooser(final PhpNamedElementNode[] elements, @NotNull Project project, @NotNull @Nls String title) {
      super(false, true, project, false, null, null);
      myProject = project;
      setTitle(title);
      setCopyJavadocVisible(false);
      myOptionsForm = new PhpAddDocOptionsForm();
      myOverrideForm = new PhpAddOverrideForm();
      // The option controls are assigned before init() so the dialog is built with them; the
      // override form appears only when the project supports the Override attribute.
      myOptionControls = PhpLanguageFeature.ATTRIBUTE_OVERRIDE.isSupported(myProject)
        ? new JComponent[] {myOptionsForm.getTopPanel(), myOverrideForm.getTopPanel()}
        : new JComponent[] {myOptionsForm.getTopPanel()};
      resetElements(elements);
      init();
      // A stored doc option or override flag restores the user's previous choice for this project.
      myOptionsForm.init(PropertiesComponent.getInstance(myProject).getValue(PHP_DOC_PROPERTY));
      myOverrideForm.init(PropertiesComponent.getInstance(myProject).getBoolean(OVERRIDE_PROPERTY));
    }

    @Override
    public void dispose() {
      // The option forms are disposed together with the dialog.
      super.dispose();
      Disposer.dispose(myOptionsForm);
      Disposer.dispose(myOverrideForm);
    }

    public PhpDocCreationOption getDocOption() {
      return myOptionsForm.getDocOption();
    }

    public boolean isAddOverride() {
      // Support is checked again, so a stored true is ignored on projects without the Override
      // attribute.
      return PhpLanguageFeature.ATTRIBUTE_OVERRIDE.isSupported(myProject) && myOverrideForm.isAddOverride();
    }

    @Override
    protected void doOKAction() {
      super.doOKAction();
      // Saved only after the base OK handling, and only on confirmation.
      PropertiesComponent.getInstance(myProject).setValue(PHP_DOC_PROPERTY, myOptionsForm.getDocOption().name());
      PropertiesComponent.getInstance(myProject).setValue(OVERRIDE_PROPERTY, myOverrideForm.isAddOverride());
    }
  }

  /**
   * Carries the chooser result from selectMethodsToOverride to invoke.
   */
  public static class MethodsToOverrideInfo {
    private final Collection<PhpNamedElementNode> mySelectedMembers;
    private final PhpDocCreationOption myDocOption;
    private final boolean myAddOverride;

    MethodsToOverrideInfo(Collection<PhpNamedElementNode> selectedMembers, PhpDocCreationOption docOption, Boolean addOverride) {
      mySelectedMembers = selectedMembers;
      myDocOption = docOption;
      myAddOverride = addOverride;
    }

    public Collection<Method> getSelectedMembers() {
      // The cast holds because every node handed to this class is created from a Method.
      return ContainerUtil.map(mySelectedMembers, node -> (Method)node.getPsiElement());
    }

    public PhpDocCreationOption getDocOption() {
      return myDocOption;
    }

    public boolean isAddOverride() {
      return myAddOverride;
    }
  }

  public static class PhpIgnoreInternalAttributesReferenceResolver extends PhpClassReferenceResolver {
    @Override
    protected boolean skipReference(@NotNull String fqn, @NotNull PhpReference reference) {
      // Adds internal attributes to the base skip rules, so they are never imported.
      return super.skipReference(fqn, reference) || PhpDocUtil.isInternalAttributeFQN(reference.getFQN());
    }
  }
}
