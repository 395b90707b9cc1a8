// Stand-in for the platform's CleanupLocalInspectionTool: marks an inspection whose fixes a code cleanup may apply.
package com.intellij.codeInspection;

public interface CleanupLocalInspectionTool {
}
