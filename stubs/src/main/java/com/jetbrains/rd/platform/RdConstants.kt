// Stand-in for the platform's RdConstants: shared constants of the remote model; here the characters a user name may not hold.
package com.jetbrains.rd.platform

object RdConstants {
  /** Control characters and the markup characters < > & " are taken out of names shown to other users. */
  val notAllowedNameCharactersRegex: Regex = Regex("[\\p{Cntrl}<>&\"]")
}
