/*
 * Discovers Herd PHP binaries on disk, only on Windows or macOS. It lists the entries directly in
 * herdDirectory/bin and keeps regular files that the platform manager accepts. Each one is wrapped
 * in an interpreter path, and the main-launcher subclass is used when the manager marks the file
 * as main. A file the virtual file system does not know yet is left out of this result, and a
 * refresh is scheduled so a later scan can include it.
 */
@file:JvmName("PhpHerdInterpretersManagerKt")

package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.listDirectoryEntries

/**
 * Default installation locations for Herd on Windows and macOS.
 * Currently not supported for Linux.
 */
fun findInstalledLaravelHerdBinaries(): List<PhpHerdInterpreterPath> {
    if (!SystemInfo.isWindows && !SystemInfo.isMac) {
        return emptyList()
    }

    val herdInterpretersManager = PhpHerdInterpretersManager.getInstance()
    val localFileSystem = LocalFileSystem.getInstance()
    // A missing or non-directory bin folder yields an empty list rather than an exception from
    // listDirectoryEntries.
    val herdBinPath = Paths.get("${herdInterpretersManager.herdDirectory}/bin")

    if (!Files.isDirectory(herdBinPath)) {
        return emptyList()
    }

    // listDirectoryEntries is not recursive, so only files directly inside bin are considered.
    // toInterpreterPath can return null, and mapNotNull drops those entries.
    return herdBinPath
        .listDirectoryEntries()
        .asSequence()
        .filter(::isValidPhpBinary)
        .mapNotNull { toInterpreterPath(localFileSystem, herdInterpretersManager, it) }
        .toList()
}

/**
 * The regular-file test runs first, so a directory whose name matches the manager's pattern is
 * rejected before the name check.
 */
internal fun isValidPhpBinary(path: Path) = Files.isRegularFile(path) && PhpHerdInterpretersManager.getInstance().isValidPhpBinary(path)

private fun toInterpreterPath(
    localFileSystem: LocalFileSystem,
    herdInterpretersManager: PhpHerdInterpretersManager,
    binaryFile: Path,
): PhpHerdInterpreterPath? {
    var toolPath: PhpHerdInterpreterPath? = null

    val virtualFile = localFileSystem.findFileByPath(binaryFile.toString())
    if (virtualFile != null) {
        toolPath = if (herdInterpretersManager.isMainLaravelHerdInterpreter(virtualFile)) {
            PhpHerdMainInterpreterPath(binaryFile.fileName.toString(), virtualFile)
        } else {
            PhpHerdInterpreterPath(binaryFile.fileName.toString(), virtualFile)
        }
    } else {
        // The refresh runs later on the application thread and its result is discarded, so the
        // current call still returns null for this binary.
        ApplicationManager.getApplication().invokeLater {
            localFileSystem.refreshAndFindFileByPath(binaryFile.toString())
        }
    }

    return toolPath
}
