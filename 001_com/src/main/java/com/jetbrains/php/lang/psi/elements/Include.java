package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiFile;
import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;


/**
 * PSI of PHP: Include.
 */
public interface Include extends PhpExpression {
  String getFileName();
  /** The part of the argument that names the path statically; null where there is none. */
  @Nullable PhpPsiElement getStaticElement();
  /** Why the file name could not be worked out; null where it could. */
  @Nullable String getError();
  /** The dynamic start of the path (a constant or __DIR__ before the static part); null where there is none. */
  @Nullable String getDynamicPath();

  /**
   * The whole include argument, whereas getStaticElement is only its statically known part.
   */
  @Nullable PhpPsiElement getArgument();

  /** The PHP file the include names, found beside the including file; null where there is none. */
  @Nullable PsiFile getIncludedFile();

  /** The icon an include is shown with (in the structure view): the element's own. */
  default @Nullable Icon getIcon() {
    // Flag 0 asks for the plain icon, with no visibility or read-only marks added.
    return getIcon(0);
  }
}
