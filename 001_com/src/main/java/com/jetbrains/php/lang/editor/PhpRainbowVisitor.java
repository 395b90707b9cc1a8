/*
 * Gives PHP variables, parameters and PHPDoc variables rainbow colors keyed by name within a
 * scope. visit picks the scope and pairs the element to paint with the symbol that names it, and
 * getRainbowSymbolKey turns that pair into highlight info for addInfo.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.daemon.RainbowVisitor;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRainbowVisitor extends RainbowVisitor {

  @Override
  public boolean suitableForFile(@NotNull PsiFile psiFile) {
    return psiFile instanceof PhpFile;
  }

  @Override
  public void visit(@NotNull PsiElement element) {
    if (element instanceof Variable || element instanceof Parameter || element instanceof PhpDocVariable) {
      // Code elements are scoped by their nearest enclosing Function and doc variables by their
      // PhpDocComment; with no such parent, nothing is colored.
      PsiElement context = PsiTreeUtil.findFirstParent(element, element instanceof PhpDocVariable
                                                                ? parent -> parent instanceof PhpDocComment
                                                                : parent -> parent instanceof Function);
      // The comment is swapped for the element it documents, so a doc variable shares its scope
      // and color with that function's variables.
      if (context instanceof PhpDocComment) context = ((PhpDocComment)context).getOwner();
      if (context != null) {
        // The first item is painted and the second supplies the name and kind. A variable is both
        // items, a parameter paints only its name identifier, and a doc variable takes what its
        // reference resolves to, or null if it has no reference.
        HighlightInfo attrs = getRainbowSymbolKey(
          context, element instanceof Variable 
                   ? Pair.create(element, element)
                   : element instanceof PhpDocVariable 
                     ? Pair.create(element, ((PhpDocVariable)element).getReference() == null
                                            ? null
                                            : ((PhpDocVariable)element).getReference().resolve())
                     : Pair.create(((PsiNameIdentifierOwner)element).getNameIdentifier(), element));
        addInfo(attrs);
      }
    }
  }

  @Nullable
  private HighlightInfo getRainbowSymbolKey(@NotNull PsiElement context, @NotNull Pair<PsiElement, PsiElement> rainbow) {
    // An unresolved doc variable or a parameter without a name identifier ends here with no info.
    if (rainbow.first == null || rainbow.second == null) return null;

    if (rainbow.second instanceof Variable || rainbow.second instanceof Parameter) {
      String id = ((PsiNameIdentifierOwner)rainbow.second).getName();
      if ("this".equals(id)) return null;
      // A doc variable that resolves to a Parameter gets the parameter key, and one that resolves
      // to a Variable gets the doc comment key.
      return getInfo(context, rainbow.first, id, rainbow.second instanceof Parameter
                                                 ? PhpHighlightingData.PARAMETER
                                                 : rainbow.first instanceof PhpDocVariable
                                                   ? PhpHighlightingData.DOC_COMMENT
                                                   : PhpHighlightingData.VAR);
    }
    return null;
  }

  @Override
  @NotNull
  public HighlightVisitor clone() {
    return new PhpRainbowVisitor();
  }
}
