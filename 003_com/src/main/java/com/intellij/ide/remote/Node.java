package com.intellij.ide.remote;

/** A remote item held by a {@link RemoteProxy}, with its element; read through the hidden member look-up. */
final class Node {
}
