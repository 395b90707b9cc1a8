// Stand-in for the platform's SdkType: a kind of SDK (runtime): where its homes may be, what a valid home is, the name
// it suggests and how its additional data is stored. The kinds are the registered sdkType extensions.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.Consumer;
import org.jdom.Element;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.Collection;
import java.util.List;

public abstract class SdkType implements SdkTypeId {
  public static final ExtensionPointName<SdkType> EP_NAME = ExtensionPointName.create("com.intellij.sdkType");

  private final String myName;

  protected SdkType(String name) {
    myName = name;
  }

  /** The registered instance of the kind. */
  public static <T extends SdkType> T findInstance(Class<T> sdkTypeClass) {
    for (SdkType type : EP_NAME.getExtensionList()) {
      if (sdkTypeClass.isInstance(type)) return sdkTypeClass.cast(type);
    }
    throw new IllegalStateException("The SDK type " + sdkTypeClass.getName() + " is not registered");
  }

  @Override
  public String getName() {
    return myName;
  }

  public abstract String suggestHomePath();

  public Collection<String> suggestHomePaths() {
    String home = suggestHomePath();
    return home == null ? List.of() : List.of(home);
  }

  public abstract boolean isValidSdkHome(String path);

  public abstract String suggestSdkName(String currentSdkName, String sdkHome);

  public abstract AdditionalDataConfigurable createAdditionalDataConfigurable(SdkModel sdkModel, SdkModificator sdkModificator);

  public abstract void saveAdditionalData(SdkAdditionalData additionalData, Element additional);

  public SdkAdditionalData loadAdditionalData(Sdk currentSdk, Element additional) {
    return null;
  }

  public abstract String getPresentableName();

  public Icon getIcon() {
    return null;
  }

  public boolean supportsCustomCreateUI() {
    return false;
  }

  public void showCustomCreateUI(SdkModel sdkModel, JComponent parentComponent, Sdk selectedSdk,
                                 Consumer<? super Sdk> sdkCreatedCallback) {
  }
}
