/*
 * Titles a class alias as "alias", a link to its FQN, and, when the aliased class resolves, " of "
 * followed by that class's own title.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;

import org.jetbrains.annotations.NotNull;

public class PhpClassAliasDocSource extends PhpClassDocSource {
  public PhpClassAliasDocSource(@NotNull PhpClassAlias phpClass, boolean isGenerationForRenderedDoc) {
    super(phpClass, isGenerationForRenderedDoc);
  }

  @NotNull
  @Override
  public @NlsSafe String getTitle() {
    final StringBuilder buf = new StringBuilder("alias ");
    // Dots in the FQN become "::" so that the link text reads in PHP syntax.
    appendLink(buf, myClass.getFQN().replace(".", "::"), true);
    final PhpClass original = ((PhpClassAlias)myClass).getOriginal();
    // An unresolved original leaves the title as "alias" and the link alone.
    if (original != null) {
      PhpClassDocSource originalDocSource = new PhpClassDocSource(original, myIsGenerationForRenderedDoc);
      buf.append(" of ").append(originalDocSource.getTitle());
    }
    return buf.toString();
  }
}
