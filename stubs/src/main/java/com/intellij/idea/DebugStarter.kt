// Stand-in for the platform's debugger as a person drives it: the host command `debug <folder> <script.php> <line>`
// opens the folder as a project, puts a line breakpoint of the registered line breakpoint type that accepts the line (its
// properties made by the type's variant for the line where it has one, as the toggle action does), runs the registered
// action `PhpListenDebugAction` (listening for debug connections), starts `php` on the script with Xdebug connecting back
// to this machine, and each time the debug session stops prints where and the variables of the frame, then resumes; it
// ends when the script ends, or with an error when the session fails (an exception left uncaught).
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon

class DebugStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    require(args.size == 4) { "usage: debug <folder> <script.php> <line>" }
    super.start(listOf(args[1]))
    val project = ProjectManager.getInstance().openProjects.last()
    val script = File(args[1], args[2]).takeIf { it.isFile } ?: File(args[2]).absoluteFile
    val file = LocalFileSystem.getInstance().findFileByPath(script.path) ?: throw IllegalArgumentException("No file $script")
    val line = args[3].toInt() - 1
    @Suppress("UNCHECKED_CAST")
    val type = XBreakpointType.EXTENSION_POINT_NAME.extensionList.filterIsInstance<XLineBreakpointType<XBreakpointProperties<*>>>()
                 .firstOrNull { it.canPutAt(file, line, project) } ?: throw IllegalArgumentException("No breakpoint can stand at ${script.name}:${line + 1}")
    val manager = XDebuggerManager.getInstance(project)
    val variant = XDebuggerUtil.getInstance().createPosition(file, line)?.let { type.computeVariants(project, it).firstOrNull() }
    manager.breakpointManager.addLineBreakpoint(type, file.url, line, variant?.createProperties() ?: type.createBreakpointProperties(file, line))
    println("breakpoint ${type.id} at ${script.name}:${line + 1}")
    val listen = ActionManager.getInstance().getAction("PhpListenDebugAction") ?: throw IllegalStateException("PhpListenDebugAction is not registered")
    listen.actionPerformed(AnActionEvent(project))
    // Xdebug connects to localhost:9003 (its default port, one of those the debug settings listen on)
    val php = ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=yes", script.path)
      .directory(script.parentFile).redirectErrorStream(true).start()
    val output = CompletableFuture.supplyAsync { php.inputStream.bufferedReader().readText() }
    val failure = CompletableFuture<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> failure.complete(e) }
    try {
      debug(php, manager, failure)
    }
    finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
      php.destroy()
      listen.actionPerformed(AnActionEvent(project))
    }
    print(output.get(10, TimeUnit.SECONDS))
    println("php exited with ${php.exitValue()}")
  }

  /** Prints each stop of the sessions and resumes, until php has ended; a failure in the session ends it with that error. */
  private fun debug(php: Process, manager: XDebuggerManager, failure: CompletableFuture<Throwable>) {
    val seen = HashSet<Any>()
    while (php.isAlive || manager.debugSessions.any { !it.isStopped && it.isSuspended }) {
      failure.getNow(null)?.let { throw IllegalStateException("the debug session failed: $it", it) }
      for (session in manager.debugSessions) {
        val context = session.suspendContext
        if (!session.isStopped && context != null && seen.add(context)) {
          printStop(session)
          session.resume()
        }
      }
      Thread.sleep(20)
    }
  }

  private fun printStop(session: XDebugSession) {
    println("stopped at ${session.currentPosition}")
    val frame = session.currentStackFrame ?: return
    val children = CompletableFuture<XValueChildrenList>()
    frame.computeChildren(object : XCompositeNode {
      override fun addChildren(list: XValueChildrenList, last: Boolean) {
        children.complete(list)
      }

      override fun setErrorMessage(errorMessage: String) {
        println("  ${errorMessage.trim()}")
        children.complete(XValueChildrenList.EMPTY)
      }

      override fun setErrorMessage(errorMessage: String, link: XDebuggerTreeNodeHyperlink?) = setErrorMessage(errorMessage)

      override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) {
        println("  $message")
      }
    })
    val list = children.get(10, TimeUnit.SECONDS)
    for (i in 0 until list.size()) {
      val text = CompletableFuture<String>()
      list.getValue(i).computePresentation(object : XValueNode {
        override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
          val value = StringBuilder()
          presentation.renderValue { value.append(it) }
          text.complete((presentation.type?.let { "{$it} " } ?: "") + value)
        }

        override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {
        }
      }, XValuePlace.TREE)
      println("  ${list.getName(i)} = ${text.get(10, TimeUnit.SECONDS)}")
    }
  }
}
