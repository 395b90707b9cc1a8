// Stand-in for the platform's LxRobotEvent: one input event (an AWT event id with its position, key and modifiers) that a test robot replays on a client.
package com.jetbrains.rd.ide.model

data class LxRobotEvent(val id: Int, val x: Int, val y: Int, val keyCode: Int, val modifiers: Int)
