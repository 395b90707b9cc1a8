// Stand-in for the platform's ImportFilteringRule (extension "com.intellij.importFilteringRule"): a language's rule that
// hides usages in import statements when the usage view is told not to show imports.
package com.intellij.usages.rules;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class ImportFilteringRule implements UsageFilteringRule {
  public static final ExtensionPointName<ImportFilteringRule> EP_NAME = ExtensionPointName.create("com.intellij.importFilteringRule");
}
