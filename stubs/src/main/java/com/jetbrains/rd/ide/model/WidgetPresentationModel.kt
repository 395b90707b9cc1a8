// Stand-in for the platform's WidgetPresentationModel: what a client shows for one status bar widget.
package com.jetbrains.rd.ide.model

abstract class WidgetPresentationModel
