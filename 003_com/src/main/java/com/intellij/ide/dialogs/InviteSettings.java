package com.intellij.ide.dialogs;

/** The settings of an invitation to a shared session, as the invite panel edits them. */
public final class InviteSettings {
}
