// Stand-in for the platform's Solution model: one solution (project) of a client session and its lifecycle.
package com.jetbrains.rd.ide.model

class Solution {
  val solutionLifecycle: SolutionLifecycleHost = SolutionLifecycleHost()
}
