// Stand-in for the platform's ScratchFileService: scratch files live in the scratches folder of the IDE's configuration,
// which this host does not have (see ScratchUtil), so none can be found or created.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScratchFileService {
  private static final ScratchFileService INSTANCE = new ScratchFileService();
  private final Mapping myMapping = new Mapping();

  public enum Option {existing_only, create_if_missing, create_new_always}

  public static ScratchFileService getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFile(ScratchRootType rootType, String pathName, Option option) throws IOException {
    // Throws for any option; the platform finds or creates it per option.
    throw new IOException("No scratches folder: cannot find or create the scratch file " + pathName);
  }

  public Mapping getScratchesMapping() {
    return myMapping;
  }

  /** The language each scratch file is read in. */
  public static final class Mapping {
    private final Map<VirtualFile, Language> myLanguages = new ConcurrentHashMap<>();

    public void setMapping(VirtualFile file, Language language) {
      myLanguages.put(file, language);
    }
  }
}
