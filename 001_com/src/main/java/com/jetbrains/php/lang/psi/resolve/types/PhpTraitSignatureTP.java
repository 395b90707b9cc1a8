/*
 * Tracks the special class names used inside a trait back to the classes that use the trait.
 * getType signs such a name with the enclosing trait's FQN, the separator and the name as written.
 * getBySignature later splits the signature at its last separator and resolves the trait. It then
 * returns the classes that use the trait, or their superclasses when the name is parent.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class PhpTraitSignatureTP implements PhpTypeProvider3 {
  /**
   * Separates the trait signature from the special name; the last occurrence is used when parsing.
   */
  public static final char SEPARATOR = '.';

  @Override
  public char getKey() {
    return '\u2020';
  }

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    // Non-class-references, non-special names and references outside a trait all return null, not
    // an empty type.
    if (e instanceof ClassReference) {
      PhpType result = new PhpType();
      String className = ((ClassReference)e).getFQN();
      if (PhpLangUtil.isClassNameSpecial(className)) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(e, PhpClass.class);
        if (phpClass != null && phpClass.isTrait()) {
          // For "static" inside trait \A\T the entry is "#", the key, then "#C\A\T.static".
          return result.add("#" + getKey() + "#C" + phpClass.getFQN() + SEPARATOR + className);
        }
      }
    }
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // A signature without the separator resolves to null.
    int separator = expression.lastIndexOf(SEPARATOR);
    if (separator >= 0) {
      String refSignature = expression.substring(0, separator);
      // Any suffix other than parent, in any letter case, yields the using classes themselves.
      boolean parent = "parent".equalsIgnoreCase(expression.substring(separator + 1));
      PhpIndex index = PhpIndex.getInstance(project);
      Collection<? extends PhpNamedElement> context = index.getBySignature(refSignature);
      // Each using class yields itself (its superclasses for parent), and nulls are dropped.
      // Non-trait matches contribute nothing.
      return context.stream().filter(c -> c instanceof PhpClass && ((PhpClass) c).isTrait())
          .map(c -> index.getTraitUsages((PhpClass)c)).flatMap(Collection::stream)
          .flatMap(phpClass -> parent ? phpClass.getSuperClasses().stream() : Stream.of(phpClass)).filter(Objects::nonNull).collect(Collectors.toList());
    }
    return null;
  }
}
