// Stand-in for the platform's CustomComponentAction: an action that a toolbar shows as a component of its own making.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface CustomComponentAction {
  @NotNull
  JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place);
}
