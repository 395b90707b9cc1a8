/*
 * Checked exception with a message and a CertificateValidator reference; it skips stack-trace
 * capture when constructed.
 */
package com.jetbrains.certificate;

class ParseException2 extends Exception {
    final CertificateValidator parent;

    ParseException2(final CertificateValidator parent, final String message) {
        super(message);
        this.parent = parent;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
