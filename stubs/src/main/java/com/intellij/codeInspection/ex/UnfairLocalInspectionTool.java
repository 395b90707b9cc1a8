// Stand-in for the platform's UnfairLocalInspectionTool: marks a file inspection that only reports when its global
// inspection is on, so it is not run alone.
package com.intellij.codeInspection.ex;

public interface UnfairLocalInspectionTool {
}
