// Stand-in for the platform's solution lifecycle model: when the backend may register the solution's extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class SolutionLifecycleHost {
  val readyForExtsRegistration: Property<Boolean> = Property(false)
}
