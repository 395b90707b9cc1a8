package com.intellij.cwm.O.v.V

import com.intellij.ide.plugins.PluginManagerCore

/** Helpers of the pair-programming licence check. */
object CwmUtil {
  /**
   * Volatile so a token set on one thread is seen by readers on others.
   */
  @Volatile
  private var controlToken: String? = null

  /** The product codes a pair-programming licence may be issued under: those the loaded plugins declare. */
  fun getPluginCodes(): List<String> = PluginManagerCore.getLoadedPlugins().mapNotNull { it.productCode }

  /** The token of the session that controls this host, null while no session does; licences are checked only for one. */
  fun getControlToken(): String? = controlToken

  /**
   * Passing null clears the token, so licences are again not checked.
   */
  fun setControlToken(token: String?) {
    controlToken = token
  }
}
