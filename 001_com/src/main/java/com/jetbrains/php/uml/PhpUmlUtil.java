package com.jetbrains.php.uml;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the PHP diagrams share: the names their nodes are kept by, the coloured text of their items, and the inheritance
 * an edge drawn between two classes writes.
 */
public final class PhpUmlUtil {
  private PhpUmlUtil() {
  }

  /**
   * The name a node is kept by: a class's FQN, a directory's path; null for anything else.
   */
  @Nullable
  public static String getFQN(@Nullable PsiElement element) {
    if (element instanceof PhpClass) {
      return ((PhpClass)element).getFQN();
    }
    if (element instanceof PsiDirectory) {
      // A directory's key is its full path in the virtual file system.
      return ((PsiDirectory)element).getVirtualFile().getPath();
    }
    return null;
  }

  /**
   * The directory of the element's file, or null where it has none.
   */
  @Nullable
  public static PsiDirectory getDirectory(@Nullable PsiElement element) {
    // An element outside any file, or a file with no parent directory, gives null.
    PsiFile file = element == null ? null : element.getContainingFile();
    return file == null ? null : file.getParent();
  }

  public static void appendColored(SimpleColoredText text, TextAttributesKey key, String fragment) {
    appendColored(text, key, fragment, SimpleTextAttributes.STYLE_PLAIN);
  }

  /**
   * Appends the fragment in the colour the editor paints the key with, in the key's font style and the given one.
   */
  public static void appendColored(SimpleColoredText text, TextAttributesKey key, String fragment,
                                   @SimpleTextAttributes.StyleAttributeConstant int style) {
    TextAttributes attributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(key);
    // The style flags are OR-ed with the key's font type, so bold in the scheme plus STYLE_ITALIC
    // gives bold italic.
    text.append(fragment, new SimpleTextAttributes(attributes.getFontType() | style, attributes.getForegroundColor()));
  }

  /**
   * Makes the child extend (or, a class of an interface, implement) the parent in its code.
   *
   * @return why that cannot be done, or null when it was done
   */
  @Nullable
  public static String createInheritanceBetween(PhpClass child, PhpClass parent) {
    // Checked first: making a class inherit from itself or from its own descendant would close a
    // cycle.
    if (child.isEquivalentTo(parent) || PhpClassHierarchyUtils.isSuperClass(child, parent, true, true)) {
      return child.getName() + " cannot inherit from " + parent.getName() + ": the inheritance would be cyclic";
    }
    // The reverse test: when the parent is already an ancestor, there is nothing to add.
    if (PhpClassHierarchyUtils.isSuperClass(parent, child, true, true)) {
      return child.getName() + " already inherits from " + parent.getName();
    }
    // Traits are refused before the interface and class cases, which would otherwise write an
    // extends or implements clause for them.
    if (child.isTrait() || parent.isTrait()) {
      return "A trait takes part in no inheritance";
    }
    if (parent.isInterface()) {
      if (child.isInterface()) {
        PhpLangUtil.addExtendsClause(child, parent.getFQN());
      }
      else {
        // Rebuilds the implements list from the existing reference texts plus the parent's FQN and
        // replaces the old list. For example, Countable and \App\Foo give "Countable,\App\Foo".
        List<String> names = new ArrayList<>();
        for (PsiElement reference : child.getImplementsList().getReferenceElements()) {
          names.add(reference.getText());
        }
        names.add(parent.getFQN());
        child.getImplementsList().replace(PhpPsiElementFactory.createImplementsList(child.getProject(), String.join(",", names)));
      }
      return null;
    }
    // Past this point the parent is a class, which an interface cannot extend.
    if (child.isInterface()) {
      return "Interface " + child.getName() + " cannot extend class " + parent.getName();
    }
    if (parent.isFinal()) {
      return "Final class " + parent.getName() + " cannot be extended";
    }
    // A class may have only one parent class, so an existing one blocks the change.
    if (child.getSuperClass() != null) {
      return child.getName() + " already extends " + child.getSuperClass().getName();
    }
    PhpLangUtil.addExtendsClause(child, parent.getFQN());
    return null;
  }
}
