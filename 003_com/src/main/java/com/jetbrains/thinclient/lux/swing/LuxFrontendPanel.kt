package com.jetbrains.thinclient.lux.swing

import javax.swing.JPanel

/** The client's Swing panel that shows a component the backend renders (a Lux control). */
class LuxFrontendPanel : JPanel()
