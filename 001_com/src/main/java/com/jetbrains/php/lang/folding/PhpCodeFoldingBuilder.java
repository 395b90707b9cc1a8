package com.jetbrains.php.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folding of PHP code: class bodies, function and method bodies, each block of imports, doc and block comments,
 * heredocs and nowdocs, attributes and attribute lists, and the PHP blocks of a template between their tags. A region
 * folds only where it spans more than one line; which regions are folded when the file opens, the
 * {@link PhpCodeFoldingConfiguration} says.
 */
public class PhpCodeFoldingBuilder implements FoldingBuilder, DumbAware {
  private static final String BODY = "{...}";

  @Override
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    List<FoldingDescriptor> result = new ArrayList<>();
    // Every element of the file is visited, not only the top level.
    node.getPsi().accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        TextRange range = foldedRange(element);
        // Only a range whose start and end fall on different lines is added, so a one-line body,
        // comment or PHP block never folds.
        if (range != null && document.getLineNumber(range.getStartOffset()) < document.getLineNumber(range.getEndOffset())) {
          result.add(new FoldingDescriptor(element.getNode(), range));
        }
        // The walk goes on into the children after the element itself, so nested regions (a method
        // inside a folded class) get regions of their own.
        super.visitElement(element);
      }
    });
    return result.toArray(FoldingDescriptor.EMPTY_ARRAY);
  }

  /** The range that folds for the element, or null where none does. */
  private static @Nullable TextRange foldedRange(@NotNull PsiElement element) {
    if (element instanceof PhpClass) {
      // the body, from its opening brace to the closing one
      PsiElement open = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLBRACE);
      // The class folds only when its last child is the closing brace, so a class still missing
      // its brace gets no region.
      PsiElement close = element.getLastChild();
      return open != null && PhpPsiUtil.isOfType(close, PhpTokenTypes.chRBRACE)
             ? new TextRange(open.getTextRange().getStartOffset(), close.getTextRange().getEndOffset()) : null;
    }
    // Only a body whose parent is a Function folds; the group statements of if, loops and the like
    // never do.
    if (element instanceof GroupStatement && element.getParent() instanceof Function) {
      return element.getTextRange();
    }
    // Only the first import of a block makes a region, covering the imports after it too; later
    // imports make none, so each block folds once.
    if (element instanceof PhpUseList && isFirstImport((PhpUseList)element)) {
      // the imported names of the block: from after the first "use" to the end of the last import
      PsiElement last = element;
      // Comments and whitespace between two imports do not end the block.
      for (PsiElement next = nextStatement(element); next instanceof PhpUseList; next = nextStatement(next)) {
        last = next;
      }
      PsiElement keyword = element.getFirstChild();
      // The region starts at the first thing after the "use" keyword, so the keyword stays visible
      // when folded.
      PsiElement start = keyword != null ? PsiTreeUtil.skipSiblingsForward(keyword, PsiWhiteSpace.class) : null;
      return start != null ? new TextRange(start.getTextRange().getStartOffset(), last.getTextRange().getEndOffset()) : null;
    }
    if (element instanceof PhpDocComment || element instanceof PhpAttributesList || element instanceof PhpAttribute ||
        PhpPsiUtil.isOfType(element, PhpTokenTypes.C_STYLE_COMMENT) || PhpPsiUtil.isOfType(element, PhpElementTypes.HEREDOC)) {
      return element.getTextRange();
    }
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_OPENING_TAG)) {
      // the PHP block, to the end of its closing tag (the line break the tag takes along stays outside)
      for (PsiElement leaf = PsiTreeUtil.nextLeaf(element); leaf != null; leaf = PsiTreeUtil.nextLeaf(leaf)) {
        if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.PHP_CLOSING_TAG)) {
          // Trimming drops the line break the closing tag carries: for "?>\n" starting at offset
          // 40 the end is 42, not 43.
          int end = leaf.getTextRange().getStartOffset() + leaf.getText().trim().length();
          return new TextRange(element.getTextRange().getStartOffset(), end);
        }
        // If another opening tag comes first, this block gets no region. A block with no closing
        // tag before the end of the file gets none either.
        if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.tsPHP_OPENING_TAGS)) return null;
      }
    }
    return null;
  }

  /** Whether the import starts a block: no import statement stands right before it (trait uses in classes are not imports). */
  private static boolean isFirstImport(@NotNull PhpUseList useList) {
    // Comments and whitespace before the import are skipped, so a comment between two imports does
    // not start a new block.
    return !(useList.getParent() instanceof PhpClass) &&
           !(PsiTreeUtil.skipSiblingsBackward(useList, PsiWhiteSpace.class, PsiComment.class) instanceof PhpUseList);
  }

  private static @Nullable PsiElement nextStatement(@NotNull PsiElement element) {
    return PsiTreeUtil.skipSiblingsForward(element, PsiWhiteSpace.class, PsiComment.class);
  }

  @Override
  public String getPlaceholderText(@NotNull ASTNode node) {
    PsiElement element = node.getPsi();
    // A GroupStatement only gets a region as a function body, so it shares the body placeholder
    // with the class.
    if (element instanceof PhpClass || element instanceof GroupStatement) return BODY;
    if (element instanceof PhpDocComment) return "/**...*/";
    if (element instanceof PhpAttributesList) return "#[...]";
    if (element instanceof PhpAttribute) {
      PsiElement name = element.getFirstChild();
      // The attribute's name is its first child; without one the placeholder is just "(...)".
      return (name != null ? name.getText() : "") + "(...)";
    }
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.C_STYLE_COMMENT)) return "/*...*/";
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HEREDOC)) {
      PsiElement start = element.getFirstChild();
      PsiElement end = element.getLastChild();
      // The opening and closing markers of the heredoc or nowdoc, trimmed of whitespace and line
      // breaks.
      return (start != null ? start.getText().trim() : "") + "..." + (end != null ? end.getText().trim() : "");
    }
    // The opening tag as written, e.g. "<?php" gives "<?php...?>".
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_OPENING_TAG)) return element.getText() + "...?>";
    return "...";
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    PsiElement element = node.getPsi();
    // The settings are read on each call, not kept here.
    PhpCodeFoldingConfiguration configuration = PhpCodeFoldingConfiguration.getInstance();
    if (element instanceof PhpClass) return configuration.isCollapseClasses();
    if (element instanceof GroupStatement) {
      // Method and function bodies have separate settings, and the parent decides which one
      // applies.
      return element.getParent() instanceof Method ? configuration.isCollapseMethodBody() : configuration.isCollapseFunctionBody();
    }
    if (element instanceof PhpUseList) return configuration.isCollapseImports();
    if (element instanceof PhpAttributesList) return configuration.isCollapseAttributeList();
    if (element instanceof PhpAttribute) return configuration.isCollapseAttribute();
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HEREDOC)) return configuration.isCollapseHereDocs();
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_OPENING_TAG)) return configuration.isCollapsePhpTags();
    // Doc comments and block comments are never folded by default, nor is any element without a
    // setting of its own.
    return false;
  }
}
