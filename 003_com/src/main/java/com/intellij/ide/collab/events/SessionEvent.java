package com.intellij.ide.collab.events;

/** Something that happened to a shared session, as the collaboration card hears of it. */
public interface SessionEvent {
}
