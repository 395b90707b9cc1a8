// Stand-in for the platform's DocumentWindow: the document of an injected fragment, a window onto its host's document.
// The host injects no languages, so no document is one.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;

/**
 * Declares none of the platform interface's methods, such as injectedToHost.
 */
public interface DocumentWindow extends Document {
}
