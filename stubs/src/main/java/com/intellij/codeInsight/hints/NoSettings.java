// Stand-in for the platform's NoSettings: the settings of an inlay provider that has none.
package com.intellij.codeInsight.hints;

public final class NoSettings {
}
