package com.jetbrains.thinclient.connection.errors

/** A flow emitted a value to a collector that expects none. */
class UnexpectedEmissionException : IllegalStateException("No value is expected here")
