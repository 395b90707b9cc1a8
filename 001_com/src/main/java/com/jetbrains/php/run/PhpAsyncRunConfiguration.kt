/*
 * Marker interface; PhpAsyncProgramRunner only runs profiles that implement it.
 */
package com.jetbrains.php.run

interface PhpAsyncRunConfiguration
