/*
 * Checked exception holding a message and a CertificateValidator reference; it records no stack
 * trace.
 */
package com.jetbrains.certificate;

class DecodeException extends Exception {

   final CertificateValidator parent;

   DecodeException(final CertificateValidator parent, String msg) {
      super(msg);
      this.parent = parent;
   }
   
   @Override
   public synchronized Throwable fillInStackTrace() {
      return this;
   }
}
