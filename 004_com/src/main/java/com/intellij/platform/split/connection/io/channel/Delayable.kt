/*
 * Lets code read and change a delay value, kept as a Long.
 */
package com.intellij.platform.split.connection.io.channel

interface Delayable {
  var delay: Long
}
