// Stand-in for the platform's CommitInfo: the commit being made (its message and the files it commits).
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.vfs.VirtualFile

interface CommitInfo {
  val commitMessage: String

  /** The files of the commit that exist (a deleted file has none). */
  val affectedVirtualFiles: List<VirtualFile>
}

/** The files the commit writes. */
val CommitInfo.committedVirtualFiles: List<VirtualFile>
  get() = affectedVirtualFiles.filter { it.exists() }
