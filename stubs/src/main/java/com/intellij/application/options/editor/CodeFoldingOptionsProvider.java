// Stand-in for the platform's CodeFoldingOptionsProvider: a language's section of the code folding settings
// (registered as `codeFoldingOptionsProvider`).
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface CodeFoldingOptionsProvider extends UnnamedConfigurable {
}
