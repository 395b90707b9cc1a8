package com.jetbrains.php.completion.autoImport;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * How PHP completion and paste import the names they insert: whether use statements are added in file and namespace
 * scope, what pasting does, and whether a global class, function or constant is imported, written fully qualified
 * or left to PHP's fallback. An application service, kept in the IDE's php.xml as the smart-keys settings are.
 */
@State(name = "PhpAutoImportConfiguration", storages = @Storage("php.xml"))
public final class PhpAutoImportConfiguration implements PersistentStateComponent<PhpAutoImportConfiguration.State> {
  /** Whether pasted code gets the imports its names need. */
  public enum ImportOnPaste {
    NONE, ASK, ALL
  }

  /** How a name from the global namespace is written in namespaced code. */
  public enum GlobalSymbolBehavior {
    PREFER_IMPORT, PREFER_FQN, PREFER_FALLBACK
  }

  /**
   * Field initializers are the defaults: ask on paste, import in namespace scope but not file
   * scope, import global classes, fallback for global functions and constants.
   */
  public static final class State {
    private ImportOnPaste myImportOnPaste = ImportOnPaste.ASK;
    private boolean myAutoImportInFileScope = false;
    private boolean myAutoImportInNamespaceScope = true;
    private GlobalSymbolBehavior myGlobalClassBehavior = GlobalSymbolBehavior.PREFER_IMPORT;
    private GlobalSymbolBehavior myGlobalFunctionBehavior = GlobalSymbolBehavior.PREFER_FALLBACK;
    private GlobalSymbolBehavior myGlobalConstantBehavior = GlobalSymbolBehavior.PREFER_FALLBACK;

    public ImportOnPaste getImportOnPaste() {
      return myImportOnPaste;
    }

    public void setImportOnPaste(ImportOnPaste importOnPaste) {
      myImportOnPaste = importOnPaste;
    }

    public boolean isAutoImportInFileScope() {
      return myAutoImportInFileScope;
    }

    public void setAutoImportInFileScope(boolean autoImportInFileScope) {
      myAutoImportInFileScope = autoImportInFileScope;
    }

    public boolean isAutoImportInNamespaceScope() {
      return myAutoImportInNamespaceScope;
    }

    public void setAutoImportInNamespaceScope(boolean autoImportInNamespaceScope) {
      myAutoImportInNamespaceScope = autoImportInNamespaceScope;
    }

    public GlobalSymbolBehavior getGlobalClassBehavior() {
      return myGlobalClassBehavior;
    }

    public void setGlobalClassBehavior(GlobalSymbolBehavior behavior) {
      myGlobalClassBehavior = behavior;
    }

    public GlobalSymbolBehavior getGlobalFunctionBehavior() {
      return myGlobalFunctionBehavior;
    }

    public void setGlobalFunctionBehavior(GlobalSymbolBehavior behavior) {
      myGlobalFunctionBehavior = behavior;
    }

    public GlobalSymbolBehavior getGlobalConstantBehavior() {
      return myGlobalConstantBehavior;
    }

    public void setGlobalConstantBehavior(GlobalSymbolBehavior behavior) {
      myGlobalConstantBehavior = behavior;
    }
  }

  /**
   * Replaced wholesale by loadState; the initial State supplies the defaults.
   */
  private State myState = new State();

  public static PhpAutoImportConfiguration getInstance() {
    // An application service: one instance shared by all projects.
    return ApplicationManager.getApplication().getService(PhpAutoImportConfiguration.class);
  }

  @Override
  public @NotNull State getState() {
    // The live object is returned, so values changed through its setters are the ones the platform
    // stores.
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded object replaces the current one. It is kept, not copied.
    myState = state;
  }
}
