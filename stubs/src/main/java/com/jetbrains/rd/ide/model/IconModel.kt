// Stand-in for the platform's IconModel: an icon as a client draws it again (its description and size).
package com.jetbrains.rd.ide.model

data class IconModel(val description: String, val width: Int, val height: Int)
