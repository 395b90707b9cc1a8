// Stand-in for the platform's ReferenceCopyPasteProcessor: marks a copy-paste processor that restores the references
// (imports) of the copied code where it is pasted.
package com.intellij.codeInsight.editorActions;

public interface ReferenceCopyPasteProcessor {
}
