package com.intellij.platform.split.connection.creatorregistry

import java.util.concurrent.CopyOnWriteArrayList

/** The projects a client's session shows; they are sent to the client as their names, one a line. */
class ProjectModel(projects: List<String> = emptyList()) {
  private val projects = CopyOnWriteArrayList(projects)

  /**
   * The text is UTF-8 and newline-separated, with no trailing newline: ["a", "b"] gives "a\nb". An
   * empty model gives zero bytes.
   */
  fun serialize(): ByteArray = projects.joinToString("\n").encodeToByteArray()

  fun reset() = projects.clear()
}
