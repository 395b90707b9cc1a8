package com.jetbrains.thinclient.quickDoc

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

/**
 * Gives the quick documentation of the client's editors in [project]: each documentation target it makes gets the next
 * lifetime, which ends the session of the one before.
 */
internal class ThinClientEditorDocumentationTargetProvider(val project: Project) {
  /**
   * Rooted in Eternal, so each lifetime lasts until the next call, not until the project closes.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

  fun getNextLifetime(): Lifetime = lifetimes.next()
}
