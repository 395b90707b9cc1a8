// Stand-in for the platform's account asset as the about dialog sees it.
package com.intellij.jba.asset;

public interface Asset {
}
