/*
 * Models a member's modifiers as an immutable value of access, abstractness and state, plus an
 * optional separate write access. The 27 combinations without a write access are built once into a
 * static table and shared through instance. A modifier with a write access is a new object each
 * time. The copy methods go back through the four-argument instance, so a result without a write
 * access is again the shared one. equals compares all four fields, so shared and new instances
 * compare by value.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Objects;

/**
 * The modifiers of a class member: its access, whether it is abstract, implemented or final, and
 * whether it is static. Instances are shared per combination (see {@link #instance}).
 */
public final class PhpModifier {
  public enum Access {
    /**
     * The levels order access from most open to most closed; isWeakerThan compares these numbers,
     * so changing them changes every comparison.
     */
    PUBLIC(2), PROTECTED(1), PRIVATE(0);

    private final int myLevel;

    Access(int level) {
      myLevel = level;
    }

    public int getLevel() {
      return myLevel;
    }

    public boolean isPublic() {
      return this == PUBLIC;
    }

    public boolean isProtected() {
      return this == PROTECTED;
    }

    public boolean isPrivate() {
      return this == PRIVATE;
    }

    /** True when this access guards less than {@code other}: public is weaker than protected, protected than private. */
    public boolean isWeakerThan(@NotNull Access other) {
      // A higher level is weaker: PUBLIC (2) against PRIVATE (0) gives true, PRIVATE against
      // PUBLIC gives false, and two equal accesses give false.
      return myLevel > other.myLevel;
    }

    public boolean isEqualOrWeakerThan(@NotNull Access other) {
      return this == other || isWeakerThan(other);
    }

    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  public enum Abstractness {
    ABSTRACT, IMPLEMENTED, FINAL;

    @Override
    public String toString() {
      // IMPLEMENTED prints as an empty string, so the modifier's toString skips it; the other two
      // print in lower case.
      return this == IMPLEMENTED ? "" : name().toLowerCase(Locale.ROOT);
    }
  }

  public enum State {
    STATIC, DYNAMIC, PARENT;

    public boolean isStatic() {
      return this == STATIC;
    }

    public boolean isDynamic() {
      return this == DYNAMIC;
    }

    @Override
    public String toString() {
      // Only STATIC has a keyword; DYNAMIC and PARENT print empty and are dropped from the
      // modifier's text.
      return this == STATIC ? "static" : "";
    }
  }

  /**
   * One slot per combination: 3 accesses times 3 abstractness kinds times 3 states gives 27
   * entries, filled by the static block below.
   */
  private static final PhpModifier[] INSTANCES = new PhpModifier[Access.values().length * Abstractness.values().length * State.values().length];

  static {
    for (Access access : Access.values()) {
      for (Abstractness abstractness : Abstractness.values()) {
        for (State state : State.values()) {
          // Table entries never carry a write access; those modifiers are made on demand by the
          // four-argument instance.
          INSTANCES[index(access, abstractness, state)] = new PhpModifier(access, abstractness, state, null);
        }
      }
    }
  }

  /**
   * These constants read the table, so they must stay declared after the static block that fills
   * it; if they came before it, they would be null.
   */
  public static final PhpModifier PUBLIC_IMPLEMENTED_DYNAMIC = instance(Access.PUBLIC, Abstractness.IMPLEMENTED, State.DYNAMIC);
  public static final PhpModifier PUBLIC_IMPLEMENTED_STATIC = instance(Access.PUBLIC, Abstractness.IMPLEMENTED, State.STATIC);
  public static final PhpModifier PUBLIC_FINAL_DYNAMIC = instance(Access.PUBLIC, Abstractness.FINAL, State.DYNAMIC);
  public static final PhpModifier PUBLIC_ABSTRACT_DYNAMIC = instance(Access.PUBLIC, Abstractness.ABSTRACT, State.DYNAMIC);
  public static final PhpModifier PRIVATE_IMPLEMENTED_DYNAMIC = instance(Access.PRIVATE, Abstractness.IMPLEMENTED, State.DYNAMIC);

