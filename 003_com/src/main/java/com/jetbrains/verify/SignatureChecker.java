/*
 * Checks a signature against certificate bytes; may throw any Exception.
 */
package com.jetbrains.verify;

public interface SignatureChecker {
   boolean verify(byte[] cert, byte[] signature) throws Exception;
}
