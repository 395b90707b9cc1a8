package com.jetbrains.verify;

/** An option a response signature is checked with. */
public enum SignatureOption {
}
