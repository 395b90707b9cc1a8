package com.jetbrains.php.composer.json.cache;

import java.util.List;

/**
 * Told when the repositories of the project's composer.json change (on {@link RepositoriesComposerConfig#TOPIC}), before the
 * packages cache is reloaded from them.
 */
public interface ComposerRepositoriesChangedListener {
  /**
   * @param repositories each repository entry as its JSON text (an entry of the object form carries its key as "name")
   */
  void repositoriesChanged(List<String> repositories);
}
