// Stand-in for the platform's LifetimeStatus: the stage a lifetime is in.
package com.jetbrains.rd.util.lifetime

/**
 * rd also has a Canceling stage before Terminating; this stub has none.
 */
enum class LifetimeStatus { Alive, Terminating, Terminated }
