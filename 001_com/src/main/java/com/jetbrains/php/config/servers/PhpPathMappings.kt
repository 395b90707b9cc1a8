/*
 * Turns a PhpServer's local-to-remote root mappings into a map keyed by local VirtualFile, used
 * through PerFileMappingsBase with remote paths kept as plain strings.
 */
package com.jetbrains.php.config.servers

import com.intellij.lang.PerFileMappingsBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.debug.mapping.PhpLocalPathFixer

class PhpPathMappings(server: PhpServer, projectPath: String?) : PerFileMappingsBase<String>() {
  var mappings: Map<VirtualFile, String>

  init {
    // If a project path is given and no server mapping's local root starts with it, only the
    // project directory is mapped, to an empty remote path, or nothing if it is not found.
    if (projectPath != null && server.mappings.none { it.localRoot.startsWith(projectPath) }) {
      mappings = LocalFileSystem.getInstance().findFileByPath(projectPath)?.let { mapOf(it to "") } ?: mapOf()
    }
    else {
      // Local roots pass through PhpLocalPathFixer first; roots with no local file are dropped.
      mappings = server.mappings.mapNotNull {
        val localRoot = PhpLocalPathFixer.fixLocalPath(it.localRoot)
        val file = LocalFileSystem.getInstance().findFileByPath(localRoot)
        file?.to(it.remoteRoot)
      }.toMap()
    }
  }

  override fun getDefaultMapping(file: VirtualFile?): String? {
    return file?.path
  }

  fun getAvailableValues(): List<String> {
    return emptyList()
  }

  override fun serialize(remotePath: String): String {
    return remotePath
  }

  override fun handleUnknownMapping(file: VirtualFile?, remotePath: String?): String? {
    return remotePath
  }
}
