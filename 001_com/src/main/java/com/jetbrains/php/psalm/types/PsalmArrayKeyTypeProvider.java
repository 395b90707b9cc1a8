/*
 * Resolves array key types from Psalm docs using the generic doc type provider's key: getType
 * keeps only signatures with that key, and complete turns one into a type, rejecting it if a
 * trailing dot-separated type isn't iterable.
 */
package com.jetbrains.php.psalm.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpKeyTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericDocTypeProvider;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PsalmArrayKeyTypeProvider implements PhpKeyTypeProvider {
  @Override
  public char getKey() {
    return PhpGenericDocTypeProvider.KEY.getKey();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int index, Project project) {
    return null;
  }

  @NotNull
  @Override
  public PhpType getType(PsiElement element) {
    // Signatures not signed with the shared key are dropped, so only generic doc signatures reach
    // complete.
    return new PhpType().add(element).filterOut(s -> !PhpGenericDocTypeProvider.KEY.signed((s)));
  }

  @NotNull
  @Override
  public PhpType complete(String signature, Project project) {
    int pos = signature.lastIndexOf('.');

    if (pos >= 0) {
      // the part after the last dot is a type that has to be iterable
      String clazz = signature.substring(pos + 1);
      // For "ab.Foo", Foo must be convertible to iterable; otherwise the result is empty.
      if (!PhpType.ITERABLE.isConvertibleFrom(project, PhpType.from(clazz))) {
        return PhpType.EMPTY;
      }
      // strip the trailing type
      signature = signature.substring(0, pos);
    }


    // Drops the first two characters, so a signature shorter than two throws; a complete type is
    // returned as is, otherwise each part is resolved globally.
    PhpType type = new PhpType().add(signature.substring(2));
    if (type.isComplete()) {
      return type;
    }

    // add scalar types
    PhpType psalmScalarType = new PhpType();
    for (String t : type.getTypes()) {
      psalmScalarType.add(PhpType.global(project, t));
    }

    return psalmScalarType;
  }
}
