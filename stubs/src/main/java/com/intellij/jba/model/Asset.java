// Stand-in for the platform's account asset model as the links panel loads it.
package com.intellij.jba.model;

public interface Asset {
}
