/*
 * Offers, for a method declared in an interface, an action that adds stubs of that method to
 * implementing classes which lack their own method of that name. The candidate classes come from
 * the project index and are used both to decide whether the action is available and to run it.
 * When invoked, a single candidate is handled at once; otherwise a multi-select popup lets the
 * user pick classes. Stubs are then written inside one write action, and the editor opens the stub
 * added to the last processed class.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.findUsages.PhpGotoTargetRendererProvider;
import com.jetbrains.php.lang.inspections.classes.PhpAddMethodStubsQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImplementMethodIntention extends BaseElementAtCaretIntentionAction {
  @Nls public static final @NlsContexts.Command String ACTION_NAME = PhpBundle.message("implement.method");
  /**
   * Accepts real method declarations but rejects methods declared through doc comments, so a caret
   * on such a doc method finds no target.
   */
  private static final Condition<PsiElement> METHOD_CONDITION = Conditions.and(Method.INSTANCEOF,
                                                                               Conditions.not(PhpDocMethod.class::isInstance));

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    Method method = getMethodAtCaret(element);
    Collection<PhpClass> classes = subClassesWithoutImplementation(project, method).collect(Collectors.toList());
    if (classes.isEmpty()) {
      return; // should never happen
    }
    // In unit test mode the popup is skipped and every candidate class gets a stub, so tests never
    // depend on user selection.
    if (classes.size() == 1 || ApplicationManager.getApplication().isUnitTestMode()) {
      doImplementMethod(project, classes, method);
    } else {
      createClassesChooserBuilder(project, classes, method).createPopup().showInBestPositionFor(editor);
    }
  }

  @NotNull
  private static IPopupChooserBuilder<PhpClass> createClassesChooserBuilder(Project project, Collection<PhpClass> classes, Method method) {
    PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer renderer =
      new PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer(false);
    IPopupChooserBuilder<PhpClass> builder = JBPopupFactory.getInstance()
      .createPopupChooserBuilder(new ArrayList<>(classes))
      .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
      .setRenderer(renderer)
      .setTitle(CodeInsightBundle.message("intention.implement.abstract.method.class.chooser.title"))
      .setItemsChosenCallback((selectedClasses) -> {
        // Wrapping the edit in a command makes the stubs for all chosen classes one undoable step
        // named after the action.
        if (!selectedClasses.isEmpty()) {
          CommandProcessor.getInstance().executeCommand(project, () -> doImplementMethod(project, selectedClasses, method), ACTION_NAME,
                                                        null);
        }
      });
    renderer.installSpeedSearch(builder);

    return builder;
  }

  @Override
  public boolean startInWriteAction() {
    // The popup must be shown outside a write action, and doImplementMethod asks for writable
    // files before it opens its own write action.
    return false;
  }

  private static void doImplementMethod(Project project, Collection<? extends PhpClass> values, Method method) {
    Ref<PhpClass> lastClass = new Ref<>();
    // Classes whose files cannot be made writable are dropped before the write action starts, so
    // the loop below only edits files it may change.
    Collection<PhpClass> writableClasses = ContainerUtil.filter(values, phpClass ->
      PhpQuickFixBase.ensureFileWritableInQuickFix(project, phpClass.getContainingFile().getVirtualFile()));
    WriteAction.run(() -> writableClasses.forEach(phpClass -> {
      // The class is recorded before its stub is added, so after the loop this holds the last
      // class in the order the collection is iterated.
      lastClass.set(phpClass);
      PhpAddMethodStubsQuickFix.addMethodStubs(project, phpClass, Collections.singleton(method));
    }));
    if (!lastClass.isNull()) {
      // The stub is looked up again by name in that class; if none is found, no file is opened.
      Method lastAddedMethod = lastClass.get().findOwnMethodByName(method.getName());
      if (lastAddedMethod != null) {
        PhpCodeUtil.openRelatedFile(project, lastAddedMethod);
      }
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    // limit(1) stops after the first matching subclass, so the availability check does not scan
    // every subclass.
    return subClassesWithoutImplementation(project, getMethodAtCaret(element)).limit(1).count() > 0;
  }

  private static Method getMethodAtCaret(@NotNull PsiElement element) {
    // Searches upward from the element itself and gives up once a Statement is reached, so a caret
    // inside a method body does not resolve to the enclosing method.
    return PhpPsiUtil.getParentByCondition(element, false, METHOD_CONDITION, Statement.INSTANCEOF);
  }

  private static Stream<PhpClass> subClassesWithoutImplementation(@NotNull Project project, @Nullable Method method) {
    if (method == null) {
      return Stream.empty();
    }
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null && containingClass.isInterface()) {
      // Only classes that declare the method themselves are excluded; a class that inherits an
      // implementation from a parent class still counts as a candidate.
      return PhpIndex.getInstance(project).getAllSubclasses(containingClass.getFQN()).stream()
        .filter(e -> !e.isInterface())
        .filter(e -> e.findOwnMethodByName(method.getName()) == null);
    }
    // Methods in ordinary classes, or with no containing class, yield no candidates.
    return Stream.empty();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return ACTION_NAME;
  }

  @NotNull
  @Override
  public String getText() {
    // The menu text is the same as the family name.
    return getFamilyName();
  }
}
