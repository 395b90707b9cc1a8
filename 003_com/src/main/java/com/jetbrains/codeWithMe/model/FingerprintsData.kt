package com.jetbrains.codeWithMe.model

/** The fingerprints of a project as the backend keeps them, sent to a client for its logs. */
data class FingerprintsData(val fingerprints: List<String>)
