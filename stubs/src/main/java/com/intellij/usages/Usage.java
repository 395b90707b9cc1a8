// Stand-in for the platform's Usage: one usage shown in the usage view (here, in the host's `usages` command).
package com.intellij.usages;

public interface Usage {
}
