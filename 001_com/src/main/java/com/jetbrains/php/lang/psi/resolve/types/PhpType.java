package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.Range;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A PHP type: a union of type names. Class names are fully qualified ("\Foo"), primitives carry a
 * leading backslash too ("\int"), "static", "self" and "$this" none; a name ending in "[]" is an array of that
 * type, "\Foo<\A,\B>" is a parametrised type, "\A&\B" an intersection. A name starting with '#' is a signature that
 * is not resolved yet (see {@link PhpTypeSignatureKey}); {@link #global(Project)} resolves them
 * through the index.
 */
public class PhpType {
  /**
   * "\?" counts as a primitive, so the unknown type passes isPrimitiveType.
   */
  private static final Set<String> PRIMITIVES = Set.of(
    "\\string", "\\int", "\\integer", "\\float", "\\double", "\\bool", "\\boolean", "\\false", "\\true", "\\null", "\\void",
    "\\array", "\\mixed", "\\object", "\\callable", "\\iterable", "\\never", "\\resource",
    "\\number", "\\unset", "\\class-string", "\\scalar", "\\numeric", "\\?");
  private static final Set<String> NOT_EXTENDABLE = Set.of(
    "\\string", "\\int", "\\integer", "\\float", "\\double", "\\bool", "\\boolean", "\\false", "\\true", "\\null", "\\void",
    "\\never", "\\class-string");
  /** Aliases; "static", "self" and "$this" name a class (no primitives) and stay as written, as their readers compare them. */
  private static final Map<String, String> ALIASES = Map.of("\\integer", "\\int", "\\boolean", "\\bool", "\\double", "\\float",
    "\\static", "static", "\\self", "self", "\\$this", "$this");

  /**
   * Constants are locked and shared, so adding to them throws. Callers must copy before changing
   * them.
   */
  public static final PhpType EMPTY = new PhpType().lock();
  public static final PhpType MIXED = constant("\\mixed");
  public static final PhpType STRING = constant("\\string");
  public static final PhpType NULL = constant("\\null");
  public static final PhpType INT = constant("\\int");
  public static final PhpType VOID = constant("\\void");
  public static final PhpType ARRAY = constant("\\array");
  public static final PhpType BOOLEAN = constant("\\bool");
  public static final PhpType FALSE = constant("\\false");
  public static final PhpType TRUE = constant("\\true");
  public static final PhpType FLOAT = constant("\\float");
  public static final PhpType OBJECT = constant("\\object");
  public static final PhpType NEVER = constant("\\never");
  public static final PhpType ITERABLE = constant("\\iterable");
  public static final PhpType CALLABLE = constant("\\callable");
  public static final PhpType RESOURCE = constant("\\resource");
  public static final PhpType UNSET = constant("\\unset");
  public static final PhpType NUMBER = constant("\\number");
  public static final PhpType CLASS_STRING = constant("\\class-string");
  public static final PhpType CLOSURE = constant("\\Closure");
  public static final PhpType TRAVERSABLE = constant("\\Traversable");
  public static final PhpType THROWABLE = constant("\\Throwable");
  public static final PhpType EXCEPTION = constant("\\Exception");
  public static final PhpType FLOAT_INT = constant("\\float", "\\int");
  public static final PhpType NUMERIC = constant("\\float", "\\int", "\\string");
  public static final PhpType SCALAR = constant("\\bool", "\\int", "\\float", "\\string");
  public static final PhpType ARRAY_TRAVERSABLE_TYPE = constant("\\array", "\\Traversable");

  /**
   * Stays null until the first name is added; every reader treats null as empty.
   */
  private Set<String> myTypes;
  private boolean myLocked;

  public PhpType() {
  }

  private PhpType lock() {
    myLocked = true;
    return this;
  }

  private static PhpType constant(String... types) {
    PhpType type = new PhpType();
    for (String s : types) type.add(s);
    return type.lock();
  }

  public static @NotNull PhpType from(String @NotNull ... types) {
    PhpType type = new PhpType();
    for (String s : types) type.add(s);
    return type;
  }

  public static @NotNull PhpType from(PsiElement @NotNull ... elements) {
    PhpType type = new PhpType();
    for (PsiElement e : elements) type.add(e);
    return type;
  }

  /** The union of the given types. */
  public static @NotNull PhpType from(PhpType @NotNull ... types) {
    PhpType type = new PhpType();
    for (PhpType t : types) type.add(t);
    return type;
  }

  public static @NotNull PhpType fromStrings(@NotNull Collection<String> types) {
    PhpType type = new PhpType();
    for (String s : types) type.add(s);
    return type;
  }

  public static @NotNull PhpType or(PhpType @NotNull ... types) {
    PhpType result = new PhpType();
    for (PhpType t : types) result.add(t);
    return result;
  }

  public static @NotNull PhpTypeBuilder builder() {
    return new PhpTypeBuilder();
  }

  /** Collects types into one union. */
  public static class PhpTypeBuilder {
    private final PhpType myType = new PhpType();

    public PhpTypeBuilder add(@Nullable String type) {
      myType.add(type);
      return this;
    }

    public PhpTypeBuilder add(@Nullable PhpType type) {
      myType.add(type);
      return this;
    }

    /** Adds the type of a typed element (e.g. a doc type); other elements add nothing. */
    public PhpTypeBuilder add(@Nullable PsiElement element) {
      return element instanceof PhpTypedElement typed ? add(typed.getType()) : this;
    }

    public PhpTypeBuilder merge(@NotNull PhpTypeBuilder other) {
      myType.add(other.myType);
      return this;
    }

    public PhpType build() {
      // An empty build gives the shared EMPTY. Otherwise it gives a locked copy, so the builder
      // can keep collecting without changing types it has already built.
      return myType.isEmpty() ? EMPTY : myType.createImmutableType();
    }
  }

  /**
   * Decides which types a filter drops. A type not resolved yet keeps the exclusion in its signature
   * (the exclusion type provider's key, the type, a delta and the exclusion's code) and is filtered once resolved.
   */
  public interface PhpTypeExclusion {
    /** Whether the type is dropped; without a project, as far as the type's name tells. */
    boolean isNotApplicableType(@Nullable Project project, @NotNull String type);

    /** The code that names the exclusion in a signature. */
    @NotNull String getCode();
  }

  /** The plain exclusions named by code. */
  public enum ExcludeCode implements PhpTypeExclusion {
    /**
     * Drops array ("[]") names; NOT_PLURAL drops every other name.
     */
    ONLY_PLURAL("p") {
      @Override
      public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
        return isPluralType(type);
      }
    },
    NOT_PLURAL("n") {
      @Override
      public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
        return !isPluralType(type);
      }
    };

    private final String myCode;

    ExcludeCode(String code) {
      myCode = code;
    }

    @Override
    public @NotNull String getCode() {
      return myCode;
    }
  }

  /** The plain exclusion of the code, null for an unknown code. */
  public static @Nullable PhpTypeExclusion fromCode(@NotNull String code) {
    for (ExcludeCode exclusion : ExcludeCode.values()) {
      // Codes match ignoring case.
      if (exclusion.getCode().equalsIgnoreCase(code)) return exclusion;
    }
    return null;
  }

  // ---- adding

  private Set<String> mutableTypes() {
    // Throws only once something is really added: add(null) or add("") returns before reaching
    // here, even on a locked type.
    if (myLocked) throw new UnsupportedOperationException("immutable type");
    if (myTypes == null) myTypes = new LinkedHashSet<>();
    return myTypes;
  }

  public @NotNull PhpType add(@Nullable String type) {
    if (type == null || type.isEmpty()) return this;
    mutableTypes().add(normalize(type));
    // "?Foo" adds "\Foo" and "\null"; "?int" gives "\int|\null". A lone "?" becomes the unknown
    // "\?" and adds no null.
    if (type.startsWith("?") && type.length() > 1) mutableTypes().add("\\null");
    return this;
  }

  public @NotNull PhpType add(@Nullable PhpType type) {
    // Names are copied as they are already stored, without normalising again. An empty type, or
    // this one, returns before the lock check.
    if (type == null || type.myTypes == null || type == this) return this;
    mutableTypes().addAll(type.myTypes);
    return this;
  }

  public @NotNull PhpType add(@Nullable PsiElement element) {
    if (element instanceof PhpTypedElement) add(((PhpTypedElement)element).getType());
    return this;
  }

  public @NotNull PhpType addAll(@NotNull Collection<String> types) {
    for (String s : types) add(s);
    return this;
  }

  public @NotNull PhpType createImmutableType() {
    PhpType copy = new PhpType();
    // A separate set, so later changes to this type do not reach the copy.
    if (myTypes != null) copy.myTypes = new LinkedHashSet<>(myTypes);
    return copy.lock();
  }

  private static String normalize(String type) {
    // Signatures and qualified names keep their case unless they are aliases or primitives. "Foo"
    // becomes "\Foo", "INT" becomes "\int", and "self" becomes "self" again through the alias.
    if (type.startsWith("#") || type.startsWith("\\")) return aliased(type);
    if (type.startsWith("?") && type.length() > 1) return normalize(type.substring(1));
    return aliased("\\" + type);
  }

  private static String aliased(String type) {
    String alias = ALIASES.get(type.toLowerCase(Locale.ROOT));
    if (alias != null) return alias;
    return isPrimitiveType(type) ? type.toLowerCase(Locale.ROOT) : type;
  }

  // ---- reading

  /** The type names without their parametrised parts. */
  public @NotNull Set<String> getTypes() {
    if (myTypes == null) return Collections.emptySet();
    Set<String> result = new LinkedHashSet<>();
    // Parametrised names fold together: "\Foo<\A>" and "\Foo<\B>" both give "\Foo". The set is new
    // on each call.
    for (String t : myTypes) result.add(removeParametrisedType(t));
    return result;
  }

  public @NotNull Set<String> getTypesWithParametrisedParts() {
    return myTypes == null ? Collections.emptySet() : Collections.unmodifiableSet(myTypes);
  }

  /** The type names in alphabetical order. */
  public @NotNull Set<String> getTypesSorted() {
    return new TreeSet<>(getTypes());
  }

  public @NotNull Collection<Collection<String>> getTypesIntersections() {
    List<Collection<String>> result = new ArrayList<>();
    for (String t : getTypes()) result.add(Arrays.asList(t.split("&")));
    return result;
  }

  public boolean isEmpty() {
    return myTypes == null || myTypes.isEmpty();
  }

  public int size() {
    return myTypes == null ? 0 : myTypes.size();
  }

  /** True when all names are resolved, none is a signature. */
  public boolean isComplete() {
    if (myTypes == null) return true;
    for (String t : myTypes) if (t.startsWith("#")) return false;
    return true;
  }

  /** More than one type beyond null, or an unknown one. */
  public boolean isAmbiguous() {
    // An empty type counts as ambiguous (size 0). "\Foo|\null" does not.
    return filterNull().size() != 1 || hasUnknown();
  }

  public boolean hasUnknown() {
    return myTypes != null && (myTypes.contains("\\?") || myTypes.contains("?"));
  }

  public boolean hasUnresolved() {
    if (myTypes == null) return false;
    for (String t : myTypes) if (isUnresolved(t)) return true;
    return false;
  }

  public boolean hasIntersectionType() {
    if (myTypes == null) return false;
    for (String t : myTypes) if (isIntersectionType(t)) return true;
    return false;
  }

  /** Whether every type is a primitive that no class can extend (string, int, array ...). */
  public boolean isNotExtendablePrimitiveType() {
    // An empty type is not counted as a non-extendable primitive.
    if (isEmpty()) return false;
    for (String t : getTypes()) if (!isNotExtendablePrimitiveType(t)) return false;
    return true;
  }

  /** The presentable text of one type name. */
  public static @NotNull String toString(@NotNull String type) {
    return presentable(type);
  }

  public boolean isNullable() {
    return myTypes != null && myTypes.contains("\\null");
  }

  public boolean isBoolean() {
    return !isEmpty() && ContainerHelper.all(getTypes(), t -> t.equals("\\bool") || t.equals("\\true") || t.equals("\\false"));
  }

  /** Whether the type, resolved in the project, is boolean (bool, true or false only). */
  public static boolean isBooleanGlobal(@NotNull Project project, @NotNull PhpType type) {
    return type.global(project).isBoolean();
  }

  // ---- filtering and mapping (each gives a new type)

  public @NotNull PhpType filter(@NotNull PhpType remove) {
    return filterOut(t -> remove.getTypes().contains(t));
  }

  public @NotNull PhpType filterOut(@NotNull Predicate<String> remove) {
    PhpType result = new PhpType();
    // The result is always new and mutable, even when this type is locked.
    if (myTypes != null) for (String t : myTypes) if (!remove.test(t)) result.add(t);
    return result;
  }

  public @NotNull PhpType filterOut(@NotNull Predicate<String> remove, boolean keepParametrised) {
    return filterOut(remove);
  }

  public @NotNull PhpType filterPlurals() {
    return filterOut(PhpType::isPluralType);
  }

  /** The type of the elements of this array type: "\Foo[]" gives "\Foo", a plain array gives mixed. */
  public @NotNull PhpType elementType() {
    PhpType result = new PhpType();
    if (myTypes != null) {
      for (String t : myTypes) {
        // Signatures and class names give nothing. "\Foo[][]|\array|\Bar" gives "\Foo[]|\mixed".
        if (isPluralType(t)) result.add(unpluralize(t, 1));
        else if (isArray(t) || t.equals("\\iterable")) result.add(MIXED);
      }
    }
    return result;
  }

  /**
   * The element type, with a key for what is not resolved yet: a signature is signed with the key so that
   * the key's type provider takes its elements once it is resolved; resolved types are taken as by elementType().
   */
  public @NotNull PhpType elementType(@NotNull PhpTypeKey key) {
    PhpType result = new PhpType();
    if (myTypes != null) {
      for (String t : myTypes) {
        // "\?" counts as unresolved here too, so it is also signed with the key.
        if (isUnresolved(t)) result.add(key.sign(t));
        else if (isPluralType(t)) result.add(unpluralize(t, 1));
        else if (isArray(t) || t.equals("\\iterable")) result.add(MIXED);
      }
    }
    return result;
  }

  /** The type names, one after the other. */
  public @NotNull java.util.stream.Stream<String> types() {
    return myTypes == null ? java.util.stream.Stream.empty() : myTypes.stream();
  }

  public @NotNull PhpType filterNull() {
    return filterOut(PhpType::isNull);
  }

  /** Without the plain "object" type (the type a known class makes redundant). */
  public @NotNull PhpType filterObject() {
    return filterOut(t -> t.equalsIgnoreCase("\\object"));
  }

  public @NotNull PhpType filterMixed() {
    return filterOut(PhpType::isMixedType);
  }

  public @NotNull PhpType filterFalse() {
    return filterOut(t -> t.equals("\\false"));
  }

  public @NotNull PhpType filterUnknown() {
    return filterOut(t -> t.equals("\\?") || t.equals("?"));
  }

  public @NotNull PhpType filterUnresolved() {
    return filterOut(PhpType::isUnresolved);
  }

  public @NotNull PhpType filterPrimitives() {
    return filterOut(t -> isPrimitiveType(t) || isPluralType(t));
  }

  public @NotNull PhpType filterScalarPrimitives() {
    return filterOut(t -> SCALAR.getTypes().contains(t) || t.equals("\\true") || t.equals("\\false"));
  }

  public @NotNull PhpType filterOutIntermediateTypes() {
    // Signatures starting with "#C", "#M" or "#F" are kept, as are all resolved names; every other
    // signature is dropped.
    return filterOut(t -> t.startsWith("#") && !t.startsWith("#C") && !t.startsWith("#M") && !t.startsWith("#F"));
  }

  /** Drops the resolved types the exclusion excludes; unresolved ones carry the exclusion into their signature ("#-type∆code"). */
  public @NotNull PhpType filterOutIncompleteTypesAware(@NotNull PhpTypeExclusion exclusion) {
    PhpType result = new PhpType();
    if (myTypes != null) {
      for (String t : myTypes) {
        // With no project, the exclusion judges resolved names by their text alone. With
        // ONLY_PLURAL, a signature "#x" becomes "#-#x" followed by the separator and "p".
        if (isUnresolved(t)) result.add("#-" + t + "\u2206" + exclusion.getCode());
        else if (!exclusion.isNotApplicableType(null, t)) result.add(t);
      }
    }
    return result;
  }

  public @NotNull PhpType map(@NotNull Function<String, String> mapper) {
    PhpType result = new PhpType();
    if (myTypes != null) for (String t : myTypes) result.add(mapper.apply(t));
    return result;
  }

  public @NotNull PhpType removeParametrisedParts() {
    return map(PhpType::removeParametrisedType);
  }

  public @NotNull PhpType pluralise() {
    return pluralise(1);
  }

  public @NotNull PhpType pluralise(int dimension) {
    return map(t -> pluralise(t, dimension));
  }

  public @NotNull PhpType unpluralize() {
    return unpluralize(1);
  }

  public @NotNull PhpType unpluralize(int dimension) {
    PhpType result = new PhpType();
    if (myTypes != null) {
      for (String t : myTypes) {
        // Names that are not arrays are dropped, but signatures stay unchanged, since their
        // element type is not known yet.
        if (isPluralType(t)) result.add(unpluralize(t, dimension));
        else if (t.startsWith("#")) result.add(t);
      }
    }
    return result;
  }

  // ---- resolving

  /**
   * Resolves the signatures this type holds through the project's index. The index completes only the names that are
   * signatures themselves, so the signatures inside an intersection ("\array&#…") are completed part by part.
   */
  public @NotNull PhpType global(@NotNull Project project) {
    // The fast path returns this instance itself, which may be locked.
    if (isComplete() && !hasSignedIntersectionPart()) return this;
    PhpType complete = PhpIndex.getInstance(project).completeType(project, this, null);
    // A second pass is needed only when the index left signatures inside intersections; each part
    // is resolved on its own.
    return complete.hasSignedIntersectionPart() ? applyIntersectionTypesAware(complete, part -> part.global(project)) : complete;
  }

  private boolean hasSignedIntersectionPart() {
    if (myTypes == null) return false;
    // Top-level signatures are left to the index. This finds "&#" outside the parametrised part,
    // as in "\A&#x".
    for (String t : myTypes) if (!t.startsWith("#") && removeParametrisedType(t).contains("&#")) return true;
    return false;
  }

  public @NotNull PhpType globalLocationAware(@NotNull PsiElement location) {
    return global(location.getProject());
  }

  public static @NotNull PhpType global(@NotNull Project project, @NotNull String type) {
    return new PhpType().add(type).global(project);
  }

  public static @NotNull PhpType global(@Nullable PsiElement element) {
    return element instanceof PhpTypedElement ? ((PhpTypedElement)element).getGlobalType() : EMPTY;
  }

  /** The resolved types of the elements together. */
  public static @NotNull PhpType global(@NotNull PsiElement @NotNull [] elements) {
    PhpType result = new PhpType();
    for (PsiElement element : elements) result.add(global(element));
    return result;
  }

  /** True when a value of {@code other} can be passed where this type is expected. */
  public boolean isConvertibleFrom(@NotNull PhpType other, @NotNull PhpIndex index) {
    // Either side being empty counts as convertible.
    if (isEmpty() || other.isEmpty()) return true;
    Set<String> mine = getTypes();
    if (mine.contains("\\mixed")) return true;
    for (String t : other.getTypes()) {
      // One mixed, unresolved or unknown name on the other side is enough, as its real type is not
      // known.
      if (isMixedType(t) || isUnresolved(t) || t.equals("\\?")) return true;
      for (String m : mine) {
        if (isConvertible(m, t, index)) return true;
      }
    }
    return false;
  }

  private static boolean isConvertible(String to, String from, PhpIndex index) {
    // Class names are compared ignoring case.
    if (to.equalsIgnoreCase(from)) return true;
    if ((to.equals("\\bool")) && (from.equals("\\true") || from.equals("\\false"))) return true;
    if (to.equals("\\float") && from.equals("\\int")) return true;
    if ((to.equals("\\array") || to.equals("\\iterable")) && isPluralType(from)) return true;
    if (to.equals("\\iterable") && (from.equals("\\array") || findSuper("\\Traversable", from, index))) return true;
    if (to.equals("\\object")) return !isPrimitiveType(from) && !isPluralType(from);
    if (to.equals("\\callable") && (from.equals("\\Closure") || from.equals("\\string") || from.equals("\\array"))) return true;
    // Arrays compare by element: "\B[]" fits "\A[]" when B extends A.
    if (isPluralType(to) && isPluralType(from)) return isConvertible(unpluralize(to, 1), unpluralize(from, 1), index);
    // A class fits another only through the index hierarchy; primitives never do here.
    return !isPrimitiveType(to) && !isPrimitiveType(from) && findSuper(to, from, index);
  }

  public boolean isConvertibleFrom(@NotNull Project project, @NotNull PhpType other) {
    return isConvertibleFrom(other, PhpIndex.getInstance(project));
  }

  /** Whether a value of the one type name may be passed where this type is declared. */
  public boolean isConvertibleFrom(@NotNull String type, @NotNull Project project) {
    return isConvertibleFrom(project, new PhpType().add(type));
  }

  /** Whether this type, resolved in the project, holds an object: object itself or a class. */
  public boolean isObjectOrObjectLike(@NotNull Project project) {
    return global(project).getTypes().stream().anyMatch(t -> isObject(t) || !isPrimitiveType(t) && !isPluralType(t));
  }

  public boolean isConvertibleFromGlobal(@NotNull Project project, @NotNull PhpType other) {
    return global(project).isConvertibleFrom(other.global(project), PhpIndex.getInstance(project));
  }

  public boolean isConvertibleLocal(@NotNull Project project, @NotNull PhpType other) {
    return isConvertibleFrom(other, PhpIndex.getInstance(project));
  }

  /** True when {@code superFqn} is {@code fqn} or one of its super classes or interfaces. */
  public static boolean findSuper(@Nullable String superFqn, @Nullable String fqn, @NotNull PhpIndex index) {
    if (superFqn == null || fqn == null) return false;
    return findSuper(superFqn, fqn, index, new HashSet<>());
  }

  private static boolean findSuper(String superFqn, String fqn, PhpIndex index, Set<String> visited) {
    if (superFqn.equalsIgnoreCase(fqn)) return true;
    // Lower-cased FQNs stop cycles in the hierarchy. Each class is expanded once per query.
    if (!visited.add(fqn.toLowerCase(Locale.ROOT))) return false;
    // The index may return several classes with one FQN; a path through any of them is enough.
    for (PhpClass phpClass : index.getAnyByFQN(fqn)) {
      PhpClass superClass = phpClass.getSuperClass();
      if (superClass != null && findSuper(superFqn, superClass.getFQN(), index, visited)) return true;
      for (PhpClass anInterface : phpClass.getImplementedInterfaces()) {
        if (findSuper(superFqn, anInterface.getFQN(), index, visited)) return true;
      }
    }
    return false;
  }

  public static boolean intersects(@NotNull PhpType a, @NotNull PhpType b) {
    Set<String> bTypes = b.getTypes();
    for (String t : a.getTypes()) if (bTypes.contains(t)) return true;
    return false;
  }

  public static boolean intersectsGlobal(@NotNull Project project, @NotNull PhpType a, @NotNull PhpType b) {
    return intersects(a.global(project), b.global(project));
  }

  public static boolean globalTypeEquals(@NotNull PhpType a, @NotNull PhpType b) {
    return a.getTypes().equals(b.getTypes());
  }

  public static boolean globalTypeEquals(@NotNull Project project, @NotNull PhpType a, @NotNull PhpType b) {
    return a.global(project).getTypes().equals(b.global(project).getTypes());
  }

  public static boolean globalTypeEquals(@NotNull PsiElement element, @NotNull PhpType type) {
    return global(element).getTypes().equals(type.getTypes());
  }

  /** True when the two elements have the same resolved type. */
  public static boolean globalTypeEquals(@NotNull PsiElement a, @NotNull PsiElement b) {
    return global(a).getTypes().equals(global(b).getTypes());
  }

  /** True when every name of {@code other} is in this type. */
  public boolean containsAll(@NotNull PhpType other) {
    return getTypes().containsAll(other.getTypes());
  }

  /** True when every name of {@code sub} is in {@code type}. */
  public static boolean isSubType(@NotNull PhpType type, @NotNull PhpType sub) {
    // Unlike containsAll, an empty sub is never a subtype.
    return !sub.isEmpty() && type.getTypes().containsAll(sub.getTypes());
  }

  // ---- single type names

  public static boolean isPrimitiveType(@Nullable String type) {
    if (type == null) return false;
    // Accepts names with or without the leading backslash, in any case.
    String t = type.startsWith("\\") ? type : "\\" + type;
    return PRIMITIVES.contains(t.toLowerCase(Locale.ROOT));
  }

  public static boolean isNotExtendablePrimitiveType(@Nullable String type) {
    if (type == null) return false;
    String t = type.startsWith("\\") ? type : "\\" + type;
    return NOT_EXTENDABLE.contains(t.toLowerCase(Locale.ROOT));
  }

  public static boolean isPluralPrimitiveType(@NotNull String type) {
    // Strips every dimension: "\int[][]" checks "\int".
    return isPluralType(type) && isPrimitiveType(unpluralize(type, getPluralDimension(type)));
  }

  public static boolean isResourceOrNumberType(@Nullable String type) {
    return is(type, "resource") || is(type, "number");
  }

  private static boolean is(@Nullable String type, String name) {
    return type != null && (type.equalsIgnoreCase(name) || type.equalsIgnoreCase("\\" + name));
  }

  public static boolean isNull(@Nullable String type) { return is(type, "null"); }
  public static boolean isMixedType(@Nullable String type) { return is(type, "mixed"); }
  public static boolean isString(@Nullable String type) { return is(type, "string"); }
  public static boolean isObject(@Nullable String type) { return is(type, "object"); }
  public static boolean isCallableType(@Nullable String type) { return is(type, "callable") || is(type, "Closure"); }
  /**
   * True for "array", "\array" or any name ending in "[]".
   */
  public static boolean isArray(@Nullable String type) { return is(type, "array") || type != null && isPluralType(type); }
  /** True when the type is not empty and each of its types is an array. */
  public static boolean isArray(@Nullable PhpType type) {
    return type != null && !type.isEmpty() && type.getTypes().stream().allMatch(PhpType::isArray);
  }
  /**
   * Normalised first, so "integer" and "\double" count as scalars.
   */
  public static boolean isScalar(@Nullable String type) { return type != null && SCALAR.getTypes().contains(normalize(type)); }
  /** True when the type, resolved in the project, is not empty and each of its types is a scalar. */
  public static boolean isScalar(@NotNull PhpType type, @NotNull Project project) {
    PhpType global = type.global(project);
    return !global.isEmpty() && global.getTypes().stream().allMatch(PhpType::isScalar);
  }

  public static boolean isUnresolved(@Nullable String type) {
    // The unknown "?" or "\?" counts as unresolved, unlike isSignedType.
    return type != null && (type.startsWith("#") || type.equals("?") || type.equals("\\?"));
  }

  public static boolean isSignedType(@Nullable String type) {
    // Needs at least one character after '#'.
    return type != null && type.length() > 1 && type.charAt(0) == '#';
  }

  public static boolean isAnonymousClass(@Nullable String fqn) {
    return fqn != null && fqn.contains("class@anonymous");
  }

  public static boolean isIntersectionType(@NotNull String type) {
    return removeParametrisedType(type).contains("&");
  }

  public static boolean isPrimitiveClassAccess(@NotNull String type) {
    return isPrimitiveType(type) && !is(type, "static") && !is(type, "self");
  }

  public static boolean isPluralType(@Nullable String type) {
    return type != null && type.endsWith("[]");
  }

  public static int getPluralDimension(@NotNull String type) {
    int n = 0;
    int end = type.length();
    // "\A[][]" gives 2; a name without "[]" gives 0.
    while (end >= 2 && type.startsWith("[]", end - 2)) {
      n++;
      end -= 2;
    }
    return n;
  }

  /** The array type of the type name: "\\A" becomes "\\A[]". */
  public static @NotNull String pluralise(@NotNull String type) {
    return pluralise(type, 1);
  }

  public static @NotNull String pluralise(@NotNull String type, int dimension) {
    // A negative dimension adds nothing.
    return type + "[]".repeat(Math.max(0, dimension));
  }

  public static @NotNull String unpluralize(@NotNull String type) {
    return unpluralize(type, 1);
  }

  public static @NotNull String unpluralize(@NotNull String type, int dimension) {
    String t = type;
    // Stops early once no "[]" is left, so over-large dimensions are harmless.
    for (int i = 0; i < dimension && t.endsWith("[]"); i++) t = t.substring(0, t.length() - 2);
    return t;
  }

  public static boolean hasArray(@NotNull PhpType type) {
    for (String t : type.getTypes()) if (isArray(t)) return true;
    return false;
  }

  public static boolean hasTypedArray(@NotNull PhpType type) {
    for (String t : type.getTypes()) if (isPluralType(t)) return true;
    return false;
  }

  /** True for a class that has no __toString method (or none is found). */
  public static boolean nonPrimitiveWithoutToString(@NotNull String type, @NotNull PhpIndex index) {
    if (isPrimitiveType(type) || isPluralType(type) || isUnresolved(type)) return false;
    for (PhpClass phpClass : index.getAnyByFQN(type)) {
      if (phpClass.findMethodByName("__toString") != null) return false;
    }
    return true;
  }

  // ---- parametrised types: "\Foo<\A,\B>"

  public static boolean hasParameterizedPart(@NotNull String type) {
    int lt = type.indexOf('<');
    // The '<' must come after the first character and before the last '>'.
    return lt > 0 && type.lastIndexOf('>') > lt;
  }

  public static @NotNull String removeParametrisedType(@NotNull String type) {
    if (!hasParameterizedPart(type)) return type;
    int lt = type.indexOf('<');
    // Cuts from the first '<' to the last '>': "\Foo<\A>[]" becomes "\Foo[]".
    return type.substring(0, lt) + type.substring(type.lastIndexOf('>') + 1);
  }

  public static @NotNull List<String> getParametrizedParts(@NotNull String type) {
    if (!hasParameterizedPart(type)) return Collections.emptyList();
    String inner = type.substring(type.indexOf('<') + 1, type.lastIndexOf('>'));
    List<String> parts = new ArrayList<>();
    // Depth keeps nested commas together: "\Foo<\A,\B<\C,\D>>" gives "\A" and "\B<\C,\D>".
    int depth = 0, start = 0;
    for (int i = 0; i < inner.length(); i++) {
      char c = inner.charAt(i);
      if (c == '<') depth++;
      else if (c == '>') depth--;
      else if (c == ',' && depth == 0) {
        parts.add(inner.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(inner.substring(start));
    return parts;
  }

  public static @NotNull String createParametrizedType(@NotNull String type, @NotNull Collection<String> parts) {
    if (parts.isEmpty()) return type;
    int dim = getPluralDimension(type);
    // Parameters go before the brackets: ("\Foo[]", ["\A"]) gives "\Foo<\A>[]".
    return pluralise(unpluralize(type, dim) + "<" + String.join(",", parts) + ">", dim);
  }

  public static @NotNull String createParametrizedType(@NotNull String type, String @NotNull ... parts) {
    return createParametrizedType(type, Arrays.asList(parts));
  }

  public static @NotNull PhpType createParametrized(@NotNull String type, String @NotNull ... parts) {
    return new PhpType().add(createParametrizedType(type, Arrays.asList(parts)));
  }

  /** The bounds of an int range "\int<min,max>"; "min" and "max" give open bounds. */
  public static @Nullable Range<Integer> getIntRangeBounds(@NotNull String type) {
    if (!removeParametrisedType(type).equals("\\int")) return null;
    List<String> parts = getParametrizedParts(type);
    if (parts.size() != 2) return null;
    try {
      // Backslashes are stripped because add prefixes them. NumberFormatException is an
      // IllegalArgumentException, so a bound that is not a number gives null. "\int<0,max>" gives
      // a lower bound of 0 and an open upper bound.
      String lo = parts.get(0).replace("\\", "").trim(), hi = parts.get(1).replace("\\", "").trim();
      return new Range<>(lo.equals("min") ? null : Integer.valueOf(lo), hi.equals("max") ? null : Integer.valueOf(hi));
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** Applies {@code fn} to each part of an intersection type and joins the results again. */
  public static @NotNull PhpType applyIntersectionTypesAware(@NotNull PhpType type, @NotNull Function<PhpType, PhpType> fn) {
    PhpType result = new PhpType();
    for (String t : type.getTypesWithParametrisedParts()) {
      if (!isIntersectionType(t)) {
        // Each name is wrapped in a new type, so fn sees it normalised.
        result.add(fn.apply(new PhpType().add(t)));
        continue;
      }
      List<String> mapped = new ArrayList<>();
      for (String part : t.split("&")) mapped.addAll(fn.apply(new PhpType().add(part)).getTypesWithParametrisedParts());
      // Parts that map to nothing drop out. If all of them do, the whole name is dropped.
      if (!mapped.isEmpty()) result.add(String.join("&", mapped));
    }
    return result;
  }

  /** Applies {@code fn} to each part of an intersection type name ("A&B") and joins the results again. */
  public static @NotNull String applyIntersectionTypesAware(@NotNull String type, @NotNull Function<String, String> fn) {
    if (!isIntersectionType(type)) return fn.apply(type);
    List<String> mapped = new ArrayList<>();
    for (String part : type.split("&")) mapped.add(fn.apply(part));
    return String.join("&", mapped);
  }

  // ---- text

  private static String presentable(String t) {
    // Primitives and arrays of primitives lose the leading backslash ("\int[]" becomes "int[]");
    // class names keep it.
    if (t.startsWith("\\") && isPrimitiveType(removeParametrisedType(t).replace("[]", ""))) return t.substring(1);
    return t;
  }

  @Override
  public String toString() {
    if (myTypes == null) return "";
    // Insertion order with parametrised parts, whereas toStringResolved sorts and strips them.
    return myTypes.stream().map(PhpType::presentable).collect(Collectors.joining("|"));
  }

  public @NotNull String toStringResolved() {
    return getTypesSorted().stream().map(PhpType::presentable).collect(Collectors.joining("|"));
  }

  /** The text with class names relative to {@code namespace} (the global one when null). */
  public @NotNull String toStringRelativized(@Nullable String namespace) {
    // With "\App", "\App\Foo" becomes "Foo" and "\App\Sub\Foo" becomes "Sub\Foo". With null, every
    // leading backslash goes.
    String prefix = namespace == null ? "\\" : namespace.endsWith("\\") ? namespace : namespace + "\\";
    return getTypes().stream()
      .map(t -> t.startsWith(prefix) && !isPrimitiveType(t) ? t.substring(prefix.length()) : presentable(t))
      .collect(Collectors.joining("|"));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpType)) return false;
    // Compares the full names as sets, so order and the locked flag do not matter.
    return getTypesWithParametrisedParts().equals(((PhpType)o).getTypesWithParametrisedParts());
  }

  @Override
  public int hashCode() {
    return getTypesWithParametrisedParts().hashCode();
  }

  private static final class ContainerHelper {
    static <T> boolean all(Collection<T> c, Predicate<T> p) {
      for (T t : c) if (!p.test(t)) return false;
      return true;
    }
  }
}
