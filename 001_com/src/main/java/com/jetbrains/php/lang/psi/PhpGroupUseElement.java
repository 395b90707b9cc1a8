package com.jetbrains.php.lang.psi;

import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * One name of a use statement as text: its keyword ("function", "const" or none), the name and
 * the alias; it sorts and rewrites use statements (for example into a group "use A\{B, C}").
 */
public class PhpGroupUseElement {
  /** What a use imports. */
  public enum PhpUseKeyword {
    /**
     * A class import has no keyword after "use", hence the empty text.
     */
    CLASS(""), FUNCTION("function"), CONSTANT("const");

    private final String myText;

    PhpUseKeyword(String text) {
      myText = text;
    }

    /** The keyword as written after "use" ("" for a class). */
    public @NotNull String getText() {
      return myText;
    }

    /** The same keyword text, as the refactorings read it. */
    public @NotNull String getValue() {
      // Always the same text as getText.
      return myText;
    }
  }

  public final @NotNull String keyword;
  public final @NotNull String name;
  public final @Nullable String alias;

  public PhpGroupUseElement(@Nullable String keyword, @NotNull String name, @Nullable String alias) {
    // A null keyword is stored as "", so equals, hashCode and toString never see null.
    this.keyword = keyword == null ? "" : keyword;
    this.name = name;
    this.alias = alias;
  }

  /** The name a use declares, with its keyword and its own alias. */
  public PhpGroupUseElement(@NotNull PhpUse use) {
    this(use, use.getAliasName());
  }

  /** The name a use declares (its reference as written), with its keyword, under the alias given (null: none). */
  public PhpGroupUseElement(@NotNull PhpUse use, @Nullable String alias) {
    // Only the use's own keyword is read here, not its list's; a use with no target reference gets
    // an empty name.
    this(getKeyword(use, null), use.getTargetReference() != null ? use.getTargetReference().getText() : "", alias);
  }

  /**
   * The keyword ("function", "const" or "") written on the use itself (inside a group) or else on
   * its use list; either may be null.
   */
  public static @NotNull String getKeyword(@Nullable PhpUse use, @Nullable PhpUseList useList) {
    // A keyword on the use itself takes precedence over one on its list.
    if (use != null) {
      if (use.isOfFunction()) return PhpUseKeyword.FUNCTION.getText();
      if (use.isOfConst()) return PhpUseKeyword.CONSTANT.getText();
    }
    if (useList != null) {
      if (useList.isOfFunction()) return PhpUseKeyword.FUNCTION.getText();
      if (useList.isOfConst()) return PhpUseKeyword.CONSTANT.getText();
    }
    return PhpUseKeyword.CLASS.getText();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpGroupUseElement that)) return false;
    // The alias may be null, hence Objects.equals for it alone.
    return keyword.equals(that.keyword) && name.equals(that.name) && Objects.equals(alias, that.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(keyword, name, alias);
  }

  /** The element as written in a use statement: "function A\b as c". */
  @Override
  public String toString() {
    // With keyword "", name "A\B" and no alias, the result is just "A\B".
    return (keyword.isEmpty() ? "" : keyword + " ") + name + (alias == null ? "" : " as " + alias);
  }
}
