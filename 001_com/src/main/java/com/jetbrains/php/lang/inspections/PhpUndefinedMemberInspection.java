package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

/**
 * Base of the inspections that report members (methods, fields, class constants) missing from the classes they are
 * looked up in. Unless WARN_ON_MIXED is set, nothing is reported on a receiver whose type is not known.
 */
public abstract class PhpUndefinedMemberInspection extends PhpInspection {
  public boolean WARN_ON_MIXED = false;
  /** Whether a member missing from a class with a magic method for it (__call, __get ...) is reported only weakly. */
  public boolean DOWNGRADE_SEVERITY = false;

  protected boolean isWarnOnMixed() {
    return WARN_ON_MIXED;
  }

  /**
   * Whether the receiver's type tells nothing about its class: it is empty, mixed or still unresolved, or none of its
   * class types names a class, interface or trait that the index knows.
   */
  public static boolean isUnresolvedType(@NotNull Project project, @NotNull PhpExpression classReference, @NotNull PhpType type) {
    // An empty or partly unresolved type counts as unknown at once, before any index lookup.
    if (type.isEmpty() || type.hasUnresolved()) return true;
    PhpIndex index = PhpIndex.getInstance(project);
    boolean hasClassType = false;
    for (String typeName : type.getTypes()) {
      // One mixed component makes the whole type unknown, even next to a known class.
      if (PhpType.isMixedType(typeName)) return true;
      if (PhpType.isPrimitiveType(typeName)) continue;
      hasClassType = true;
      // One indexed class is enough for the type to count as known; primitive components never
      // decide either way.
      if (!index.getAnyByFQN(typeName).isEmpty()) return false;
    }
    // Reached only when no component is indexed. The result is true if some class name was seen,
    // and false for a type made only of primitives, e.g. int|string.
    return hasClassType;
  }

  @Override
  public void resetOptions() {
    super.resetOptions();
    WARN_ON_MIXED = false;
    DOWNGRADE_SEVERITY = false;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(checkbox("WARN_ON_MIXED", PhpBundle.message("inspection.undefined.member.warnOnMixed")),
                checkbox("DOWNGRADE_SEVERITY", PhpBundle.message("inspection.undefined.member.downgradeSeverity")));
  }
}
