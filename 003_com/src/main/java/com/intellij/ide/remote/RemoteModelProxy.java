package com.intellij.ide.remote;

/** The model behind a remote item's children; read through the hidden member look-up. */
final class RemoteModelProxy {
}
