package com.jetbrains.php.config.include.path

import com.intellij.openapi.project.Project
import com.jetbrains.php.config.library.PhpIncludePathManager
import java.nio.file.Path
import java.util.TreeMap
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Model of PHP_INCLUDE_PATH values.
 */
class PhpIncludePathsModel(project: Project) {

  private val manager = PhpIncludePathManager.getInstance(project)

  /**
   * key is include path, value is list of excluded paths
   */
  val paths = TreeMap<Path, ArrayList<Path>>()

  val modified get() = _modified

  private var _modified = false

  /**
   * Emits each include followed directly by its excludes, in the TreeMap's path order.
   */
  fun <T> toViewList(includeBlock: (Path) -> T, excludeBlock: (Path, Path) -> T) = buildList {
    paths.forEach { (include, excludes) ->
      add(includeBlock(include))
      addAll(excludes.map { exclude -> excludeBlock(include, exclude) })
    }
  }

  /**
   * Returns true if at least one directory was added; a dir under an existing include is skipped.
   */
  fun addIncludes(chosenDirs: List<Path>): Boolean =
    chosenDirs.fold(false) { acc, chosenDir ->
      if (paths.keys.any { chosenDir.startsWith(it) }) {
        // chosenDir is child of existing path
        return@fold acc
      }
      val excludes = arrayListOf<Path>()
      // A new dir that contains existing includes replaces them and inherits all their excludes.
      paths
        .filter { (include, _) -> include.startsWith(chosenDir) }
        .forEach { (path, excludedPaths) ->
          paths.remove(path)
          // all previous exclusions now should be applied to chosenDir
          excludes += excludedPaths
        }
      paths[chosenDir] = excludes

      _modified = true
      true
    }

  /**
   * Returns false when include is not a key; otherwise true if any exclude was added.
   */
  fun addExcludes(include: Path, chosenDirs: List<Path>): Boolean {
    val excludes = paths[include] ?: return false
    return chosenDirs.fold(false) { acc, chosenDir ->
      // chosenDir must be a child of include; startsWith alone also accepts include itself,
      // so equal paths are rejected explicitly
      if (!chosenDir.startsWith(include) || chosenDir == include) return@fold acc
      // Skips a dir already covered by an exclude; an exclude inside the new dir is dropped as
      // redundant.
      if (excludes.any { chosenDir.startsWith(it) }) {
        // chosenDir is child of existing exclude
        return@fold acc
      }
      // remove old, more precise exclusions
      excludes.removeIf { exclude -> exclude.startsWith(chosenDir) }
      excludes.add(chosenDir)

      _modified = true
      true
    }
  }

  fun dropInclude(include: Path) {
    paths.remove(include)
    _modified = true
  }

  fun dropExclude(include: Path, exclude: Path) {
    // Only marks modified when include exists, even if exclude was not in its list.
    paths[include]?.let {
      it.remove(exclude)
      _modified = true
    }
  }

  fun apply() {
    manager.apply {
      setIncludePath(paths.keys.map { it.invariantSeparatorsPathString })
      // Excludes are flattened into one list with no link to their include; reset rebuilds that
      // link by prefix.
      setExcludePath(paths.values.flatten().map { it.invariantSeparatorsPathString })
    }
    _modified = false
  }

  fun reset() {
    paths.clear()
    manager.apply {
      includePath.forEach { paths[Path.of(it)] = arrayListOf() }
      // An exclude under several includes is attached to each of them; one under none is dropped.
      excludePath.asSequence().map(Path::of)
        .forEach { exclude ->
          paths.forEach { (include, excludes) ->
            if (exclude.startsWith(include)) {
              excludes.add(exclude)
            }
          }
        }
    }
    _modified = false
  }
}
