// Stand-in for the platform's link builders: a link that runs an action or opens a URL in the desktop browser.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Desktop
import java.net.URI

@Suppress("UNUSED_PARAMETER")
fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, action)

fun link(text: String, lifetime: Lifetime, url: String): BeLink = link(text, lifetime) { Desktop.getDesktop().browse(URI(url)) }
