package com.intellij.ide.remote;

/** The other side of a remote session. */
public interface RemotePeer {
}
