/*
 * Chooses the icon shown for PHP class constants, properties and methods. getIcon sends Field
 * elements to getFieldIcon and Method elements to getMethodIcon, and returns null for anything
 * else. Each of the thirty-six RowIcon constants is a two-slot row, filled once by the static
 * initializer with a kind icon in slot 0 and an access icon in slot 1, so every selection is a
 * lookup of a prebuilt, shared icon. The selectors first narrow by member kind and modifiers, then
 * switch on access to pick the private, protected or public variant.
 */
package com.jetbrains.php;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.IconManager;
import com.intellij.ui.icons.RowIcon;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpClassMemberIconProvider extends IconProvider {
  /**
   * Each row is created with two empty slots and becomes drawable only once wrapIcon fills it in
   * the static block. The constants are shared by every caller, so a slot set on one of them shows
   * up everywhere it is returned.
   */
  private static final RowIcon PRIVATE_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PRIVATE_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);

  /**
   * The flags argument is not read, so the same icon comes back whatever flags are requested; null
   * tells the caller that this provider has no icon for the element.
   */
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof Field) {
      return getFieldIcon((Field) element);
    } else {
      return element instanceof Method ? getMethodIcon((Method) element) : null;
    }
  }

  /**
   * Constants are tested first, so the static and readonly checks apply only to properties. Among
   * properties static wins over readonly: a public static readonly property gets
   * PUBLIC_STATIC_FIELD, not PUBLIC_READONLY_FIELD. Each switch lists no default, which compiles
   * only because its three cases cover every Access value.
   */
  public static Icon getFieldIcon(@NotNull Field field) {
    PhpModifier modifier = field.getModifier();
    if (field.isConstant()) {
      // Final constants get their own base icon; a private final constant, for example, resolves
      // to PRIVATE_FINAL_CONSTANT, the final-constant icon with the private access mark.
      if (field.getModifier().isFinal()) {
        return (switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_FINAL_CONSTANT;
          case PROTECTED -> PROTECTED_FINAL_CONSTANT;
          case PUBLIC -> PUBLIC_FINAL_CONSTANT;
        });
      } else {
        return (switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_CONSTANT;
          case PROTECTED -> PROTECTED_CONSTANT;
          case PUBLIC -> PUBLIC_CONSTANT;
        });
      }
    } else {
      if (modifier.isStatic()) {
        return (switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_STATIC_FIELD;
          case PROTECTED -> PROTECTED_STATIC_FIELD;
          case PUBLIC -> PUBLIC_STATIC_FIELD;
        });
      } else if (field.isReadonly()) {
        return (switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_READONLY_FIELD;
          case PROTECTED -> PROTECTED_READONLY_FIELD;
          case PUBLIC -> PUBLIC_READONLY_FIELD;
        });
      } else {
        return (switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_FIELD;
          case PROTECTED -> PROTECTED_FIELD;
          case PUBLIC -> PUBLIC_FIELD;
        });
      }
    }
  }

  public static Icon getMethodIcon(@NotNull Method method) {
    PhpModifier.Access access = method.getAccess();
    if (method.isAbstract()) {
      if (method.isStatic()) {
        return (switch (access) {
          case PRIVATE -> PRIVATE_ABSTRACT_STATIC_METHOD;
          case PROTECTED -> PROTECTED_ABSTRACT_STATIC_METHOD;
          case PUBLIC -> PUBLIC_ABSTRACT_STATIC_METHOD;
        });
      } else {
        return (switch (access) {
          case PRIVATE -> PRIVATE_ABSTRACT_METHOD;
          case PROTECTED -> PROTECTED_ABSTRACT_METHOD;
          case PUBLIC -> PUBLIC_ABSTRACT_METHOD;
        });
      }
    } else if (!method.isFinal() && (DumbService.isDumb(method.getProject()) || PhpDocUtil.getFinalDocTag(method) == null)) {
      // the @final doc tag is only consulted when indexes are available
      if (method.isStatic()) {
        // Static non-final methods never get the test icon; only the non-static branch below
        // checks for tests.
        return (switch (access) {
          case PRIVATE -> PRIVATE_STATIC_METHOD;
          case PROTECTED -> PROTECTED_STATIC_METHOD;
          case PUBLIC -> PUBLIC_STATIC_METHOD;
        });
      } else {
        // Because && short-circuits, PhpUnitUtil.isTestMethod runs only after the signature check
        // passes, the project is out of dumb mode and the element is still valid. If any of these
        // fails, the method falls back to the plain icon: a protected test-shaped method seen
        // during indexing gets PROTECTED_METHOD.
        return PhpUnitUtil.hasTestMethodSignature(method) && !DumbService.getInstance(method.getProject()).isDumb() && method.isValid() && PhpUnitUtil.isTestMethod(method) ? (switch (access) {
          case PRIVATE -> PRIVATE_TEST_METHOD;
          case PROTECTED -> PROTECTED_TEST_METHOD;
          case PUBLIC -> PUBLIC_TEST_METHOD;
        }) : (switch (access) {
          case PRIVATE -> PRIVATE_METHOD;
          case PROTECTED -> PROTECTED_METHOD;
          case PUBLIC -> PUBLIC_METHOD;
        });
      }
    } else if (method.isStatic()) {
      // Reached by static methods that are declared final or, outside dumb mode, carry the @final
      // tag; a public static final method maps to PUBLIC_FINAL_STATIC_METHOD.
      return (switch (access) {
        case PRIVATE -> PRIVATE_FINAL_STATIC_METHOD;
        case PROTECTED -> PROTECTED_FINAL_STATIC_METHOD;
        case PUBLIC -> PUBLIC_FINAL_STATIC_METHOD;
      });
    } else {
      // Same final rule for instance methods, so final methods never get the test icon even when
      // they look like tests.
      return (switch (access) {
        case PRIVATE -> PRIVATE_FINAL_METHOD;
        case PROTECTED -> PROTECTED_FINAL_METHOD;
        case PUBLIC -> PUBLIC_FINAL_METHOD;
      });
    }
  }

  /**
   * Mutates the shared row in place, filling exactly the two slots each row was created with: slot
   * 0 takes the member-kind icon and slot 1 the access icon from PhpPresentationUtil.
   */
  private static void wrapIcon(@NotNull RowIcon icon, @NotNull Icon baseIcon, @NotNull PhpModifier.Access access) {
    icon.setIcon(baseIcon, 0);
    icon.setIcon(PhpPresentationUtil.getAccessIcon(access), 1);
  }

  static {
    // This block has to stay below the field declarations, because static initializers run in
    // source order and the rows would still be null if it ran first. The base icon paired with
    // each row must match its name, since the selectors rely on the name alone;
    // PUBLIC_READONLY_FIELD, for instance, pairs READONLY_FIELD with the public mark.
    wrapIcon(PRIVATE_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FIELD, PhpIcons.FIELD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FIELD, PhpIcons.FIELD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FIELD, PhpIcons.FIELD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_READONLY_FIELD, PhpIcons.READONLY_FIELD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_READONLY_FIELD, PhpIcons.READONLY_FIELD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_READONLY_FIELD, PhpIcons.READONLY_FIELD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_METHOD, PhpIcons.METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_METHOD, PhpIcons.METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_METHOD, PhpIcons.METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PUBLIC);
  }
}
