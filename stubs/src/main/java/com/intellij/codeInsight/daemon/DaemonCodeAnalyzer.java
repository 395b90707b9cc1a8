// Stand-in for the platform's DaemonCodeAnalyzer: the project's background analysis of open files (DaemonCodeAnalyzerImpl
// runs it); a restart tells the listeners of DAEMON_EVENT_TOPIC that the files are to be analysed anew.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;
import java.util.List;

public class DaemonCodeAnalyzer {
  public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("daemon events", DaemonListener.class);

  private final Project myProject;

  public DaemonCodeAnalyzer(Project project) {
    myProject = project;
  }

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return project.getService(com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl.class);
  }

  public void restart() {
    myProject.getMessageBus().syncPublisher(DAEMON_EVENT_TOPIC).daemonStarting(List.of());
  }

  public void restart(PsiFile file) {
    // This stub ignores the file and restarts the analysis of all files; the platform marks only
    // this file's analysis as out of date.
    restart();
  }

  public interface DaemonListener {
    default void daemonStarting(Collection<? extends FileEditor> fileEditors) {
    }

    default void daemonFinished(Collection<? extends FileEditor> fileEditors) {
    }
  }
}
