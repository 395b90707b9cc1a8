// Stand-in for the platform's AdditionalDataConfigurable: the settings form of an SDK's additional data.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface AdditionalDataConfigurable extends UnnamedConfigurable {
}
