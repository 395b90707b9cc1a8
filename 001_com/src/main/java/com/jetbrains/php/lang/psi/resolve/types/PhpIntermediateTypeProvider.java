package com.jetbrains.php.lang.psi.resolve.types;

/**
 * A type provider whose signatures stand for intermediate results of another provider's
 * resolution rather than types of their own (see {@link PhpType#filterOutIntermediateTypes()}).
 */
public interface PhpIntermediateTypeProvider extends PhpTypeProvider4 {
}
