// Stand-in for the performance-testing plug-in's script playback, as a host command: `perfScript <project> <script-file>`
// opens the project folder as the IDE starter does and runs the script's lines in order: each `%command args` is made by
// the registered command provider (com.jetbrains.performancePlugin.commandProvider) that names the command, or is one of
// the playback's own `%openFile <path in the project>` (opens the file in an editor and selects it) and
// `%goto <line> <column>` (moves the selected editor's caret there). Each command is waited for; a command that no
// provider names, or one that fails, stops the script (exit code 1). The files the script changed are written.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.performancePlugin.CommandProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class PerfScriptStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    if (args.size < 3) throw IllegalArgumentException("Usage: perfScript <project> <script-file>")
    val script = File(args[2]).readLines()
    super.start(listOf(args[1]))
    val project = ProjectManager.getInstance().openProjects.last()
    play(project, script)
    saveProjectFiles(project)
  }

  private fun play(project: Project, script: List<String>) {
    val commands = CommandProvider.EP_NAME.extensionList.flatMap { it.commands.entries }.associate { it.key to it.value }
    for ((index, text) in script.withIndex()) {
      val line = text.trim()
      if (line.isEmpty()) continue
      val name = line.substringBefore(' ')
      val argument = line.substringAfter(' ', "").trim()
      when (name) {
        "%openFile" -> openFile(project, argument)
        "%goto" -> goto(project, argument.split(' ').map(String::toInt))
        else -> {
          val create = commands[name] ?: throw IllegalArgumentException("line ${index + 1}: unknown command $name")
          val done = CompletableFuture<Any?>()
          runCatching { create.invoke(line, index + 1).execute(PlaybackContext(project))
            .onSuccess { done.complete(it) }.onError { done.completeExceptionally(it) } }.onFailure { done.completeExceptionally(it) }
          try {
            done.get()
          }
          catch (e: ExecutionException) {
            throw IllegalStateException("line ${index + 1}: $name failed: ${e.cause?.message}", e.cause)
          }
        }
      }
      println("ran $line")
    }
  }

  private fun openFile(project: Project, path: String) {
    val file = LocalFileSystem.getInstance().findFileByPath(File(project.basePath, path).path) ?: throw IllegalArgumentException("No such file: $path")
    ApplicationManager.getApplication().invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }
  }

  private fun goto(project: Project, position: List<Int>) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: throw IllegalStateException("No file is open")
    ApplicationManager.getApplication().invokeAndWait { editor.caretModel.moveToLogicalPosition(LogicalPosition(position[0] - 1, position[1] - 1)) }
  }
}