  private final Access myAccess;
  private final Abstractness myAbstractness;
  private final State myState;
  /**
   * Null when writing needs the same access as reading; only the four-argument instance sets it.
   */
  private final @Nullable Access mySetAccess;

  private PhpModifier(Access access, Abstractness abstractness, State state, @Nullable Access setAccess) {
    myAccess = access;
    myAbstractness = abstractness;
    myState = state;
    mySetAccess = setAccess;
  }

  private static int index(Access access, Abstractness abstractness, State state) {
    // A mixed-radix index over the ordinals. For example, PROTECTED (1), FINAL (2) and PARENT (2)
    // give (1*3+2)*3+2 = 17, and the full range is 0 to 26.
    return (access.ordinal() * Abstractness.values().length + abstractness.ordinal()) * State.values().length + state.ordinal();
  }

  public static @NotNull PhpModifier instance(@NotNull Access access, @NotNull Abstractness abstractness, @NotNull State state) {
    return INSTANCES[index(access, abstractness, state)];
  }

  /** A modifier whose write access differs from its read access (asymmetric visibility). */
  public static @NotNull PhpModifier instance(@NotNull Access access, @Nullable Access setAccess, @NotNull Abstractness abstractness,
                                              @NotNull State state) {
    // A null write access falls back to the shared table entry, so plain modifiers are always the
    // same object.
    return setAccess == null ? instance(access, abstractness, state) : new PhpModifier(access, abstractness, state, setAccess);
  }

  /** The same modifier with another abstractness. */
  public @NotNull PhpModifier copy(@NotNull Abstractness abstractness) {
    return instance(myAccess, mySetAccess, abstractness, myState);
  }

  /** The same modifier with another access (the write access is kept only when it differs from the new one). */
  public @NotNull PhpModifier copy(@NotNull Access access) {
    // Setting the read access to the current write access drops the write access. For example,
    // public with private(set), copied to PRIVATE, becomes the shared plain private modifier.
    return instance(access, mySetAccess == access ? null : mySetAccess, myAbstractness, myState);
  }

  /** The same modifier, static or not. */
  public @NotNull PhpModifier copy(@NotNull State state) {
    return instance(myAccess, mySetAccess, myAbstractness, state);
  }

  public @NotNull Access getAccess() {
    return myAccess;
  }

  public @Nullable Access getSetAccess() {
    return mySetAccess;
  }

  /** Whether the property may be written only inside its class (private(set)). */
  public boolean isSetPrivate() {
    return mySetAccess != null && mySetAccess.isPrivate();
  }

  public @NotNull Abstractness getAbstractness() {
    return myAbstractness;
  }

  public @NotNull State getState() {
    return myState;
  }

  public boolean isPublic() {
    return myAccess == Access.PUBLIC;
  }

  public boolean isProtected() {
    return myAccess == Access.PROTECTED;
  }

  public boolean isPrivate() {
    return myAccess == Access.PRIVATE;
  }

  public boolean isAbstract() {
    return myAbstractness == Abstractness.ABSTRACT;
  }

  public boolean isFinal() {
    return myAbstractness == Abstractness.FINAL;
  }

  public boolean isStatic() {
    return myState == State.STATIC;
  }

  public boolean isDynamic() {
    return myState == State.DYNAMIC;
  }

  @Override
  public boolean equals(Object o) {
    // Compares all four fields, so a new instance with a write access equals another one with the
    // same values.
    return o instanceof PhpModifier m && m.myAccess == myAccess && m.myAbstractness == myAbstractness && m.myState == myState
           && m.mySetAccess == mySetAccess;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myAccess, myAbstractness, myState, mySetAccess);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The parts print in the order abstractness, access, state, so PUBLIC FINAL STATIC gives
    // "final public static". The write access is not printed.
    for (Object part : new Object[]{myAbstractness, myAccess, myState}) {
      String s = part.toString();
      // Empty parts are skipped, and a space goes only between printed parts, so PUBLIC
      // IMPLEMENTED DYNAMIC prints as just "public".
      if (!s.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(s);
    }
    return sb.toString();
  }
}
