// Stand-in for the diagram framework's DiagramAction: runs a change a diagram makes to the code as one write command.
package com.intellij.diagram;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

import java.util.concurrent.Callable;

public final class DiagramAction {
  private DiagramAction() {
  }

  public static void performCommand(DiagramBuilder builder, Runnable command, String name, String groupId, PsiElement... affected) {
    // The affected elements are ignored; the platform first makes their files writable.
    WriteCommandAction.writeCommandAction(builder.getProject()).withName(name).withGroupId(groupId).run(command::run);
  }

  /** The command's result; an exception it throws is thrown on, wrapped where it is checked. */
  public static <T> T performCommand(DiagramBuilder builder, Callable<T> command, String name, String groupId, PsiElement... affected) {
    Ref<T> result = new Ref<>();
    WriteCommandAction.writeCommandAction(builder.getProject()).withName(name).withGroupId(groupId).run(() -> {
      try {
        result.set(command.call());
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Exception e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
    return result.get();
  }
}
