// Stand-in for the platform's protocol model of a UI event the client sends to the host.
package com.jetbrains.rd.ide.model

abstract class LxEvent
