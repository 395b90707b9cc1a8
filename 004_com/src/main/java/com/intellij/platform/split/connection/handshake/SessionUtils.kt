/*
 * Declares SessionUtils with only a private constructor, so outside code cannot instantiate it.
 */
package com.intellij.platform.split.connection.handshake

class SessionUtils private constructor()
