// Stand-in for the platform's ConfigurableGroup: settings pages shown together.
package com.intellij.openapi.options;

import java.util.List;

public record ConfigurableGroup(String displayName, List<Configurable> configurables) {
}
