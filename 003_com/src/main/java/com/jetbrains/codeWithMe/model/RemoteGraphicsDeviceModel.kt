package com.jetbrains.codeWithMe.model

/** One graphics device (display) of the client, as the remote-control session lists it. */
class RemoteGraphicsDeviceModel
