// Stand-in for the platform's CommandProcessor: runs a command (a named group of edits, one step to undo) and knows which command is running;
// the project's command listeners are told when a command starts and ends, and its undo manager records what the command changed.
// When the outermost command ends, the code its PSI edits generated is laid out (PostprocessReformattingAspect).
package com.intellij.openapi.command;

import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();
  private String myCurrentCommandName;
  private boolean myUndoTransparentActionInProgress;

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  /**
   * groupId is ignored here; in the platform, consecutive commands with the same group merge into
   * one undo step.
   */
  public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
    String outer = myCurrentCommandName;
    myCurrentCommandName = name == null ? "" : name;
    boolean tell = outer == null && project != null && !project.isDisposed();
    CommandEvent event = new CommandEvent(project, myCurrentCommandName);
    UndoManager undoManager = tell ? UndoManager.getInstance(project) : null;
    if (tell) project.getMessageBus().syncPublisher(CommandListener.TOPIC).commandStarted(event);
    if (undoManager != null) undoManager.commandStarted();
    boolean completed = false;
    try {
      runnable.run();
      if (outer == null) PostprocessReformattingAspect.getInstance(project).commandFinished(true);
      completed = true;
    }
    finally {
      if (outer == null && !completed) PostprocessReformattingAspect.getInstance(project).commandFinished(false);
      myCurrentCommandName = outer;
      if (undoManager != null) undoManager.commandFinished(event.getCommandName());
      if (tell) project.getMessageBus().syncPublisher(CommandListener.TOPIC).commandFinished(event);
    }
  }

  /** The name of the running command, or null outside a command. */
  public String getCurrentCommandName() {
    return myCurrentCommandName;
  }

  /** Runs edits that join the surrounding command instead of making an undo step of their own. */
  public void runUndoTransparentAction(Runnable action) {
    boolean outer = myUndoTransparentActionInProgress;
    myUndoTransparentActionInProgress = true;
    try {
      action.run();
    }
    finally {
      myUndoTransparentActionInProgress = outer;
    }
  }

  public boolean isUndoTransparentActionInProgress() {
    return myUndoTransparentActionInProgress;
  }
}
