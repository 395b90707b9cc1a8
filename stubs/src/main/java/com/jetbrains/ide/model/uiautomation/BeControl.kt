// Stand-in for the platform's BeControl: a control of the UI model that the client renders.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

open class BeControl {
  val enabled: Property<Boolean> = Property(true)
  val tooltip: Property<String> = Property("")
  var margin: BeMargin? = null
}
