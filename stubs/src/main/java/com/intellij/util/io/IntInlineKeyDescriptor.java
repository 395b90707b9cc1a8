// Stand-in for the platform's IntInlineKeyDescriptor: int keys.
package com.intellij.util.io;

public class IntInlineKeyDescriptor extends EnumeratorIntegerDescriptor {
}
