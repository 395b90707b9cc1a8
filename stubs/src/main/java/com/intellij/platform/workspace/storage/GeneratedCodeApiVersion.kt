// Stand-in for the platform's GeneratedCodeApiVersion: the version of the workspace-model API an entity's builder follows.
package com.intellij.platform.workspace.storage

annotation class GeneratedCodeApiVersion(val version: Int)
