package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

/** The project-extras part of a client's protocol model: the data of the project's synchronizers, as it changes. */
class ProjectExtrasModel {
  /**
   * Each fire carries one synchronizer's value, and its id says which synchronizer.
   */
  val sendExtraData: Signal<ProjectExtraDataHolder> = Signal()
}
