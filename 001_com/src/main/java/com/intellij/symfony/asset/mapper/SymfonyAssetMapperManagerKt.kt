/*
 * Path fragments shared by the asset mapper code; each directory constant ends with separator, so
 * ASSETS_VENDOR is assets/vendor/.
 */
@file:JvmName("SymfonyAssetMapperManagerKt")

package com.intellij.symfony.asset.mapper

const val IMPORT_MAP_PATH = "importmap.php"

const val separator = '/'

const val ASSETS = "assets$separator"

const val VENDOR = "vendor$separator"

const val ASSETS_VENDOR = "$ASSETS$VENDOR"

const val ASSETS_DIST = "${ASSETS}dist$separator"
