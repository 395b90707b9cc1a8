// Stand-in for the platform's toMutableWorkspaceList: a mutable copy of a list for an entity builder.
package com.intellij.platform.workspace.storage.impl.containers

fun <T> List<T>.toMutableWorkspaceList(): MutableList<T> = ArrayList(this)
