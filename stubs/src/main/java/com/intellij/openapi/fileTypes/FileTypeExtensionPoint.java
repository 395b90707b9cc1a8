// Stand-in for the platform's FileTypeExtensionPoint: the bean of an extension registered for a file type (by the file
// type's name); its implementation is created when first asked for.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.serviceContainer.ComponentManagerImpl;
import com.intellij.util.KeyedLazyInstance;
import com.intellij.util.xmlb.annotations.Attribute;

public class FileTypeExtensionPoint<T> implements KeyedLazyInstance<T> {
  @Attribute("filetype") public String filetype;
  @Attribute("implementationClass") public String implementationClass;
  private T myInstance;

  @Override
  public String getKey() {
    return filetype;
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized T getInstance() {
    if (myInstance == null) {
      try {
        myInstance = (T)((ComponentManagerImpl)ApplicationManager.getApplication())
          .instantiate(Class.forName(implementationClass, true, FileTypeExtensionPoint.class.getClassLoader()));
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException("Cannot create " + implementationClass, e);
      }
    }
    return myInstance;
  }
}
