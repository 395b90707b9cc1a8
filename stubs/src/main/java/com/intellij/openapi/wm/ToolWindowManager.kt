// Stand-in for the platform's ToolWindowManager: the project's tool windows; a window's content is made when it is first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val windows = LinkedHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String> get() = synchronized(windows) { windows.keys.toTypedArray() }

  fun getToolWindow(id: String): ToolWindow? = synchronized(windows) { windows[id] }

  fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow = synchronized(windows) {
    require(task.id !in windows) { "Tool window ${task.id} is already registered" }
    Window(task).also { windows[task.id] = it }
  }

  private inner class Window(private val task: RegisterToolWindowTask) : ToolWindowEx {
    private var contentMade = false
    override val id: String get() = task.id
    override var isVisible: Boolean = false
    override val component: JComponent = JPanel()
    override val decorator: InternalDecoratorImpl = InternalDecoratorImpl(component)
    override val contentManagerIfCreated: ContentManager? get() = if (contentMade) contents else null
    /**
     * This content manager only keeps the added contents in a list, with none of the platform's
     * tabs or selection.
     */
    private val contents = object : ContentManager {
      private val added = mutableListOf<com.intellij.ui.content.Content>()
      override fun addContent(content: com.intellij.ui.content.Content) { added.add(content) }
      override fun getContents(): List<com.intellij.ui.content.Content> = added
    }
    /**
     * Nothing here disposes this; the platform disposes it when the tool window is unregistered.
     */
    override val disposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable()

    override fun show() {
      if (!contentMade) {
        contentMade = true
        task.contentFactory?.createToolWindowContent(project, this)
      }
      isVisible = true
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this@ToolWindowManager)
    }

    override fun hide() {
      isVisible = false
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this@ToolWindowManager)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
