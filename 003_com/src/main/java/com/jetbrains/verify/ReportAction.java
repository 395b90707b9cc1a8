package com.jetbrains.verify;

/** The report settings a {@link HashEngine} is made with; its values are read through the hidden look-up. */
final class ReportAction {
}
