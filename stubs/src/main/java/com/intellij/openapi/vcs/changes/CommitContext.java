// Stand-in for the platform's CommitContext: what the handlers of one commit share while it is made.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.util.UserDataHolderBase;

public class CommitContext extends UserDataHolderBase {
}
