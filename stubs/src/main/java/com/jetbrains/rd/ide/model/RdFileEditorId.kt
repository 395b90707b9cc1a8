// Stand-in for the platform's RdFileEditorId: names a file editor that a client shows, as the protocol sends it.
package com.jetbrains.rd.ide.model

data class RdFileEditorId(val id: Int)
