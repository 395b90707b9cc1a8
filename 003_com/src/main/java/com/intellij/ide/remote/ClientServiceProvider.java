package com.intellij.ide.remote;

/** Hands out the remote clients that present account dialogs; read through the hidden member look-up. */
interface ClientServiceProvider {
}
