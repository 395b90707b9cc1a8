/*
 * Declares a file-private singleton object that has no members.
 */
package com.intellij.platform.split.connection.support

private object DefaultHolder
