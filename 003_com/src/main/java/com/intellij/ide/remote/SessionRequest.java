package com.intellij.ide.remote;

/** A request a remote session schedules to its peer. */
public interface SessionRequest {
}
