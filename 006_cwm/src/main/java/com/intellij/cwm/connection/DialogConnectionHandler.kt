package com.intellij.cwm.connection

/** Drives the connection progress window of a guest's connection; its log is the connection log (see ConnectionSupport). */
class DialogConnectionHandler
