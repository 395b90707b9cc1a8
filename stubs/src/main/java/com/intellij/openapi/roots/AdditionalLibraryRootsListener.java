// Stand-in for the platform's AdditionalLibraryRootsListener: told when a plug-in's library roots change.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;

/**
 * Firing does nothing when the old and new collections are equal by Collection.equals; otherwise
 * it publishes the change, then calls rootsChanged on the project's root manager.
 */
public interface AdditionalLibraryRootsListener {
  Topic<AdditionalLibraryRootsListener> TOPIC = new Topic<>(AdditionalLibraryRootsListener.class);

  void libraryRootsChanged(String presentableLibraryName,
                           Collection<? extends VirtualFile> oldRoots,
                           Collection<? extends VirtualFile> newRoots,
                           String libraryNameForDebug);

  static void fireAdditionalLibraryChanged(Project project,
                                           String presentableLibraryName,
                                           Collection<? extends VirtualFile> oldRoots,
                                           Collection<? extends VirtualFile> newRoots,
                                           String libraryNameForDebug) {
    if (oldRoots.equals(newRoots)) return;
    project.getMessageBus().syncPublisher(TOPIC).libraryRootsChanged(presentableLibraryName, oldRoots, newRoots, libraryNameForDebug);
    ProjectRootManager.getInstance(project).rootsChanged();
  }
}
