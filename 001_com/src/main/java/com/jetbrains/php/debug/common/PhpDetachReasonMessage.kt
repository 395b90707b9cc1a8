/*
 * Each reason a debug session can be detached for is a subclass or singleton with its own format
 * text. The final message is formatted once, at construction, from that text and the arguments
 * passed in.
 */
package com.jetbrains.php.debug.common

sealed class PhpDetachReasonMessage(formatMessage: String, vararg args: Any) {

    /**
     * The text is formatted eagerly, and each %s is filled in order from args; the singleton
     * objects pass no args, and their texts have no placeholders.
     */
    val message: String = String.format(formatMessage, *args)

    class FileIsUnderSkippedPath(filePath: String) : PhpDetachReasonMessage("File is under skipped path: %s", filePath)

    class FileIsPhpInfoHelperScript(filePath: String) : PhpDetachReasonMessage("File is a phpinfo helper script: %s", filePath)

    class FileIsUnderSkippedPathOrPhpInfoHelperScript(filePath: String) : PhpDetachReasonMessage("File is under skipped path or a phpinfo helper script: %s", filePath)

    class Disconnected(connectionFilePath: String) : PhpDetachReasonMessage("Debugging session ended: %s", connectionFilePath)

    class CannotBindConnectionToProject(connectionFilePath: String) : PhpDetachReasonMessage("Cannot bind file %s to the web server project", connectionFilePath)

    object ExternalConnectionAccepterStopped : PhpDetachReasonMessage("External connection stopped working")

    object NoExternalConnectionListeners : PhpDetachReasonMessage("No external connection found")

    object ProjectDisposed : PhpDetachReasonMessage("Project lost")

    class ErrorOccurred(errorTitle: String, errorMessage: String) : PhpDetachReasonMessage("Error occurred: %s; %s", errorTitle, errorMessage)
}
