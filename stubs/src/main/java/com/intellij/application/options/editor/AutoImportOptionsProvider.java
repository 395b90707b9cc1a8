// Stand-in for the platform's AutoImportOptionsProvider: a language's section of the auto-import settings (registered as
// `autoImportOptionsProvider`).
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface AutoImportOptionsProvider extends UnnamedConfigurable {
}
