package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

/**
 * The project's PHP settings shared with the team (stored with the project): the PHP language level, and whether the
 * IDE may suggest a higher one than the default.
 */
@State(name = "PhpProjectSharedConfiguration", storages = @Storage("php.xml"))
public final class PhpProjectSharedConfiguration implements PersistentStateComponent<PhpProjectSharedConfiguration.State> {
  /**
   * This is the one State instance ever handed out. loadState copies into it rather than replacing
   * it, so a reference taken from getState stays current.
   */
  private final State myState = new State();

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Goes through the version text so that a stored version naming no known level, or a missing
    // one, falls back to DEFAULT.
    myState.setLanguageLevelVersion(state.getLanguageLevelVersion());
    myState.setSuggestChangeDefaultLanguageLevel(state.isSuggestChangeDefaultLanguageLevel());
  }

  public static final class State {
    private PhpLanguageLevel myLanguageLevel = PhpLanguageLevel.DEFAULT;
    private boolean mySuggestChangeDefaultLanguageLevel = true;

    @Transient
    public @NotNull PhpLanguageLevel getLanguageLevel() {
      return myLanguageLevel;
    }

    public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
      myLanguageLevel = languageLevel;
    }

    /** The level as stored: its version ("8.1"); an unknown version reads as the default level. */
    @Attribute("php_language_level")
    public @NotNull String getLanguageLevelVersion() {
      return myLanguageLevel.getVersionString();
    }

    public void setLanguageLevelVersion(String version) {
      PhpLanguageLevel level = PhpLanguageLevel.parse(version);
      myLanguageLevel = level != null ? level : PhpLanguageLevel.DEFAULT;
    }

    @Attribute("suggest_change_default_language_level")
    public boolean isSuggestChangeDefaultLanguageLevel() {
      return mySuggestChangeDefaultLanguageLevel;
    }

    public void setSuggestChangeDefaultLanguageLevel(boolean suggest) {
      mySuggestChangeDefaultLanguageLevel = suggest;
    }
  }

  /** Told when the project's PHP settings change, and (on its own topic) when the language level changes. */
  public interface StateChangedListener extends EventListener {
    Topic<StateChangedListener> TOPIC = new Topic<>("PHP project configuration changed", StateChangedListener.class);
    /**
     * Both topics use the same listener type. languageLevelChanged does nothing by default, so
     * subscribers that only care about stateChanged need not override it.
     */
    Topic<StateChangedListener> LANGUAGE_LEVEL_CHANGED_TOPIC =
      new Topic<>("PHP language level changed", StateChangedListener.class);

    void stateChanged();

    default void languageLevelChanged(@NotNull PhpLanguageLevel newLanguageLevel) {
    }
  }
}
