// Stand-in for the platform's FacetsProvider: tells the facets of the modules being configured.
package com.intellij.openapi.roots.ui.configuration;

public interface FacetsProvider {
}
