/*
 * Lowercases PHP keywords, cast operators and built-in type names inside the range being
 * formatted, when the PHP code style asks for lowercase keywords. process first filters out files
 * that are not plain PHP, then applies pending document operations and takes candidate token
 * ranges from a per-element cached list. It keeps only the ranges lying fully inside the formatted
 * range, rewrites them in the document in offset order, and commits. A token is a candidate when
 * it is a keyword not used as a name, a cast operator, or a type name allowed at the project
 * language level inside a type declaration. It must also sit outside doc comments and contain an
 * uppercase character.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.TreeTraversal;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpLanguageConstruct;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static java.util.Map.entry;

final class PhpKeywordToLowerCaseFormatPreprocessor implements PreFormatProcessor {
  /**
   * Maps each built-in type name, case-insensitively, to the lowest language level at which it is
   * lowercased; e.g. "Int" looks up PHP700, so on a PHP 5.6 project it stays as written. Names
   * missing from the map, such as class names, give null and are never lowercased.
   */
  private static final Map<String, PhpLanguageLevel> TYPES = CollectionFactory.createCaseInsensitiveStringMap(Map.ofEntries(
    entry("array", PhpLanguageLevel.PHP530),
    entry("callable", PhpLanguageLevel.PHP540),
    entry("int", PhpLanguageLevel.PHP700),
    entry("string", PhpLanguageLevel.PHP700),
    entry("float", PhpLanguageLevel.PHP700),
    entry("bool", PhpLanguageLevel.PHP700),
    entry("void", PhpLanguageLevel.PHP700),
    entry("never", PhpLanguageLevel.PHP810),
    entry("iterable", PhpLanguageLevel.PHP710),

    entry("object", PhpLanguageLevel.PHP720),
    entry("false", PhpLanguageLevel.PHP800),
    entry("null", PhpLanguageLevel.PHP800),
    entry("true", PhpLanguageLevel.PHP820)
  ));
  /**
   * Token kinds that can spell a type name in a type position.
   */
  @NotNull private static final TokenSet tsAPPLICABLE_TYPES = TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.kwARRAY, PhpTokenTypes.kwCALLABLE);

  @NotNull
  @Override
  public TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    if (psiElement == null || !psiElement.isValid()) return range;
    PsiFile file = psiElement.getContainingFile();
    // Skips injected fragments (those with a context) and files whose base language is not PHP,
    // such as templates of another language.
    if (!(file instanceof PhpFile) ||
        file.getViewProvider().getBaseLanguage() != PhpLanguage.INSTANCE ||
        file.getContext() != null) {
      return range;
    }

    PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
    if (!phpCodeStyleSettings.LOWER_CASE_KEYWORDS) return range;

    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(psiElement.getProject());
    // Physical files use the document manager's document; non-physical ones use their view
    // provider's document.
    Document doc = file.isPhysical() ? documentManager.getDocument(file) : file.getViewProvider().getDocument();
    if (doc == null) return range;

    // Pending PSI-driven changes must be applied before the document is edited directly.
    documentManager.doPostponedOperationsAndUnblockDocument(doc);

    List<TextRange> candidateRanges = getCandidateRanges(psiElement);
    List<TextRange> rangesToProcess = new ArrayList<>();
    for (TextRange r : candidateRanges) {
      // A token that crosses the range boundary is not included, so text outside the range is
      // never touched.
      if (range.contains(r)) rangesToProcess.add(r);
    }

    if (!rangesToProcess.isEmpty()) {
      // Only letter case changes, so each replacement keeps its length and the offsets from the
      // tree stay valid for the later ranges.
      rangesToProcess.sort(Comparator.comparingInt(TextRange::getStartOffset));
      rangesToProcess.forEach(i -> doc.replaceString(i.getStartOffset(), i.getEndOffset(), StringUtil.toLowerCase(doc.getText(i))));
      // Commits so the PSI tree matches the edited text before formatting goes on.
      documentManager.commitDocument(doc);
    }

    // The range is returned as given, since the lowercasing does not shift any offsets.
    return range;
  }

  @NotNull
  private static List<TextRange> getCandidateRanges(PsiElement file) {
    // The list is cached on the given element and recomputed when that element changes.
    return CachedValuesManager.getCachedValue(file, () -> {
      List<TextRange> rangesToProcess = new SmartList<>();
      for (PsiElement token : SyntaxTraverser.psiTraverser(file).traverse(TreeTraversal.LEAVES_BFS)) {
        if (!isApplicableKeyword(token) && !isApplicableType(token)) continue;
        if (isInComment(token)) continue;

        TextRange range = getTextRangeForToken(token);
        String text = token.getText();
        // Tokens already in lowercase are not collected, so running this again changes nothing.
        if (StringUtil.hasUpperCaseChar(text)) rangesToProcess.add(range);
      }
      return CachedValueProvider.Result.createSingleDependency(rangesToProcess, file);
    });
  }

  @NotNull
  private static TextRange getTextRangeForToken(@NotNull final PsiElement token) {
    TextRange range = token.getTextRange();
    // For `yield from`, the range runs from `yield` to the end of `from`, so "YIELD FROM $g"
    // becomes "yield from $g" in one replacement; this needs `yield` to be its parent's first
    // child.
    if (PhpPsiUtil.isOfType(token, PhpTokenTypes.kwYIELD)) {
      if (token.getParent() instanceof PhpYield) {
        LeafPsiElement from = PhpYieldImpl.getFrom((PhpYield) token.getParent());
        if (from != null && token.equals(token.getParent().getFirstChild())) {
          range = TextRange.create(token.getTextRange().getStartOffset(), from.getTextRange().getEndOffset());
        }
      }
    }
    return range;
  }


  private static boolean isApplicableKeyword(@NotNull PsiElement element) {
    // Readonly is accepted separately, because it may be recognised as a keyword even when it is
    // not one of the keyword tokens.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.tsKEYWORDS) &&
        !PhpAnnotatorVisitor.isReadonlyKeyword(element.getProject(), element.getNode())) {
      return false;
    }

    PsiElement parent = element.getParent();
    // A keyword used as the name of a reference or of a named element, such as a method called
    // `List`, keeps its case; language constructs are exempt from this reference check.
    if (parent instanceof PhpReference && !(parent instanceof PhpLanguageConstruct)) {
      return !element.getNode().equals(((PhpReference)parent).getNameNode());
    }
    if (parent instanceof PhpNamedElement) {
      return !element.getNode().equals(((PhpNamedElement)parent).getNameNode());
    }
    
    // Keywords inside a namespace reference are never changed.
    if (parent instanceof PhpNamespaceReference) return false;
    
    return true;
  }

  private static boolean isApplicableType(@NotNull PsiElement element) {
    // Cast operators such as `(INT)` always qualify.
    if  (PhpPsiUtil.isOfType(element, PhpTokenTypes.tsCAST_OPS)) return true;
    if (PhpPsiUtil.isOfType(element, tsAPPLICABLE_TYPES)) {
      ClassReference typeRef = ObjectUtils.tryCast(element.getParent(), ClassReference.class);
      if (typeRef == null) return false;

      PhpLanguageLevel currentLanguageLevel = PhpProjectConfigurationFacade.getInstance(element.getProject()).getLanguageLevel();
      PhpLanguageLevel requiredLanguageLevel = TYPES.get(element.getText());
      // The name must be in TYPES at a level the project reaches, and its ClassReference must sit
      // directly in a type declaration; e.g. `new Array` is not a declaration, so it is left
      // alone.
      if (requiredLanguageLevel != null && currentLanguageLevel.isAtLeast(requiredLanguageLevel)) {
        return typeRef.getParent() instanceof PhpTypeDeclaration;
      }
    }
    return false;
  }

  private static boolean isInComment(@NotNull PsiElement element) {
    // Any enclosing PHPDoc comment, at any depth, excludes the token.
    return PhpPsiUtil.getParentOfClass(element, PhpDocComment.class) != null;
  }
}
