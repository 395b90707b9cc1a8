package com.intellij.cwm.plugin.common.control

import kotlin.math.absoluteValue

/** The colours that tell the users of a session apart: each user gets a bucket, an index into the colour list. */
object CodeWithMeColors {
  private const val BUCKET_COUNT = 8

  /**
   * The bucket for a new user: the one the name hashes to when it is free, else the next free one after it.
   * When every bucket is taken, users share colours and the hashed one is used.
   */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    // hashCode may be negative, so the remainder is made positive and always lands in 0..7, e.g.
    // -13 % 8 = -5 gives 5.
    val preferred = (userName.hashCode() % BUCKET_COUNT).absoluteValue
    // Tries preferred, preferred+1 and so on, wrapping at 8. With preferred 6 and buckets 6 and 7
    // taken, the result is 0.
    return (0 until BUCKET_COUNT).map { (preferred + it) % BUCKET_COUNT }.firstOrNull { it !in occupiedBuckets } ?: preferred
  }
}
