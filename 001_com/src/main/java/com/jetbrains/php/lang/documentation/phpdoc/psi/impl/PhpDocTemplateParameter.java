/*
 * Marker type for PHPDoc template parameters that joins the doc element and named element
 * contracts without adding members.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Experimental
public interface PhpDocTemplateParameter extends PhpDocPsiElement, PhpNamedElement {
}
