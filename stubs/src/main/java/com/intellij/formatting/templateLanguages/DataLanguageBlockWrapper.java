// Stand-in for the platform's DataLanguageBlockWrapper: a block of the data (markup) language standing among a template
// language's blocks. This host formats no markup language, so no such block is made; callers only tell them apart.
package com.intellij.formatting.templateLanguages;

import com.intellij.formatting.ASTBlock;

public abstract class DataLanguageBlockWrapper implements ASTBlock, BlockWithParent {
}
