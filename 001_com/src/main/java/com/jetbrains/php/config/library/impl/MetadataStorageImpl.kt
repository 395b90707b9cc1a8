/*
 * Registers type metadata for the workspace model: three entity-source classes, four entity types
 * and a hash for each type name. Both overrides fill the base's tables through addMetadata and
 * addMetadataHash. Each entry gives the class name, its own properties with their value types, and
 * its supertypes. Entity entries also name the data class that holds stored values. A property
 * added to or changed on one of these entities needs a matching entry here, because nothing in
 * this object reads the entity interfaces themselves.
 */
package com.jetbrains.php.config.library.impl

import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

object MetadataStorageImpl : MetadataStorageBase() {
  /**
   * Source classes are added first, then entities. PhpExcludePathsContainer gets no separate
   * addMetadata call and is described only inside the exclude property of PhpIncludePathsEntity.
   */
  override fun initializeMetadata() {
    // Each source class is described as a final class with one own property, virtualFileUrl, of
    // type VirtualFileUrl, and with EntitySource as its only supertype. Its CustomType passes
    // true, where the entity properties below pass false.
    addMetadata(FinalClassMetadata.ClassMetadata(
      "com.jetbrains.php.config.library.PhpLibraryRootSource",
      listOf(
        OwnPropertyMetadata(
          "virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            true
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf("com.intellij.platform.workspace.storage.EntitySource")
    ))
    // Same shape as PhpLibraryRootSource; only the class name differs.
    addMetadata(FinalClassMetadata.ClassMetadata(
      "com.jetbrains.php.config.library.PhpIncludePathsEntitySource",
      listOf(
        OwnPropertyMetadata(
          "virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            true
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf("com.intellij.platform.workspace.storage.EntitySource")
    ))
    // The Phar source sits in another package but is registered here with the same single-property
    // layout.
    addMetadata(FinalClassMetadata.ClassMetadata(
      "com.jetbrains.php.phar.PharEntitySource",
      listOf(
        OwnPropertyMetadata(
          "virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            true
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf("com.intellij.platform.workspace.storage.EntitySource")
    ))
    // Besides entitySource and a list of path URLs, this entity has an exclude property whose type
    // is described inline as PhpExcludePathsContainer, a final class with its own paths list and
    // no supertypes. It is the only property here that passes true as the third
    // OwnPropertyMetadata flag, and the only nested class description in this object. The trailing
    // arguments list WorkspaceEntity as supertype, pass an empty list, and name
    // PhpIncludePathsEntityData as the data class.
    addMetadata(EntityMetadata(
      "com.jetbrains.php.config.library.PhpIncludePathsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
            false
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "paths",
          ValueTypeMetadata.ParameterizedType(
            ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
            listOf(
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                false
              )
            )
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "exclude",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.jetbrains.php.config.library.PhpExcludePathsContainer",
              listOf(
                OwnPropertyMetadata(
                  "paths",
                  ValueTypeMetadata.ParameterizedType(
                    ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
                    listOf(
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      )
                    )
                  ),
                  false,
                  false,
                  false,
                  false
                )
              ),
              listOf()
            ),
            true
          ),
          false,
          false,
          true,
          false
        )
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity"
      ),
      listOf(),
      "com.jetbrains.php.config.library.impl.PhpIncludePathsEntityData",
      false
    ))
    // PhpLibraryRootEntity and PhpRuntimeExtensionsEntity below have identical layouts,
    // entitySource plus a roots list of VirtualFileUrl, and differ only in their class names and
    // data classes.
    addMetadata(EntityMetadata(
      "com.jetbrains.php.config.library.PhpLibraryRootEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
            false
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "roots",
          ValueTypeMetadata.ParameterizedType(
            ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
            listOf(
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                false
              )
            )
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity"
      ),
      listOf(),
      "com.jetbrains.php.config.library.impl.PhpLibraryRootEntityData",
      false
    ))
    // Matches PhpRuntimeExtensionsEntity as declared, with entitySource from its Builder and roots
    // as a List of VirtualFileUrl, stored through PhpRuntimeExtensionsEntityData.
    addMetadata(EntityMetadata(
      "com.jetbrains.php.config.library.PhpRuntimeExtensionsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
            false
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "roots",
          ValueTypeMetadata.ParameterizedType(
            ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
            listOf(
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                false
              )
            )
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity"
      ),
      listOf(),
      "com.jetbrains.php.config.library.impl.PhpRuntimeExtensionsEntityData",
      false
    ))
    // PharRootsEntity is the only entity here with two URL lists, roots and excludedRoots, each
    // described the same way.
    addMetadata(EntityMetadata(
      "com.jetbrains.php.phar.PharRootsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
            false
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "roots",
          ValueTypeMetadata.ParameterizedType(
            ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
            listOf(
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                false
              )
            )
          ),
          false,
          false,
          false,
          false
        ),
        OwnPropertyMetadata(
          "excludedRoots",
          ValueTypeMetadata.ParameterizedType(
            ValueTypeMetadata.SimpleType.PrimitiveType("List", false),
            listOf(
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                false
              )
            )
          ),
          false,
          false,
          false,
          false
        )
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity"
      ),
      listOf(),
      "com.jetbrains.php.phar.impl.PharRootsEntityData",
      false
    ))
  }

  /**
   * Registers one hash per type name, nine in all: the four entities, PhpExcludePathsContainer,
   * the EntitySource base and the three source classes. Every name given metadata above also
   * appears here. The values are literal constants, so they do not follow edits to the metadata
   * above by themselves.
   */
  override fun initializeMetadataHash() {
    addMetadataHash("com.jetbrains.php.config.library.PhpIncludePathsEntity", 1733833592)
    addMetadataHash("com.jetbrains.php.config.library.PhpLibraryRootEntity", -1094530195)
    addMetadataHash("com.jetbrains.php.config.library.PhpRuntimeExtensionsEntity", 1680995149)
    addMetadataHash("com.jetbrains.php.phar.PharRootsEntity", 1092447995)
    addMetadataHash("com.jetbrains.php.config.library.PhpExcludePathsContainer", 476794528)
    // EntitySource has no addMetadata entry above yet still gets a hash, since every entitySource
    // property and every source class refers to it.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", -134349980)
    addMetadataHash("com.jetbrains.php.config.library.PhpIncludePathsEntitySource", -570349473)
    addMetadataHash("com.jetbrains.php.config.library.PhpLibraryRootSource", -491325357)
    addMetadataHash("com.jetbrains.php.phar.PharEntitySource", -1129115962)
  }
}
