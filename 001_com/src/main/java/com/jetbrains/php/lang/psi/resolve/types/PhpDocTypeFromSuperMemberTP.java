/*
 * Resolves PHP types from the doc comments of overridden or implemented members. complete strips
 * the two-character signature prefix and looks the rest up in PhpIndex. For a method it gathers
 * the @return types of same-named methods in the direct superclasses and interfaces; for a
 * parameter it gathers the @param types of the parameter at the same index. A doc comment with an
 * inheritDoc tag adds only the local types already signed with KEY, and all found types are merged
 * into one PhpType.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collector;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnstableApiUsage")
public final class PhpDocTypeFromSuperMemberTP implements PhpTypeProvider4 {
  /**
   * Prefix character of the signatures this provider handles; getCurrentSignedType matches on '#'
   * followed by it.
   */
  private static final char KEY = '\u0401';

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(final PsiElement e) {
    // Supplies no type of its own from PSI; this provider only acts through complete.
    return null;
  }

  @Override
  public @Nullable PhpType complete(final String expression, final Project project) {
    // substring(2) drops the '#' and the key character; the first element whose super members
    // yield a type decides the result.
    for (PhpNamedElement element : PhpIndex.getInstance(project).getBySignature(expression.substring(2))) {
      if (element instanceof Method) {
        PhpType type = getSuperMethodDocType((Method)element);
        if (type != null) {
          return type;
        }
      }
      else if (element instanceof Parameter) {
        PhpType type = getSuperParameterDocType(element, expression);
        if (type != null) {
          return type;
        }
      }
    }

    return null;
  }

  public static @Nullable PhpType getSuperParameterDocType(PhpNamedElement element, String expression) {
    return superParameters(element, expression).map(e -> getDocType(e)).nonNull().collect(toType());
  }

  public static StreamEx<Parameter> superParameters(PhpNamedElement element, String expression) {
    // The index is the text after the last dot, so a suffix '.2' selects each super method's third
    // parameter; with no dot the whole string is parsed, and non-numeric text makes parseInt throw
    // NumberFormatException.
    final int parameterIndex = Integer.parseInt(expression.substring(expression.lastIndexOf(".") + 1));
    if (parameterIndex < 0) {
      return StreamEx.empty();
    }
    final Method method = PhpPsiUtil.getParentOfClass(element, Method.class);
    if (null == method) {
      return StreamEx.empty();
    }

    // Super methods with fewer parameters return null here and are dropped.
    return superMethods(method).map(m -> m.getParameter(parameterIndex)).nonNull();
  }

  public static @Nullable PhpType getDocType(Parameter e) {
    PhpDocParamTag tag = e.getDocTag();
    if (null != tag) {
      return tag.getType();
    }

    Method method = PhpPsiUtil.getParentOfClass(e, Method.class);
    PhpDocComment doc = null == method ? null : method.getDocComment();
    // Without its own @param tag, a parameter inherits only when its method's doc has inheritDoc,
    // and then only KEY-signed local types pass.
    return null == doc || !doc.hasInheritDocTag() ? null : getCurrentSignedType(e.getLocalType());
  }

  // Keeps only the types signed by this provider.
  public static @NotNull PhpType getCurrentSignedType(final PhpType type) {
    return type.filterOut(t -> !t.startsWith("#" + KEY));
  }

  public static @Nullable PhpType getDocType(Method method) {
    PhpDocComment doc = method == null ? null : method.getDocComment();
    if (null != doc) {
      PhpDocReturnTag tag = doc.getReturnTag();
      if (null != tag) {
        return tag.getType();
      }
      if (doc.hasInheritDocTag()) {
        return getCurrentSignedType(method.getLocalType(true));
      }
    }

    return null;
  }

  public static @NotNull StreamEx<Method> superMethods(@NotNull Method method) {
    final PhpClass aClass = method.getContainingClass();
    if (null == aClass) {
      return StreamEx.empty();
    }
    final var methodName = method.getName();
    return superMethods(aClass, methodName);
  }

  private static StreamEx<Method> superMethods(PhpClass aClass, final String methodName) {
    // One visited set is passed to every findMethodByName call in this stream rather than a fresh
    // one per ancestor.
    final Collection<PhpClass> visited = new HashSet<>();
    return getSuperClasses(aClass).map(o -> o.findMethodByName(methodName, visited)).nonNull();
  }

  public static @Nullable PhpType getSuperMethodDocType(Method method) {
    return superMethods(method).map(e -> getDocType(e)).nonNull().collect(toType());
  }

  /**
   * Merges the types by adding each into one PhpType; an empty stream yields an empty PhpType, not
   * null.
   */
  private static Collector<PhpType, PhpType, PhpType> toType() {
    return Collector.of(
      PhpType::new,
      PhpType::add,
      PhpType::add);
  }

  private static StreamEx<PhpClass> getSuperClasses(PhpClass aClass) {
    // Only direct superclasses and implemented interfaces are listed here; null entries are
    // removed.
    return StreamEx.of(aClass.getSuperClasses()).append(aClass.getImplementedInterfaces()).nonNull();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(final String expression,
                                                             final Set<String> visited,
                                                             final int depth,
                                                             final Project project) {
    // Returns null; this provider resolves no elements by signature.
    return null;
  }
}
