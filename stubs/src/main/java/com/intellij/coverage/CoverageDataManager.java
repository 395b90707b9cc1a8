// Stand-in for the platform's CoverageDataManager: the project's coverage data; annotators are handed it (no members are
// called here).
package com.intellij.coverage;

public abstract class CoverageDataManager {
}
