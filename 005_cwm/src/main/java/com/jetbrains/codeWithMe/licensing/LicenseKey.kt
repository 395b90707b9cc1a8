package com.jetbrains.codeWithMe.licensing

/** A licence key as the confirmation stamp carries it; checked through the hidden member table. */
class LicenseKey(val payload: String)
