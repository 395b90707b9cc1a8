/*
 * Drives PHP Extract Class from the editor. It resolves the caret to an enclosing class member or,
 * failing that, an enclosing function. It rejects unsupported targets with an error hint, then
 * opens one of two dialogs. For a member, the dialog lists the class's own fields and methods with
 * that member pre-checked. For a function, it lists every non-closure function the visitor reaches
 * in the file, with the caret's function checked. Static helpers also build member lists and a map
 * of which members of a class reference which others.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.lang.ContextAwareActionHandler;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.lang.ElementsHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.codesmells.DependencyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@ApiStatus.Internal
public final class PhpExtractClassHandler implements ElementsHandler, ContextAwareActionHandler {

  @Override
  public boolean isAvailableForQuickList(@NotNull final Editor editor,
                                         @NotNull final PsiFile file,
                                         @NotNull final DataContext dataContext) {
    // The quick-list entry is offered only in PHP files, whatever the caret is on.
    return file instanceof PhpFile;
  }

  @Override
  public boolean isEnabledOnElements(PsiElement[] elements) {
    // Exactly one element must be selected; an empty or multi-element selection disables the
    // action.
    return elements.length == 1 && (elements[0] instanceof Function || elements[0] instanceof PhpClassMember);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    final ScrollingModel scrollingModel = editor.getScrollingModel();
    // Brings the caret into view first, since an error hint may later be anchored at it.
    scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE);

    final CaretModel caretModel = editor.getCaretModel();
    final int position = caretModel.getOffset();
    final PsiElement element = file.findElementAt(position);

    // Class members take priority. The function lookup runs only when no member encloses the
    // caret, and if neither is found the action quietly does nothing.
    PhpNamedElement selectedElement = PhpPsiUtil.getParentOfClass(element, true, PhpClassMember.class);
    if (selectedElement == null) {
      selectedElement = PhpPsiUtil.getParentOfClass(element, true, Function.class);
      if (selectedElement == null) return;
    }

    // Stays null for a plain function, which passes the anonymous-class check in
    // getCannotRefactorMessage.
    PhpClass containingClass = null;
    if (selectedElement instanceof PhpClassMember) {
      containingClass = ((PhpClassMember)selectedElement).getContainingClass();
    }
    String message = getCannotRefactorMessage(selectedElement, containingClass);
    if (message != null) {
      CommonRefactoringUtil.showErrorHint(project,
                                          editor,
                                          message,
                                          PhpBundle.message("dialog.error.title.php.extract.class"),
                                          getHelpID());
      return;
    }

    if (selectedElement instanceof PhpClassMember member) {
      // A member with no containing class opens no dialog.
      if (containingClass != null) {
        List<PhpClassMember> classMembers = getClassMembers(containingClass);
        List<PhpMemberInfo> memberInfos = createClassMembersInfo(classMembers, getPreselectedMembers(member));
        new PhpExtractMembersToClassDialog("", member, memberInfos).show();
      }
    }
    else {
      // This branch is reached only with the result of the Function lookup, so the cast holds.
      final List<PhpFunctionInfo> functions = collectFunctions((Function)selectedElement, selectedElement.getContainingFile());
      new PhpExtractFunctionsToClassDialog((Function)selectedElement, functions).show();
    }
  }

  /**
   * Keeps the input order and drops PHPDoc properties, PHPDoc methods and abstract methods, the
   * same kinds getCannotRefactorMessage rejects. Each remaining member is checked when it is in
   * selectedMembers. For example, [field $a, abstract m(), n()] with {n} selected gives [$a
   * unchecked, n checked].
   */
  public static List<PhpMemberInfo> createClassMembersInfo(List<PhpClassMember> classMembers, Set<PhpClassMember> selectedMembers) {
    return classMembers.stream()
      .filter(e -> !(e instanceof PhpDocProperty) && !(e instanceof PhpDocMethod) && !(e instanceof Method && ((Method)e).isAbstract()))
      .map(e -> {
        PhpMemberInfo phpMemberInfo = new PhpMemberInfo(e);
        phpMemberInfo.setChecked(selectedMembers.contains(e));
        return phpMemberInfo;
      })
      .collect(Collectors.toList());
  }

  /**
   * Only the caret's member starts out checked.
   */
  public static @NotNull Set<PhpClassMember> getPreselectedMembers(@Nullable PhpClassMember selectedMember) {
    return ContainerUtil.newHashSet(selectedMember);
  }

  public static @NotNull List<PhpClassMember> getClassMembers(@NotNull PhpClass containingClass) {
    // Builds a new mutable list from the class's own members, fields first and then methods.
    final List<PhpClassMember> classMembers = new ArrayList<>(Arrays.asList(containingClass.getOwnFields()));
    classMembers.addAll(Arrays.asList(containingClass.getOwnMethods()));
    return classMembers;
  }

  /**
   * For each given member, it searches references within that member's own file. Each reference is
   * then attributed to its nearest enclosing member of the same class and recorded with
   * add(referrer, member). If foo() calls bar() in the same class, the map gets the pair (foo,
   * bar). References from outside such a member, for example from another class, are skipped. The
   * cost is one file-scoped search per member.
   */
  public static DependencyMap<PhpClassMember, PhpClassMember> collectAdjacencyMatrix(Collection<PhpClassMember> members) {
    DependencyMap<PhpClassMember, PhpClassMember> adjacencyMatrix = new DependencyMap<>();

    for (PhpClassMember member : members) {
      for (PsiReference reference : ReferencesSearch
        .search(member, GlobalSearchScope.fileScope(member.getContainingFile())).asIterable()) {
        // The condition accepts only PhpClassMember, so the cast holds; the result is null when no
        // matching member encloses the reference.
        PhpClassMember elementMember = (PhpClassMember)PhpPsiUtil.getParentByCondition(
          reference.getElement(),
          e -> e instanceof PhpClassMember &&
               ((PhpClassMember)e).getContainingClass() == member.getContainingClass()
        );
        if (elementMember == null) continue;
        adjacencyMatrix.add(elementMember, member);
      }
    }

    return adjacencyMatrix;
  }

  private static List<PhpFunctionInfo> collectFunctions(Function selectedFunction, PsiFile file) {
    var collector = new PhpFunctionNodesCollector(selectedFunction);
    // Walks the whole file, not just the selected function's surroundings.
    file.accept(collector);

    return collector.getCollectedNodes();
  }

  @ApiStatus.Internal
  public static final class PhpFunctionNodesCollector extends PhpElementVisitor {
    private final List<PhpFunctionInfo> myCollectedNodes = new SmartList<>();
    /**
     * May be null, in which case nothing is pre-checked.
     */
    private final Function mySelectedFunction;

    @VisibleForTesting
    public PhpFunctionNodesCollector(@Nullable Function selectedFunction) {
      mySelectedFunction = selectedFunction;
    }

    public List<PhpFunctionInfo> getCollectedNodes() {
      return myCollectedNodes;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Recurses into every non-function element so functions nested in classes, namespaces or
      // blocks are still reached.
      element.acceptChildren(this);
    }

    @Override
    public void visitPhpFunction(Function function) {
      if (!function.isClosure()) {
        PhpFunctionInfo functionInfo = new PhpFunctionInfo(function);

        // Identity comparison, so only the caret's exact PSI element is checked.
        if (mySelectedFunction == function) {
          functionInfo.setChecked(true);
        }

        myCollectedNodes.add(functionInfo);
      }
    }
  }

  //Messages
  @NlsContexts.DialogMessage
  @VisibleForTesting
  public static @Nullable String getCannotRefactorMessage(PhpNamedElement namedElement, @Nullable PhpClass containingClass) {
    if (!namedElement.getManager().isInProject(namedElement)) {
      return PhpBundle.message("refactoring.extract.class.error.the.selected.function.should.belong.to.project.sources");
    }
    else if (namedElement instanceof PhpDocMethod) {
      return PhpBundle
        .message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.doc.methods");
    }
    else if (namedElement instanceof Method && ((Method)namedElement).isAbstract()) {
      return PhpBundle
        .message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.abstract.methods");
    }
    else if (namedElement instanceof PhpDocProperty) {
      return PhpBundle
        .message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.doc.properties");
    }
    else if (namedElement instanceof Function && ((Function)namedElement).isClosure()) {
      return PhpBundle
        .message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.anonymous.functions");
    }
    else if (containingClass != null && containingClass.isAnonymous()) {
      return PhpBundle
        .message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.anonymous.classes");
    }
    return null;
  }

  private static String getHelpID() {
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
  }
}
