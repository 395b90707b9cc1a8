/*
 * Rewrites the PHP use statements of a file and of each namespace it contains. Declarations that
 * are unused or unnecessary are dropped, and the rest are rebuilt as fresh use or group-use
 * statements, sorted by the code style's import sorting. processFile does all the analysis up
 * front and records the results in two lists shared with the returned runnable. When run, that
 * runnable commits the document, inserts each scope's rebuilt statements before its first original
 * use list, and then deletes every original list.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpUnusedAliasInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.tools.quality.QualityToolExternalFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImportOptimizer implements ImportOptimizer {
  public boolean supports(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public @NotNull Runnable processFile(@NotNull PsiFile file) {
    PhpFile phpFile = (PhpFile)file;

    // Each entry pairs the first original use list of one scope, used as the insertion anchor,
    // with that scope's rebuilt and sorted replacements.
    List<Pair<PhpUseList, List<PhpUseList>>> toInsert = new SmartList<>();
    List<PhpUseList> toDelete = new SmartList<>();

    // Sums the dropped declarations over the file and all of its namespaces, for the notification
    // text.
    int removed = 0;

    removed += processImports(phpFile, toInsert, toDelete);
    for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces(phpFile)) {
      removed += processImports(namespace, toInsert, toDelete);
    }

    // Copied into a final local so that the anonymous class can capture it.
    int finalRemoved = removed;
    return new CollectingInfoRunnable() {
      @NotNull
      @Override
      public String getUserNotificationInfo() {
        if (finalRemoved > 0) {
          // The last argument is 0 when more than one declaration was removed and 1 when exactly
          // one was, which selects the message's wording.
          return PhpBundle.message("hint.text.use.statement.choice.s.removed", finalRemoved, finalRemoved > 1 ? 0 : 1);
        }
        else {
          // toDelete holds whole use lists, so this reports how many statements were checked
          // rather than how many declarations.
          return PhpBundle.message("hint.text.use.statements.checked.nothing.was.removed", toDelete.size());
        }
      }

      @Override
      public void run() {
        // While the quality tool's external formatter is enabled, run changes nothing, even though
        // the counts were already computed.
        if (QualityToolExternalFormatter.isEnabled(file.getProject())) {
          return;
        }

        // The document is committed first so that the PSI reflects pending text edits before
        // elements are added or deleted.
        commitDocument(phpFile);

        // Insertion must come before deletion, because each anchor is one of the lists deleted
        // below and would lose its parent afterwards.
        for (Pair<PhpUseList, List<PhpUseList>> pair : toInsert) {
          PsiElement anchor = pair.getFirst();
          PsiElement parent = anchor.getParent();
          if (parent != null && parent.isValid()) {
            for (PhpUseList element : pair.getSecond()) {
              // Each element goes directly before the anchor and so after the ones already added,
              // which keeps the sorted order.
              parent.addBefore(element, anchor);
            }
          }
        }

        // Every original list is removed, including those whose declarations were all kept,
        // because their rebuilt copies were just inserted.
        for (PhpUseList useList : toDelete) {
          useList.delete();
        }
      }
    };
  }

  private static void commitDocument(@NotNull PsiFile file) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    Document document = manager.getDocument(file);
    if (document != null) manager.commitDocument(document);
  }

  /**
   * Returns the number of declarations dropped in this scope. It appends exactly one anchor pair,
   * possibly with an empty replacement list, and adds all of the scope's lists to toDelete, unless
   * the scope has no use lists at all.
   */
  private static int processImports(@NotNull PhpPsiElement scope,
                                    @NotNull List<Pair<PhpUseList, List<PhpUseList>>> toInsert,
                                    @NotNull List<PhpUseList> toDelete) {
    Project project = scope.getProject();
    List<PhpUseList> useLists = PhpCodeInsightUtil.collectImports(scope);
    if (useLists.isEmpty()) return 0;

    int removed = 0;

    List<PhpImport> imports = new ArrayList<>();

    for (PhpUseList useList : useLists) {
      PhpUse[] declarations = useList.getDeclarations();
      // Whether a declaration is unused is judged against the whole scope, not against the single
      // list.
      Set<PhpUse> unused = PhpUnusedAliasInspection.filterUnused(scope, Arrays.stream(declarations).toList());
      List<PhpUse> usedDeclarations = ContainerUtil.filter(
        declarations,
        use -> !unused.contains(use) && !PhpCodeInsightUtil.isUnnecessary(use)
      );

      // For example, a list of 3 declarations with 1 unused adds 3 - 2 = 1.
      removed += declarations.length - usedDeclarations.size();

      // A list whose declarations were all dropped produces no import, but it is still deleted
      // through toDelete.
      if (usedDeclarations.isEmpty()) continue;

      // A namespace reference on the list marks a group use such as use A\{B, C}.
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      if (namespaceReference != null) {
        processGroupUseDeclarations(project, useList, usedDeclarations, namespaceReference, imports);
      }
      else {
        processUseDeclarations(project, useList, usedDeclarations, imports);
      }
    }

    ContainerUtil.sort(imports, getComparator(scope.getContainingFile()));

    // Only the created use lists are kept; the sort keys in PhpImport have served their purpose.
    toInsert.add(Pair.create(useLists.get(0), ContainerUtil.map(imports, phpImport -> phpImport.useList)));
    toDelete.addAll(useLists);

    return removed;
  }

  /**
   * Carries the sort keys together with the newly created use list, so that the lists can be
   * pulled out after sorting and the length comparator can inspect their declarations.
   */
  private static final class PhpImport extends PhpGroupUseElement {
    private final @NotNull PhpUseList useList;

    private PhpImport(@NotNull String keyword, @NotNull String name, @Nullable String alias, @NotNull PhpUseList useList) {
      super(keyword, name, alias);
      this.useList = useList;
    }

    @Override
    public String toString() {
      return "PhpImport{" + "useList=" + useList + "} " + super.toString();
    }
  }

  @NotNull
  public static Comparator<PhpGroupUseElement> getComparator(@NotNull PsiFile file) {
    // Picks one of the three shared comparator instances according to the file's IMPORT_SORTING
    // setting.
    PhpCodeStyleSettings.ImportSorting sorting = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class).IMPORT_SORTING;
    return sorting == PhpCodeStyleSettings.ImportSorting.DONT_SORT
           ? PhpGroupUseComparator.dontSortComparator
           : (sorting == PhpCodeStyleSettings.ImportSorting.BY_LENGTH
              ? PhpGroupUseComparator.byLengthComparator
              : PhpGroupUseComparator.alphabeticComparator);
  }

  private static final class PhpGroupUseComparator implements Comparator<PhpGroupUseElement> {
    private final PhpCodeStyleSettings.ImportSorting mySorting;

    private static final PhpGroupUseComparator byLengthComparator =
      new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.BY_LENGTH);
    private static final PhpGroupUseComparator alphabeticComparator =
      new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.ALPHABETIC);
    private static final PhpGroupUseComparator dontSortComparator =
      new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.DONT_SORT);

    private PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting sorting) {
      mySorting = sorting;
    }

    @Override
    public int compare(PhpGroupUseElement phpImport1, PhpGroupUseElement phpImport2) {
      // In this mode every pair compares equal, so sorting leaves the order in which items were
      // collected.
      if (mySorting == PhpCodeStyleSettings.ImportSorting.DONT_SORT) return 0;

      // Imports without a keyword go first, the others are ordered by keyword length
      if (!StringUtil.equalsIgnoreCase(phpImport1.keyword, phpImport2.keyword)) {
        if (StringUtil.isEmpty(phpImport1.keyword)) {
          return -1;
        }
        else if (StringUtil.isEmpty(phpImport2.keyword)) {
          return 1;
        }
        else {
          // A longer keyword sorts first. For example, with "function" (8) against "const" (5) the
          // result is 5 - 8 = -3, so function imports precede const imports.
          return phpImport2.keyword.length() - phpImport1.keyword.length();
        }
      }
      // Sort by length
      if (mySorting == PhpCodeStyleSettings.ImportSorting.BY_LENGTH) {
        // Shorter estimated statements come first.
        return getGroupUseElementLength(phpImport1) - getGroupUseElementLength(phpImport2);
      }
      // Alphabetic comparison
      int compare = PhpLangUtil.compareFQN(PhpLangUtil.toFQN(phpImport1.name), PhpLangUtil.toFQN(phpImport2.name));
      if (compare != 0) {
        return compare;
      }

      // When the FQNs are equal, aliases are compared ignoring case.
      return StringUtil.compare(phpImport1.alias, phpImport2.alias, true);
    }
  }

  /**
   * Estimates the length of a rendered statement from its name, alias and keyword. For example,
   * name "A\B" (3) with alias "C" gives 3 + 1 + 3 = 7, and the keyword "function" adds 8 + 1, for
   * 16 in total.
   */
  private static int getGroupUseElementLength(@NotNull PhpGroupUseElement element) {
    int length = element.name.length();
    length += element.alias != null ? element.alias.length() + 3 : 0;
    length += element.keyword != null ? element.keyword.length() + 1 : 0;
    if (element instanceof PhpImport) {
      PhpUse[] declarations = ((PhpImport)element).useList.getDeclarations();
      if (declarations.length > 1) { // several declarations also count their joined reference texts
        length += StringUtil.join(ContainerUtil.map(declarations, PhpUseImpl::getReferenceText), " ,").length() + 2;
      }
    }
    return length;
  }

  /**
   * Collapses the kept declarations of one group use into a single new group-use statement whose
   * inner entries are sorted with the same comparator and which keeps any trailing comma. It is
   * registered as one import keyed by the list keyword and the prefix FQN, with no alias.
   */
  private static void processGroupUseDeclarations(@NotNull Project project,
                                                  @NotNull PhpUseList useList,
                                                  @NotNull List<PhpUse> usedDeclarations,
                                                  @NotNull PhpNamespaceReference namespaceReference,
                                                  @NotNull List<PhpImport> imports) {
    String useListKeyword = PhpGroupUseElement.getKeyword(null, useList);
    String fqn = PhpLangUtil.toFQN(namespaceReference.getFullName());

    List<PhpGroupUseElement> uses = new ArrayList<>();
    for (PhpUse declaration : usedDeclarations) {
      String name = PhpUseImpl.getReferenceText(declaration);
      String alias = declaration.getAliasName();
      String useKeyword = PhpGroupUseElement.getKeyword(declaration, null);
      uses.add(new PhpGroupUseElement(useKeyword, name, alias));
    }

    // processImports skips lists with no kept declarations, so on that path this check always
    // passes.
    if (!uses.isEmpty()) {
      ContainerUtil.sort(uses, getComparator(useList.getContainingFile()));
      boolean trailingComma = PhpUseListImpl.getTrailingComma(useList) != null;
      PhpUseList newGroupUse = PhpPsiElementFactory.createGroupUseStatement(project, useListKeyword, fqn, uses, trailingComma);
      imports.add(new PhpImport(useListKeyword, fqn, null, newGroupUse));
    }
  }

  /**
   * Splits a plain use list into one new statement per kept declaration, so use A, B; becomes two
   * statements that are sorted independently of each other.
   */
  private static void processUseDeclarations(@NotNull Project project,
                                             @NotNull PhpUseList useList,
                                             @NotNull List<PhpUse> usedDeclarations,
                                             @NotNull List<PhpImport> imports) {
    for (PhpUse use : usedDeclarations) {
      // The keyword is taken from the declaration together with its list, so keywords such as
      // function or const carry over to each split statement.
      String keyword = PhpGroupUseElement.getKeyword(use, useList);
      String fqn = use.getFQN();
      String alias = use.getAliasName();

      PhpUseList newUseList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);
      imports.add(new PhpImport(keyword, fqn, alias, newUseList));
    }
  }
}
