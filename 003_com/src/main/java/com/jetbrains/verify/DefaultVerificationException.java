package com.jetbrains.verify;

public class DefaultVerificationException extends VerifyException {

    public DefaultVerificationException() {
        super();
    }

}
