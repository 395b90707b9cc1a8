// Stand-in for the platform's PermissionsMode: the predefined access levels a host can give a guest, or a custom set.
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsMode { READ_ONLY, EDIT_FILES, FULL_ACCESS, CUSTOM }
