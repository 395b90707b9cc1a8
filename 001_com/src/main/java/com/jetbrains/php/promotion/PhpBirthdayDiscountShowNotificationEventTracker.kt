/*
 * Decides whether the discount promotion applies at the current moment.
 */
package com.jetbrains.php.promotion

import com.intellij.ui.LicensingFacade
import com.intellij.util.PlatformUtils
import java.time.Month
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

private const val MAX_SHOWN_TIMES = 2

private val CET = TimeZone.of("Europe/Berlin")
/**
 * The start is noon on its date in the Europe/Berlin zone, so this instant is the same on every
 * machine.
 */
private val DISCOUNT_START_TIME_INCL: Instant = LocalDate(2024, Month.JUNE, 6).atTime(12, 0).toInstant(CET)
/**
 * The end is the start of its date in the machine's default zone, so the exact cutoff instant
 * depends on the local time zone.
 */
private val DISCOUNT_END_TIME_EXCL: Instant = LocalDate(2024, Month.JUNE, 9).atStartOfDayIn(TimeZone.currentSystemDefault())

private var lastActivityTime = Clock.System.now()

/**
 * All three conditions must hold: running in PhpStorm, now falls within the half-open start..<end
 * window, and an evaluation license is active; a null LicensingFacade counts as no.
 */
fun isDiscountAvailable(): Boolean {
  return PlatformUtils.isPhpStorm() &&
         (DISCOUNT_START_TIME_INCL..<DISCOUNT_END_TIME_EXCL).contains(Clock.System.now()) &&
         LicensingFacade.getInstance()?.isEvaluationLicense == true
}
