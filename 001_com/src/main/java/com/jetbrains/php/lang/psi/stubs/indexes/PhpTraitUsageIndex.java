/*
 * Builds a file-based index that maps each trait name to the fully qualified names of the classes
 * in a file that use that trait. The indexer walks the file's top-level definitions, and for every
 * class with trait uses it adds the class FQN under each name from getTraitNames. Value sets are
 * serialized by StringSetDataExternalizer, and keys are stored through the string enumerator.
 * Input files are selected by the filter shared with PhpConstantNameIndex.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpTraitUsageIndex extends FileBasedIndexExtension<String, Set<String>> {
    @NonNls public static final ID<String, Set<String>> KEY = ID.create("php.trait.usage");

    @Override
    public @NotNull DataIndexer<String, Set<String>, FileContent> getIndexer() {
        return new DataIndexer<String, Set<String>, FileContent>() {
            @Override
            public @NotNull Map<String, Set<String>> map(@NotNull FileContent inputData) {
                Map<String, Set<String>> map = new HashMap<String, Set<String>>();
                // The cast requires the PSI of every accepted file to be a PhpFile. Only top-level
                // definitions are visited, so a class that is not among them is not indexed.
                for(PhpNamedElement element : ((PhpFile) inputData.getPsiFile()).getTopLevelDefs().values()) {
                    if (element instanceof PhpClass && ((PhpClass) element).hasTraitUses()) {
                        for(String trait : ((PhpClass) element).getTraitNames()) {
                            // Each trait gets its set on first use. For example, classes A and B
                            // both using trait T give T -> {A, B}, and a class using T1 and T2 is
                            // added under both keys.
                            Set<String> values = map.get(trait);

                            if (values == null) {
                                values = new HashSet<String>();
                                map.put(trait, values);
                            }

                            String usage = ((PhpClass) element).getFQN();
                            // The value is a set, so a class that lists the same trait twice is
                            // recorded once.
                            values.add(usage);
                        }
                    }
                }
                return map;
            }
        };
    }

    @Override
    public @NotNull DataExternalizer<Set<String>> getValueExternalizer() {
        return StringSetDataExternalizer.INSTANCE;
    }

    @Override
    public @NotNull FileBasedIndex.InputFilter getInputFilter() {
        return PhpConstantNameIndex.PHP_INPUT_FILTER;
    }

    @Override
    public boolean dependsOnFileContent() {
        // The indexer reads the parsed PSI, so it must be rerun whenever the file content changes.
        return true;
    }

    @Override
    public int getVersion() {
        // Raising this number makes the platform discard stored data and rebuild it, which is
        // required whenever the map output changes shape.
        return 1;
    }

    @Override
    public @NotNull ID<String, Set<String>> getName() {
        return KEY;
    }

    @Override
    public @NotNull KeyDescriptor<String> getKeyDescriptor() {
        return EnumeratorStringDescriptor.INSTANCE;
    }
}
