// Stand-in for the platform's ILoggerFactory: makes the rd framework's logger of a category.
package com.jetbrains.rd.util

interface ILoggerFactory {
  fun getLogger(category: String): Logger
}
