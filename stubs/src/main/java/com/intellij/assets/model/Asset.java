// Stand-in for the platform's stored asset: something a file store binds and hands out.
package com.intellij.assets.model;

public interface Asset {
}
