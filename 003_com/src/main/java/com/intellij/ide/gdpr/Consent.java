package com.intellij.ide.gdpr;

/** A data-sharing consent the user is asked for; its id, text and state are read through the hidden member look-up. */
public final class Consent {
}
