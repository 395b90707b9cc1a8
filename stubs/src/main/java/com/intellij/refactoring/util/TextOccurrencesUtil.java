// Stand-in for the platform's TextOccurrencesUtil: finds a name written where no reference resolves it (in comments
// and string literals, and in files of languages that have no parser), as usages a refactoring rewrites as text.
package com.intellij.refactoring.util;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TextOccurrencesUtil {
  private TextOccurrencesUtil() {
  }

  public static void findNonCodeUsages(PsiElement element, SearchScope searchScope, String stringToSearch, boolean searchInStringsAndComments,
                                       boolean searchInNonJavaFiles, String newQName, Collection<? super UsageInfo> results) {
    if (stringToSearch.isEmpty() || !searchInStringsAndComments && !searchInNonJavaFiles) return;
    for (PsiFile file : files(element, searchScope)) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(file.getLanguage());
      String text = file.getText();
      for (int offset = text.indexOf(stringToSearch); offset >= 0; offset = text.indexOf(stringToSearch, offset + 1)) {
        int end = offset + stringToSearch.length();
        if (offset > 0 && Character.isJavaIdentifierPart(text.charAt(offset - 1))) continue;
        if (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) continue;
        boolean wanted = definition == null ? searchInNonJavaFiles : searchInStringsAndComments && isInCommentOrString(file.findElementAt(offset), definition);
        if (wanted) results.add(NonCodeUsageInfo.create(file, offset, end, element, newQName));
      }
    }
  }

  private static boolean isInCommentOrString(PsiElement leaf, ParserDefinition definition) {
    if (PsiTreeUtil.getParentOfType(leaf, PsiComment.class, false) != null) return true;
    for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e.getNode() != null && definition.getStringLiteralElements().contains(e.getNode().getElementType())) return true;
    }
    return false;
  }

  private static List<PsiFile> files(PsiElement element, SearchScope scope) {
    Set<PsiFile> files = new LinkedHashSet<>();
    if (scope instanceof LocalSearchScope local) {
      for (PsiElement e : local.getScope()) {
        if (e.getContainingFile() != null) files.add(e.getContainingFile());
      }
    }
    else {
      PsiManager manager = PsiManager.getInstance(element.getProject());
      ProjectFileIndex.getInstance(element.getProject()).iterateContent(file -> {
        if (!file.isDirectory() && scope.contains(file)) {
          PsiFile psiFile = manager.findFile(file);
          if (psiFile != null) files.add(psiFile);
        }
        return true;
      });
    }
    return new ArrayList<>(files);
  }
}
