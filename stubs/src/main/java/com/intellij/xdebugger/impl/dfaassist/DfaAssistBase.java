// Stand-in for the platform's DfaAssistBase: shows what data flow analysis found in the suspended code as inlays in the editor. This host
// has no editor window, so nothing is drawn.
package com.intellij.xdebugger.impl.dfaassist;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class DfaAssistBase implements Disposable {
  public enum AssistMode {
    NONE, INLAYS, GRAY_OUT, BOTH;

    public boolean displayInlays() {
      return this == INLAYS || this == BOTH;
    }

    public boolean displayGrayOut() {
      return this == GRAY_OUT || this == BOTH;
    }
  }

  protected final @NotNull Project myProject;
  protected volatile AssistMode myMode = AssistMode.NONE;

  protected DfaAssistBase(@NotNull Project project) {
    myProject = project;
  }

  protected void displayInlays(@NotNull DfaResult result) {
  }

  protected @NotNull List<@NotNull AnAction> getInlayHintActions() {
    return new ArrayList<>();
  }

  protected void cleanUp() {
  }

  @Override
  public void dispose() {
    cleanUp();
  }
}
