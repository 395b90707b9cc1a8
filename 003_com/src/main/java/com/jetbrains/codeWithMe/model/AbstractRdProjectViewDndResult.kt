package com.jetbrains.codeWithMe.model

/** The result the host gives for a drag-and-drop action on its project view. */
abstract class AbstractRdProjectViewDndResult
