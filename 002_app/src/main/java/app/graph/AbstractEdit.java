package app.graph;

import v.base.UndoableEdit;

/**
 * Base of the changes to a graph that the undo history takes back and makes again.
 */
abstract class AbstractEdit implements UndoableEdit {
}
