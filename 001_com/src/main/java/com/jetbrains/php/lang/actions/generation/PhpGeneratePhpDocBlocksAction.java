/*
 * Generates PHPDoc comments for the functions, methods, classes, constants and fields of a PHP
 * file that are not already preceded by one. invoke walks the whole file with PhpNodesCollector,
 * which keeps each element whose anchor from getBeforeElement has no doc comment directly before
 * it. The user then picks from these candidates in a MemberChooser, which is shown only outside
 * headless mode; in headless mode every candidate is used. Caret markers are recorded first, then
 * inside one write action each selected element gets a comment inserted before its anchor and
 * reformatted, after which the caret is placed using those markers. PhpDocElement wraps each
 * candidate with the label, icon and grouping parent the chooser shows.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.PsiElementMemberChooserObject;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import icons.PhpIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *    Generates PHPDoc blocks for php classes|fields|constants|methods|functions
 *
 * @see PhpDocCommentGenerator
 */
public final class PhpGeneratePhpDocBlocksAction extends CodeInsightAction {
  private final LanguageCodeInsightActionHandler myHandler = new PhpGeneratePhpDocBlocksActionHandler();

  @Override
  protected @NotNull CodeInsightActionHandler getHandler() {
    return myHandler;
  }

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    return myHandler.isValidFor(editor, psiFile);
  }

  public static final class PhpGeneratePhpDocBlocksActionHandler implements LanguageCodeInsightActionHandler {
    @Override
    public boolean isValidFor(Editor editor, PsiFile file) {
      // The action is offered in any PHP file, whatever the caret position.
      return file instanceof PhpFile;
    }

    @Override
    public void invoke(@NotNull Project project, final @NotNull Editor editor, final @NotNull PsiFile psiFile) {
      PhpNodesCollector visitor = new PhpNodesCollector();
      psiFile.accept(visitor);
      // With nothing to document, an error hint is shown unless the environment is headless, and
      // the file is left unchanged.
      if (visitor.myCollectedNodes.isEmpty()) {
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          HintManager.getInstance().showErrorHint(editor, PhpBundle.message("no.elements.to.generate.phpdoc.for"));
        }
        return;
      }
      // A null selection makes the write action below do nothing.
      List<PhpDocElement> selectedNodes = chooseElements(project, visitor.myCollectedNodes);
      // The markers are taken from the document before any insertion and are handed to
      // tryMoveCaretOnMarker once all comments are added.
      List<RangeMarker> existingMarkers = PhpDocCommentGenerator.collectCaretMarkers(editor.getDocument(), psiFile.getTextRange());

      ApplicationManager.getApplication().runWriteAction(() -> {
        if (selectedNodes != null) {
          for (PhpDocElement node : selectedNodes) {
            addDocCommentFor(project, node.getPsiElement(), editor.getDocument(), psiFile);
          }
          PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, psiFile.getTextRange(), existingMarkers);
        }
      });
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false lets the chooser dialog run before invoke opens its own write action for
      // the edits.
      return false;
    }

    /**
     * Inserts a doc comment ahead of the element's anchor, then finds the comment again by offset
     * so it can be reformatted. Elements with no anchor, or for which no comment can be
     * constructed, are skipped without notice.
     */
    private static void addDocCommentFor(Project project, PsiElement forElement, Document document, PsiFile file) {
      PsiElement beforeElement = getBeforeElement(forElement);
      if (beforeElement == null) {
        return;
      }
      PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(project, forElement, true);
      if (docComment == null) {
        return;
      }

      PsiElement parent = beforeElement.getParent();
      // The offset is taken before the insertion, one past the anchor's start, so that afterwards
      // it falls inside the new comment: an anchor starting at 40 gives 41, which becomes the
      // second character of the comment inserted at 40.
      int atOffset = beforeElement.getTextRange().getStartOffset() + 1;
      parent.addBefore(docComment, beforeElement);
      // The PSI change has to be flushed into the document before findElementAt can see the new
      // text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

      PsiElement atElement = file.findElementAt(atOffset);
      if (atElement != null) {
        // Climbs from the leaf to its enclosing doc comment and stops at the file, so only a doc
        // comment found this way is reformatted.
        PsiElement docParent = PsiTreeUtil.findFirstParent(atElement, true, element -> element instanceof PhpDocComment || element instanceof PhpFile);
        if (docParent instanceof PhpDocComment) {
          CodeStyleManager.getInstance(project).reformatNewlyAddedElement(docParent.getParent().getNode(), docParent.getNode());
        }
      }
    }

    /**
     * Maps an element to the node its doc comment is inserted before. Fields, define calls and
     * const declarations use their parent. A function whose parent is a closure uses the closure's
     * parent, and if that is an assignment, the enclosing Statement instead, or null when there is
     * no Statement. Any other element is its own anchor, and null makes both the collector and the
     * insertion skip the element.
     */
    public static @Nullable PsiElement getBeforeElement(PsiElement element) {
      assert element != null;

      PsiElement beforeElement = element;
      PsiElement parent = element.getParent();
      if (beforeElement instanceof Field || PhpPsiUtil.isOfType(beforeElement, PhpStubElementTypes.DEFINE, PhpStubElementTypes.CONST)) {
        beforeElement = parent;
      }
      else if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
        beforeElement = parent.getParent();
        if (PhpPsiUtil.isOfType(beforeElement, PhpElementTypes.ASSIGNMENT_EXPRESSION)) {
          parent = beforeElement.getParent();
          if (parent instanceof Statement) {
            return parent;
          }
          return null;
        }
      }
      return beforeElement;
    }

    private static @Nullable List<PhpDocElement> chooseElements(Project project, List<PhpDocElement> collectedNodes) {
      // In headless runs the dialog is skipped and every collected element is used.
      if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
        return collectedNodes;
      }
      MemberChooser<PhpDocElement> chooser = new MemberChooser<>(collectedNodes.toArray(new PhpDocElement[0]), true, true, project);
      chooser.setTitle(PhpBundle.message("choose.elements.to.generate.phpdoc.for"));
      chooser.setCopyJavadocVisible(false);
      chooser.show();
      return chooser.getSelectedElements();
    }
  }

  /**
   * visitElement descends into all children. The function, method, constant and field visits
   * record the element without descending, so elements nested inside them are not collected. The
   * class visit also calls the superclass visit, the only override here that does.
   */
  private static final class PhpNodesCollector extends PhpElementVisitor {
    private final List<PhpDocElement> myCollectedNodes = new SmartList<>();

    @Override
    public void visitElement(@NotNull PsiElement element) {
      element.acceptChildren(this);
    }

    @Override
    public void visitPhpFunction(Function function) {
      addElement(function);
    }

    @Override
    public void visitPhpClass(PhpClass clazz) {
      addElement(clazz);
      super.visitPhpClass(clazz);
    }

    @Override
    public void visitPhpMethod(Method method) {
      addElement(method);
    }

    @Override
    public void visitPhpConstant(Constant constant) {
      addElement(constant);
    }

    @Override
    public void visitPhpField(Field field) {
      addElement(field);
    }

    /**
     * Skips elements that have no anchor and those whose anchor is directly preceded by a doc
     * comment, with at most one whitespace node in between. Any other node in between, such as a
     * plain comment, still makes the element a candidate.
     */
    private void addElement(PhpNamedElement element) {
      PsiElement beforeElement = PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(element);
      if (beforeElement == null) {
        return;
      }
      PsiElement prev = beforeElement.getPrevSibling();
      if (prev instanceof PsiWhiteSpace) {
        prev = prev.getPrevSibling();
      }
      if (prev instanceof PhpDocComment) {
        return;
      }
      myCollectedNodes.add(new PhpDocElement(element));
    }
  }

  /**
   * Chooser entry for one PSI element, whose label and icon come from getText and getIcon.
   */
  private static class PhpDocElement extends PsiElementMemberChooserObject implements ClassMember {

    PhpDocElement(@NotNull PsiElement psiElement) {
      //noinspection DialogTitleCapitalization
      super(psiElement, getText(psiElement), getIcon(psiElement));
    }

    /**
     * Chooses the node this entry is grouped under. A define or const inside a statement moves
     * above that statement. A field, or an element whose parent is a group statement, moves up one
     * more level. An element inside a closure climbs to the variable of the nearest assignment, or
     * stops at the file. If the climb ends at null, the element itself is used.
     */
    @Override
    public MemberChooserObject getParentNodeDelegate() {
      PsiElement element = getPsiElement();
      PsiElement parent = element.getParent();
      if (PhpPsiUtil.isOfType(element, PhpStubElementTypes.DEFINE, PhpStubElementTypes.CONST) && parent instanceof Statement) {
        parent = parent.getParent();
      }
      if (parent instanceof GroupStatement || element instanceof Field) {
        parent = parent.getParent();
      }
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
        while (parent != null) {
          if (parent instanceof AssignmentExpression) {
            parent = ((AssignmentExpression)parent).getVariable();
            break;
          }
          else if (parent instanceof PhpFile) {
            break;
          }
          parent = parent.getParent();
        }
      }
      if (parent == null) {
        parent = element;
      }
      return new PhpDocElement(parent);
    }

    /**
     * A function inside a closure is labelled with its header, which is every child before the
     * body concatenated with all whitespace removed and followed by {...}. For example, function
     * ($a) use ($b) becomes function($a)use($b){...}. Named elements and files use their names,
     * and any other element uses its full text.
     */
    private static @NlsSafe String getText(PsiElement element) {
      if (element instanceof Function) {
        PsiElement parent = element.getParent();
        if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
          StringBuilder funcHeader = new StringBuilder();
          PsiElement child = element.getFirstChild();
          while (!PhpPsiUtil.isOfType(child, PhpElementTypes.ANY_GROUP_STATEMENT)) {
            funcHeader.append(child.getText());
            child = child.getNextSibling();
          }
          return funcHeader.toString().trim().replace("\n", "").replaceAll("\\s", "") + "{...}";
        }
      }
      if (element instanceof PhpNamedElement) {
        return ((PhpNamedElement)element).getName();
      }
      if (element instanceof PhpFile) {
        return ((PhpFile)element).getName();
      }
      return element.getText();
    }

    /**
     * Returns null for anything that is neither a named PHP element nor a file.
     */
    private static Icon getIcon(PsiElement element) {
      if (element instanceof PhpNamedElement) {
        return ((PhpNamedElement)element).getIcon();
      }
      if (element instanceof PhpFile) {
        return PhpIcons.PhpIcon;
      }
      return null;
    }
  }
}
