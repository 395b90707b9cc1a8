package com.intellij.ide.remote;

/** What attaching a remote item to its element gave; read through the hidden member look-up. */
final class AttachResult {
}
