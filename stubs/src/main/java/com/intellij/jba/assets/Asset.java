// Stand-in for the platform's account asset: something an account holds (a licence, an agreement).
package com.intellij.jba.assets;

public interface Asset {
}
