package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramExtras;
import com.intellij.psi.PsiElement;

/**
 * PHP diagrams: what a PHP diagram adds to the diagram window. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlExtras implements DiagramExtras<PsiElement> {
}
