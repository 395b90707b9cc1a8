package com.intellij.cwm.plugin.join

import java.net.URI

/** The link guests join the host's session with. */
open class JoinLinkData(val link: URI)
