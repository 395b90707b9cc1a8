package com.jetbrains.php.roots

import com.intellij.openapi.diagnostic.logger

/**
 * Logger for the PSR root detection that runs on project open, shared by the helper classes in
 * this package.
 */
internal val logger = logger<PhpDetectPsrRootsOnProjectOpen>()
