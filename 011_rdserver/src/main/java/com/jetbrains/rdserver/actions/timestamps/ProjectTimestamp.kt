package com.jetbrains.rdserver.actions.timestamps

/** The project-level timestamps of a client's actions. */
object ProjectTimestamp {
  /** The flow flag of the project timestamps: 0 while an action's data takes its ordinary path. */
  fun controlFlag(): Int = 0
}
