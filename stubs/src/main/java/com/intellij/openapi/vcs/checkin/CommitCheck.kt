// Stand-in for the platform's CommitCheck: a check a commit runs before it is made, in its order (checks that modify
// the files first); a problem it returns stops the commit.
package com.intellij.openapi.vcs.checkin

interface CommitCheck {
  enum class ExecutionOrder { MODIFICATION, LATE, POST_COMMIT }

  fun getExecutionOrder(): ExecutionOrder

  fun isEnabled(): Boolean

  suspend fun runCheck(commitInfo: CommitInfo): CommitProblem?
}
