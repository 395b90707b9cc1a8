// Stand-in for the platform's quick-documentation SessionRequest: the editor and offset to show documentation for.
package com.jetbrains.rd.ide.model

data class SessionRequest(val editorId: TextControlId, val offset: Int)
