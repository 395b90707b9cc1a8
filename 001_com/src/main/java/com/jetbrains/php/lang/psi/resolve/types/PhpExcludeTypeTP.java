/*
 * Narrows a type by dropping the members that an exclusion rule marks as not applicable. complete
 * reads a signature built from a two-character key sign, an inner type, a delimiter, a
 * one-character exclusion code and an optional argument. It resolves the inner type for the
 * project, filters it through the exclusion and then restores the plural dimension. The two nested
 * exclusions take an argument: one removes class types that cannot belong to a given class
 * hierarchy, the other removes one primitive type. getBySignature resolves the part before the
 * delimiter as either a signature or a class name.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType.PhpTypeExclusion;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExcludeTypeTP implements PhpTypeProvider4 {

  public static final Logger LOG = Logger.getInstance(PhpExcludeTypeTP.class);

  /**
   * The key character '-' marks signatures handled by this provider; getKey returns the same
   * character.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('-');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    // Returns null for every element, so this provider only acts on signatures already built,
    // through complete and getBySignature.
    return null;
  }

  @Override
  @Nullable
  public PhpType complete(String signature, Project project) {
    // The plural dimension is stripped first so that the delimiter search and the substring
    // offsets below work on the bare signature; pluralise(dimension) puts it back on the filtered
    // result.
    int dimension = PhpType.getPluralDimension(signature);
    signature = PhpType.unpluralize(signature, dimension);

    // The last delimiter splits the inner type, from index 2 up to the delimiter, from the
    // exclusion code after it; a missing delimiter or one at index 0 gives a warning and null.
    int delimiter = signature.lastIndexOf("\u2206");
    if (delimiter <= 0) {
      LOG.warn("Invalid exclusion signature: " + signature);
      return null;
    }

    final PhpTypeExclusion excludeCode = getExclusion(signature, delimiter);
    // Characters after the one-character code only mean something for the two exclusions that take
    // an argument; for any other code they are reported, and only in internal mode.
    if (delimiter + 2 < signature.length() &&
        ApplicationManager.getApplication().isInternal() &&
        !(excludeCode instanceof PhpTypesOutsideClassHierarchyExclusion) &&
        !(excludeCode instanceof PhpPrimitiveTypeExclusion)) {
      LOG.warn("Non-optimal exclusion signature: " + signature);
    }
    // PhpType.fromCode may return null for an unknown code; with assertions enabled this fails and
    // uses the signature as its message.
    assert excludeCode != null : signature;

    // Each resolved type that the exclusion reports as not applicable is dropped. For example,
    // with code c and argument \A, a concrete class outside the hierarchy of the concrete class \A
    // is removed, while a type with no known class stays.
    return new PhpType().add(signature.substring(2, delimiter)).global(project).filterOut(t -> excludeCode.isNotApplicableType(project, t))
      .pluralise(dimension);
  }

  @Nullable
  private static PhpTypeExclusion getExclusion(String signature, int delimiter) {
    // Only the single character after the delimiter is the code; the case-insensitive checks also
    // accept upper-case C and A, and everything after that character becomes the constructor
    // argument.
    final String code = signature.substring(delimiter + 1, delimiter + 2);
    if (code.equalsIgnoreCase(PhpTypesOutsideClassHierarchyExclusion.CODE)) {
      return new PhpTypesOutsideClassHierarchyExclusion(signature.substring(delimiter + 2));
    }
    if (code.equalsIgnoreCase(PhpPrimitiveTypeExclusion.CODE)) {
      return new PhpPrimitiveTypeExclusion(signature.substring(delimiter + 2));
    }
    return PhpType.fromCode(code);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    final int delimiter = s.lastIndexOf("\u2206");
    if (delimiter <= 0) {
      LOG.warn("Invalid exclusion signature: " + s);
      return null;
    }

    // Everything before the delimiter is the class reference. A leading '#' marks a nested
    // signature, which is resolved through the index with the caller's visited set and depth;
    // otherwise it is looked up as a fully qualified class name.
    final String classRef = s.substring(0, delimiter);
    final PhpIndex index = PhpIndex.getInstance(project);
    return StringUtil.startsWithChar(classRef, '#') ? index.getBySignature(classRef, visited, depth)
                                                    : index.getAnyByFQN(classRef);
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }

  public static class PhpTypesOutsideClassHierarchyExclusion implements PhpTypeExclusion {
    private final static String CODE = "c";

    private final String myInstanceofClassFqn;

    public PhpTypesOutsideClassHierarchyExclusion(String instanceofClassFqn) {
      myInstanceofClassFqn = instanceofClassFqn;
    }

    @Override
    public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
      // Without a project no index lookup is made, so only non-extendable primitives, arrays and
      // plural types are excluded and every class type is kept.
      if (project == null) return PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type);

      final Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(type);
      // A type with no known class is kept, and so is a type that is the instanceof class itself
      // or one of its cached subclasses.
      if (classes.isEmpty()) return false;
      if (superExists(project, classes)) return false;

      final Collection<PhpClass> instanceOfClasses = new HashSet<>(PhpIndex.getInstance(project).getAnyByFQN(myInstanceofClassFqn));
      if (!instanceOfClasses.isEmpty() &&
          ContainerUtil.all(instanceOfClasses, c -> !c.isInterface()) &&
          ContainerUtil.all(classes, c -> !c.isInterface())) {
        // separated hierarchies do not intersect
        return true;
      }

      // the type stays applicable if one of its subclasses belongs to the instanceof class hierarchy
      final Ref<Boolean> superExistsInSubclasses = new Ref<>(false);
      // The callback returns false, which stops the subclass walk at the first subclass found
      // inside the instanceof hierarchy.
      PhpIndex.getInstance(project).processAllSubclasses(type, instanceOfClasses, c -> {
        if (superExists(project, Collections.singleton(c))) {
          superExistsInSubclasses.set(true);
          return false;
        }
        return true;
      });
      return !superExistsInSubclasses.get();
    }

    public boolean filterOnlyUnresolved() {
      return false;
    }

    public String getCode() {
      // The code character followed by the argument, which is the same layout that getExclusion
      // parses after the delimiter.
      return CODE + myInstanceofClassFqn;
    }

    private boolean superExists(@NotNull Project project, Collection<PhpClass> subclasses) {
      // The class itself is matched with PhpLangUtil.equalsClassNames, but subclasses are matched
      // by exact contains on the cached FQN list.
      return ContainerUtil.exists(subclasses, c -> PhpLangUtil.equalsClassNames(c.getFQN(), myInstanceofClassFqn)
                                                   || getSubclassFQNs(project).contains(c.getFQN()));
    }

    @NotNull
    private Collection<String> getSubclassFQNs(@NotNull Project project) {
      // Subclass FQNs are computed once for each instanceof FQN and kept in the project-wide
      // SUBCLASSES_CACHE, so later checks against the same class reuse the list.
      return PhpCaches.getInstance(project).SUBCLASSES_CACHE.computeIfAbsent(myInstanceofClassFqn, s
        -> ContainerUtil.map(PhpIndex.getInstance(project).getAllSubclasses(s), PhpNamedElement::getFQN));
    }
  }

  public static class PhpPrimitiveTypeExclusion implements PhpTypeExclusion {
    private final static String CODE = "a";

    private final String myPrimitiveType;

    public PhpPrimitiveTypeExclusion(String type) {
      myPrimitiveType = type;
    }

    @Override
    public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
      // An array exclusion also removes plural types; any other primitive is matched by
      // case-insensitive name, so \int also matches \INT.
      if (PhpType.isArray(myPrimitiveType)) {
        return PhpType.isArray(type) || PhpType.isPluralType(type);
      }
      return type.equalsIgnoreCase(myPrimitiveType);
    }

    public String getCode() {
      return CODE + myPrimitiveType;
    }
  }
}
