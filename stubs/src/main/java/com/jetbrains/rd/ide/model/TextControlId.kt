// Stand-in for the platform's TextControlId: the protocol's id of one editor (text control) shared by backend and client.
package com.jetbrains.rd.ide.model

data class TextControlId(val id: String)
