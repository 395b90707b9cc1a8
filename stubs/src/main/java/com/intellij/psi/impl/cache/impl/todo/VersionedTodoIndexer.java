// Stand-in for the platform's VersionedTodoIndexer (extension point com.intellij.todoIndexer, by file type): counts the
// to-do items of each pattern in a file's content.
package com.intellij.psi.impl.cache.impl.todo;

import com.intellij.util.indexing.FileContent;

import java.util.Map;

public abstract class VersionedTodoIndexer {
  public abstract Map<TodoIndexEntry, Integer> map(FileContent inputData);
}
