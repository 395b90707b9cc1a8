/*
 * Describes one kind of PHP type that can be created, as a display name, an icon and a
 * file-template name held in the three slots of a Trinity. It offers four predefined kinds,
 * collects them in BUNDLED, and looks them up from short type words.
 */
package com.jetbrains.php.actions.newClassDataProvider;

import com.intellij.openapi.util.Trinity;
import com.intellij.util.PlatformIcons;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassCreationType extends Trinity<@Nls String, Icon, String> {

  public static final ClassCreationType CLASS = new ClassCreationType(PhpBundle.message("php.class"), PhpIcons.CLASS, "PHP Class");
  public static final ClassCreationType INTERFACE = new ClassCreationType(PhpBundle.message("php.interface"), PhpIcons.INTERFACE, "PHP Interface");
  public static final ClassCreationType TRAIT = new ClassCreationType(PhpBundle.message("php.trait"), PhpIcons.TRAIT, "PHP Trait");
  public static final ClassCreationType ENUM = new ClassCreationType(PhpBundle.message("php.enum"), PlatformIcons.ENUM_ICON, "PHP Enum");

  /**
   * Holds the four predefined kinds; logNewClass reports a type's template name only when the type
   * is in this collection, and reports "custom" otherwise.
   */
  public static final Collection<ClassCreationType> BUNDLED = new SmartList<>(
    CLASS, INTERFACE, TRAIT, ENUM
  );

  public ClassCreationType(@NotNull @Nls String name, @NotNull Icon icon, @NotNull String templateName) {
    super(name, icon, templateName);
  }

  @NotNull
  public @Nls String getName() {
    return first;
  }

  @NotNull
  public Icon getIcon() {
    return second;
  }

  @NotNull
  public String getTemplateName() {
    return third;
  }

  /**
   * Matches the exact, case-sensitive words "Class", "Interface", "Trait" and "Enum"; null or any
   * other text, such as "class", gives null, so callers must handle a null result.
   */
  public static ClassCreationType fromString(@Nullable String type) {
    if (type == null) {
      return null;
    }
    return switch (type) {
      case "Class" -> CLASS;
      case "Interface" -> INTERFACE;
      case "Trait" -> TRAIT;
      case "Enum" -> ENUM;
      default -> null;
    };
  }
}
