// Stand-in for the platform's CommitProblem: why a commit check stops the commit.
package com.intellij.openapi.vcs.checkin

interface CommitProblem {
  val text: String
}
