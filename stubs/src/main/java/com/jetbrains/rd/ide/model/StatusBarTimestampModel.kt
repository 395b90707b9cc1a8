// Stand-in for the platform's StatusBarTimestampModel: the status bar an action of a client was performed with, by
// the file editor it belonged to (none for the project's own status bar).
package com.jetbrains.rd.ide.model

class StatusBarTimestampModel(val fileEditorId: RdFileEditorId?) : ActionTimestampModel()
