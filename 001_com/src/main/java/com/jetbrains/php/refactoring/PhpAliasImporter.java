/*
 * Inserts a PHP `use` import for a fully qualified name into a file or namespace scope. The entry
 * method first tries to merge the name into an existing grouped `use` whose prefix it shares.
 * Otherwise it builds a new use list and places it among the existing imports by the file's import
 * comparator, or after the last import. With no imports at all, it picks a spot inside the scope's
 * group statement, skipping leading global, declare, HTML and file-level doc elements. Anchors
 * that fall inside non-editable injected fragments go through the injection host for Blade hosts,
 * and InsertPlace performs the actual PSI add with an anchor and a direction.
 */
package com.jetbrains.php.refactoring;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpImportOptimizer;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAliasImporter {
  private static final Logger LOG = Logger.getInstance(PhpAliasImporter.class);

  /**
   * Overload with no keyword and no alias; it delegates to the keyword variant.
   */
  public static void insertUseStatement(@NotNull String fqn,
                                        @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, null, scopeForUseOperator);
  }

  public static void insertUseStatement(@NotNull String fqn,
                                        @Nullable String alias,
                                        @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, alias, scopeForUseOperator);
  }

  public static void insertUseStatementWithKeyword(@Nullable String keyword,
                                                   @NotNull String fqn,
                                                   @Nullable String alias,
                                                   @NotNull PhpPsiElement scopeForUseOperator) {
    if (scopeForUseOperator instanceof PhpExpressionCodeFragment) {
      // Inserting "use" to expression code fragments is not done
      return;
    }

    final Project project = scopeForUseOperator.getProject();
    // Every later branch works on the imports already present in this scope, so they are collected
    // once here and passed on.
    final List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
    // A successful merge into a grouped use replaces that statement, so no separate use list is
    // inserted.
    if (insertInGroupUse(project, keyword, fqn, alias, imports)) {
      return;
    }
    // The factory builds a standalone use list, and its first declaration is turned into a
    // PhpGroupUseElement so it can be compared with the existing imports. The assert relies on the
    // factory producing at least one declaration.
    PhpUseList useList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);
    PhpGroupUseElement useForInsert = getGroupUseElement(useList);
    assert useForInsert != null;
    Comparator<PhpGroupUseElement> comparator = PhpImportOptimizer.getComparator(scopeForUseOperator.getContainingFile());
    for (PhpUseList anImport : imports) {
      PhpGroupUseElement declaration = getGroupUseElement(anImport);
      // The new list goes before the first existing import that sorts after it under the file's
      // comparator. Imports whose first-declaration descriptor is null are skipped. Example: with
      // existing imports A\B and C\D and a new B\X that sorts between them, the loop passes A\B
      // and inserts before C\D.
      if (declaration != null && comparator.compare(useForInsert, declaration) < 0) {
        anImport.getParent().addBefore(useList, anImport);
        return;
      }
    }

    // No existing import sorts after the new one, so it is appended after the last collected
    // import.
    if (!imports.isEmpty()) {
      PhpUseList anImport = imports.get(imports.size() - 1);
      anImport.getParent().addAfter(useList, anImport);
      return;
    }

    // With no imports, the use goes into the scope's first GroupStatement. LOG.assertTrue logs the
    // PSI dump if none is found, and the dereference below would then fail.
    GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeForUseOperator, GroupStatement.class);
    LOG.assertTrue(groupStatement != null, DebugUtil.psiToString(scopeForUseOperator, false));
    PhpPsiElement firstPsiChild = groupStatement.getFirstPsiChild();

    // An empty body gets the import directly after the PHP opening tag.
    if (firstPsiChild == null) {
      PsiElement openingTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_OPENING_TAG);

      new InsertPlace(openingTag, InsertPlace.InsertElementType.AFTER).insert(useList, groupStatement);
    }
    else if (shouldInsertUseStatementInSeparatePhpBlock(groupStatement)) {
      // The use text is followed by a closing tag so the existing content, which starts with an
      // echo tag, stays in its own block after the new one. The parsed children are inserted ahead
      // of the current first child.
      String importWrappedInPhpTags = useList.getText() + "\n?>\n";
      GroupStatement newImportInTags = PhpPsiElementFactory.createFromText(project, GroupStatement.class, importWrappedInPhpTags);
      assert newImportInTags != null;

      groupStatement.addRangeBefore(newImportInTags.getFirstChild(), newImportInTags.getLastChild(), groupStatement.getFirstChild());
    }
    else {
      InsertPlace insertPlace = findPlaceToInsert(scopeForUseOperator, firstPsiChild);
      // If the anchor overlaps a non-editable part of an injected document, the injection-host
      // route is tried first. A false result falls back to a normal insert.
      if (isInsideNonEditableFragment(insertPlace.myAnchor)) {
        boolean success = insertInInjectedFragment(scopeForUseOperator, useList, groupStatement);
        if (!success) {
          insertPlace.insert(useList, groupStatement);
        }
      } else {
        insertPlace.insert(useList, groupStatement);
      }
    }
  }

  /**
   * Returns false when the injection host is absent or not Blade, or when the host file has no
   * document, so the caller does the normal insert instead.
   */
  private static boolean insertInInjectedFragment(@NotNull PhpPsiElement scopeForUseOperator,
                                                  @NotNull PhpUseList useList,
                                                  @NotNull GroupStatement groupStatement) {
    final Project project = scopeForUseOperator.getProject();
    InjectedLanguageManager injectionManager = InjectedLanguageManager.getInstance(project);
    PsiLanguageInjectionHost injectionHost = injectionManager.getInjectionHost(scopeForUseOperator);
    if (injectionHost != null && "Blade".equals(injectionHost.getLanguage().getID())) {
      // In a namespace scope a braced body gets the import right after its "{". Otherwise the
      // import goes before the namespace's body statement.
      if (scopeForUseOperator instanceof PhpNamespace) {
        PsiElement lastChild = scopeForUseOperator.getLastChild();

        if (lastChild instanceof GroupStatement) {
          if (PhpPsiUtil.isOfType(lastChild.getFirstChild(), PhpTokenTypes.chLBRACE)) {
            new InsertPlace(lastChild.getFirstChild(), InsertPlace.InsertElementType.AFTER).insert(useList, groupStatement);
          }
          else {
            new InsertPlace(lastChild, InsertPlace.InsertElementType.BEFORE).insert(useList, scopeForUseOperator);
          }
        }
      }
      else {
        // Outside a namespace, the import is wrapped in a Blade @php … @endphp directive.
        String newPhpFragmentText = "@php " + useList.getText() + " @endphp\n";
        Document document = PsiDocumentManager.getInstance(project).getDocument(injectionHost.getContainingFile());
        if (document == null) {
          return false;
        }
        // Offset 0 puts the directive at the top of the host file. The commit keeps the PSI in
        // step with the edited document.
        document.insertString(0, newPhpFragmentText);
        PsiDocumentManager.getInstance(project).commitDocument(document);
      }
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Only an injected DocumentWindow can report non-editable fragments, so a plain document yields
   * false. Otherwise the result is true when any fragment intersects the element's text range.
   */
  private static boolean isInsideNonEditableFragment(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file.getContainingFile());
    DocumentWindow documentWindow = ObjectUtils.tryCast(document, DocumentWindow.class);
    if (documentWindow == null) {
      return false;
    }
    List<TextRange> nonEditableFragments = InjectedLanguageManager.getInstance(file.getProject()).getNonEditableFragments(documentWindow);
    return ContainerUtil.exists(nonEditableFragments, fragment -> fragment.intersects(element.getTextRange()));
  }

  /**
   * Describes only the first declaration of the list (keyword, reference text, alias), which is
   * what the sort comparison uses. An empty list gives null.
   */
  public static @Nullable PhpGroupUseElement getGroupUseElement(@NotNull PhpUseList useList) {
    PhpUse[] declarations = useList.getDeclarations();
    PhpUse element = ArrayUtil.getFirstElement(declarations);
    return element != null ? new PhpGroupUseElement(PhpGroupUseElement.getKeyword(element, useList), PhpUseImpl.getReferenceText(element), element.getAliasName()) : null;
  }

  /**
   * A `<?=` tag opens an echo expression, so a `use` statement cannot share that block.
   */
  private static boolean shouldInsertUseStatementInSeparatePhpBlock(@NotNull PsiElement groupStatement) {
    PsiElement echoTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_ECHO_OPENING_TAG);
    PsiElement closingTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_CLOSING_TAG);

    // an echo opening tag that comes before any closing tag
    return echoTag != null && (closingTag == null || echoTag.getTextOffset() < closingTag.getTextOffset());
  }

  /**
   * Acts only when the project's language level supports grouped use. Only grouped lists whose
   * keyword equals the requested one are candidates, with a null keyword normalised to an empty
   * string.
   */
  private static boolean insertInGroupUse(@NotNull Project project,
                                          @Nullable String keyword,
                                          @NotNull String fqn,
                                          @Nullable String alias,
                                          @NotNull Collection<PhpUseList> imports) {
    if (PhpLanguageFeature.GROUPED_USE.isSupported(project)) {
      Map<String, PhpUseList> fqnToGroupUse = new HashMap<>();
      for (PhpUseList useList : imports) {
        PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
        if (namespaceReference != null &&
            PhpGroupUseElement.getKeyword(null, useList).equals(StringUtil.notNullize(keyword))) {
          fqnToGroupUse.put(PhpLangUtil.toFQN(namespaceReference.getFullName()), useList);
        }
      }
      String parentFqn = null;
      for (String currentFqn : fqnToGroupUse.keySet()) {
        // The longest key that fqn starts with wins. Example: if both "\A" and "\A\B" are keys and
        // fqn is "\A\B\C", parentFqn ends as "\A\B".
        if (fqn.startsWith(currentFqn) && currentFqn.length() > StringUtil.length(parentFqn)) {
          parentFqn = currentFqn;
        }
      }
      if (parentFqn != null) {
        PhpUseList useList = fqnToGroupUse.get(parentFqn);
        List<PhpGroupUseElement> uses = new ArrayList<>();
        // The new member is the part of fqn after the chosen prefix.
        String newName = fqn.substring(parentFqn.length());
        boolean added = false;
        for (PhpUse use : useList.getDeclarations()) {
          String name = PhpUseImpl.getReferenceText(use);
          // The group is rebuilt in its existing order, and the new member goes before the first
          // existing member that compares greater. List.add returns true, which sets added so this
          // happens only once.
          if (!added && PhpLangUtil.compareFQN(PhpLangUtil.toFQN(name), PhpLangUtil.toFQN(newName)) > 0) {
            added = uses.add(new PhpGroupUseElement(null, newName, alias));
          }
          uses.add(new PhpGroupUseElement(use));
        }
        // No existing member compared greater, so the new member is appended at the end.
        if (!added) {
          uses.add(new PhpGroupUseElement(null, newName, alias));
        }
        // The whole statement is replaced by a freshly built group use that holds the merged
        // members.
        useList.replace(PhpPsiElementFactory.createGroupUseStatementWithKeyword(project, keyword, parentFqn, uses));
        return true;
      }
    }
    return false;
  }

  private static @NotNull InsertPlace findPlaceToInsert(@NotNull PhpPsiElement scopeForUseOperator,
                                                        @NotNull PhpPsiElement firstChild) {
    PhpPsiElement anchor = firstChild;
    // skip global statements in the beginning
    if (PhpPsiUtil.isOfType(anchor, PhpElementTypes.GLOBAL)) {
      PhpPsiElement sibling = anchor.getNextPsiSibling();
      if (sibling == null) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      anchor = sibling;
    }

    // skip declare statements, HTML and file-level doc comments
    while (PhpPsiUtil.isOfType(anchor, PhpElementTypes.DECLARE)
           || PhpPsiUtil.isOfType(anchor, PhpElementTypes.HTML)
           || isDocInFileScope(scopeForUseOperator, anchor)) {
      PhpPsiElement sibling = anchor.getNextPsiSibling();

      // The import stops right after the current skipped element when nothing follows it or when
      // the next element is HTML.
      if (sibling == null || PhpPsiUtil.isOfType(sibling, PhpElementTypes.HTML)) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      else {
        // a following shorthand echo statement: insert before the preceding element that is not a closing tag
        PhpEchoStatement echoStatement = ObjectUtils.tryCast(sibling, PhpEchoStatement.class);

        if (echoStatement != null && echoStatement.isShorthand()) {
          final PsiElement lastOpeningTag =
            PhpPsiUtil.getPrevSibling(anchor, e -> !PhpPsiUtil.isOfType(e, PhpTokenTypes.PHP_CLOSING_TAG));
          return new InsertPlace(lastOpeningTag, InsertPlace.InsertElementType.BEFORE);
        }

        anchor = sibling;
      }
    }
    // The first element that is not skipped gets the import placed before it.
    return new InsertPlace(anchor, InsertPlace.InsertElementType.BEFORE);
  }

  /**
   * Doc comments are skipped only at file scope, not inside a namespace.
   */
  private static boolean isDocInFileScope(@NotNull PhpPsiElement scopeForUseOperator, @NotNull PhpPsiElement anchor) {
    return anchor instanceof PhpDocComment && scopeForUseOperator instanceof PhpFile;
  }

  /**
   * Pairs an anchor element with a direction, so the place can be computed once and the insert
   * done later against a chosen parent.
   */
  private static final class InsertPlace {
    private final PsiElement myAnchor;
    private final InsertElementType myDirection;

    private enum InsertElementType {
      BEFORE, AFTER
    }

    private InsertPlace(PsiElement anchor, InsertElementType direction) {
      myAnchor = anchor;
      myDirection = direction;
    }

    public PsiElement insert(@NotNull PsiElement element, @NotNull PsiElement parent) {
      if (myDirection == InsertElementType.BEFORE) {
        // When inserting before a named element that has a doc comment, the import goes before the
        // comment so the comment stays attached to its element.
        PhpDocComment comment = myAnchor instanceof PhpNamedElement ? ((PhpNamedElement)myAnchor).getDocComment() : null;
        if (comment != null) {
          // The range runs from the element's previous sibling to the element, so that sibling is
          // copied along with the use list.
          return comment.getParent().addRangeBefore(element.getPrevSibling(), element, comment);
        }
        else {
          return parent.addBefore(element, myAnchor);
        }
      }
      else {
        // Inserts after the anchor with the same two-element range, and returns whatever the PSI
        // add call returns.
        return parent.addRangeAfter(element.getPrevSibling(), element, myAnchor);
      }
    }
  }
}
