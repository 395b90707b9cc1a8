/*
 * Supplies GenericTreeVisitor a parent lookup from the pane model's items; an unknown id gives a
 * null parent.
 */
package com.jetbrains.thinclient.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.thinclient.toolWindow.GenericTreeVisitor

class ThinClientTreeVisitor(model: RdProjectViewAsyncPane, id: Int) : GenericTreeVisitor(id, { id: Int ->
    model.items[id]?.parentId
})
