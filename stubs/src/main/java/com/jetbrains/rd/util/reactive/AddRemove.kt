// Stand-in for the platform's AddRemove: whether an entry came into a viewable collection or left it.
package com.jetbrains.rd.util.reactive

enum class AddRemove { Add, Remove }
