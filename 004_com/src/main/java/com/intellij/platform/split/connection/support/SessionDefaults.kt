/*
 * Declares a file-private class whose private constructor and empty body give it no members.
 */
package com.intellij.platform.split.connection.support

private class SessionDefaults private constructor()
