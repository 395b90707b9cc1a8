// Stand-in for the platform's RenameHandlerRegistry: picks the registered rename handler that applies to a data context.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;

public class RenameHandlerRegistry {
  private static final ExtensionPointName<RenameHandler> EP_NAME = ExtensionPointName.create("com.intellij.renameHandler");
  private static final RenameHandlerRegistry INSTANCE = new RenameHandlerRegistry();

  public static RenameHandlerRegistry getInstance() {
    return INSTANCE;
  }

  /** The first registered handler available on the context, or null. */
  public RenameHandler getRenameHandler(DataContext dataContext) {
    // First match wins; the platform asks which when several apply.
    for (RenameHandler handler : EP_NAME.getExtensionList()) {
      if (handler.isAvailableOnDataContext(dataContext)) return handler;
    }
    return null;
  }
}
