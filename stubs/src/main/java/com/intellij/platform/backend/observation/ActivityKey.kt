// Stand-in for the platform's ActivityKey: names a kind of background activity that can be tracked.
package com.intellij.platform.backend.observation

interface ActivityKey {
  val presentableName: String
}
