// Stand-in for the platform's InheritorsCodeVisionProvider: the hint over a class or member of how many classes inherit
// it or members override it; a click on it goes to them.
package com.intellij.codeInsight.hints.codeVision;

public abstract class InheritorsCodeVisionProvider extends CodeVisionProviderBase {
}
