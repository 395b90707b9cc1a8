// Stand-in for the platform's InlayPresentation: how a hint shows; here its text (toString), which is what a hint shows.
package com.intellij.codeInsight.hints.presentation;

public interface InlayPresentation {
}
