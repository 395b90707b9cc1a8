package com.intellij.ide.remote.handler;

/** How serious a logged error is; the levels are named through hidden strings. */
public enum ErrorLevel {
}
