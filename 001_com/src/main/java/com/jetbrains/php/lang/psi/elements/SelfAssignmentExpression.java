package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: SelfAssignmentExpression.
 */
public interface SelfAssignmentExpression extends AssignmentExpression, BinaryExpression {
}
