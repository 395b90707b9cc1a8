// Stand-in for the platform's RegisterToolWindowTask: what registering a tool window takes (its id and the factory of its content).
package com.intellij.openapi.wm

data class RegisterToolWindowTask(val id: String, val contentFactory: ToolWindowFactory? = null, val canCloseContent: Boolean = true)
