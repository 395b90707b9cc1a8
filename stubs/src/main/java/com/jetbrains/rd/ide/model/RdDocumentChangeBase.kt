// Stand-in for the platform's protocol model of a document change: the base of the change messages.
package com.jetbrains.rd.ide.model

abstract class RdDocumentChangeBase
