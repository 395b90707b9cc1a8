// Stand-in for the platform's PortPresentation: how a forwarded port is shown (name, description, icon, tooltip).
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import javax.swing.Icon

class PortPresentation(
  var name: String? = null,
  var description: String? = null,
  var icon: Icon? = null,
  var tooltip: String? = null,
)
