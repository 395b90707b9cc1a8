package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramNodeContentManager;

/**
 * PHP diagrams: which kinds of a class's members (fields, methods) its diagram shows. Only the diagram window asks it, and that window is the host's.
 */
public class PhpUmlCategoryManager implements DiagramNodeContentManager {
}
