// Stand-in for the platform's PolyContext (poly symbols framework): the names of the package-manager source kinds.
package com.intellij.polySymbols.context;

public interface PolyContext {
  String PKG_MANAGER_SYMFONY_BUNDLES = "symfony-bundles";
}
