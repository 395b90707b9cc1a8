package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.ProtocolModel
import com.jetbrains.rd.util.reactive.Signal

/** The project-window part of a client's protocol model. */
class ProjectViewModel {
  /** Has the client bring its project window to the front (also when the client is not the active application). */
  val focusProjectWindow: Signal<Boolean> = Signal()
}

/**
 * Created on first access; later reads return the same instance for this protocol model.
 */
val ProtocolModel.projectViewModel: ProjectViewModel
  get() = getOrCreateExtension(ProjectViewModel::class) { ProjectViewModel() }
