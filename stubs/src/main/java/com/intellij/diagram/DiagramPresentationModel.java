// Stand-in for the diagram framework's DiagramPresentationModel: how a diagram is laid out in its window (the window is the host's).
package com.intellij.diagram;

public class DiagramPresentationModel {
}
