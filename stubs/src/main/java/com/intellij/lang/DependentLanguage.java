// Stand-in for the platform's DependentLanguage: marks a language that only lives inside another one (it gets no
// files of its own).
package com.intellij.lang;

public interface DependentLanguage {
}
