/*
 * Returns true only for RdDocumentChangeBase messages; null or any other value gives false.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.rd.ide.model.RdDocumentChangeBase

object DocumentChangeFilter : (Any?) -> Boolean {
  override fun invoke(msg: Any?): Boolean = msg is RdDocumentChangeBase
}
