// Stand-in for the platform's tracked account asset.
package com.intellij.jba.tracking;

public interface Asset {
}
