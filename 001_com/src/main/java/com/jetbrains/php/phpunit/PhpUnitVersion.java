/*
 * Represents a PHPUnit version string and answers whether it supports particular command-line
 * options. create picks one of three classes from the raw version text: a plain version, an
 * alpha/beta build carrying a parsed build date, or the part before the first dash. supportsOption
 * checks the version against per-option ranges in myOptionToSupportedVersion, and the subclasses
 * override only isAfterPrinterChange.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class PhpUnitVersion {

	private static final Logger LOG = Logger.getInstance(PhpUnitVersion.class);
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final String ALPHA = "alpha";
	private static final String BETA = "beta";

	protected final String myVersion;
	// option -> (first supported version inclusive, first unsupported version exclusive or "*" for no upper bound)
	protected final HashMap<String, Pair<String, String>> myOptionToSupportedVersion = new HashMap<String, Pair<String, String>>() {{
		put("--cache-result-file=", new Pair<String, String>("7.3.0", "11.0"));
		put("--teamcity", new Pair<String, String>("5.0.0", "*"));
	}};

	public PhpUnitVersion(@NotNull String version) {
		myVersion = version;
	}

	/**
	 * A string without "-" becomes a plain version. Otherwise only the text before the first "-"
	 * is kept, so "7.0-dev" yields PhpUnitFromGitVersion("7.0").
	 */
	public static PhpUnitVersion create(@NotNull String fullVersion) {
		int separator = fullVersion.indexOf("-");
		if (separator < 0) {
			return new PhpUnitVersion(fullVersion);
		}

		String shortVersion = fullVersion.substring(0, separator);
		// Only an "alpha" or "beta" prefix whose remainder parses as yyyy-MM-dd gives an unstable
		// version. If parsing fails, the warning is logged and control falls through, so the
		// result is PhpUnitFromGitVersion("alpha") or PhpUnitFromGitVersion("beta").
		if (StringUtil.equals(shortVersion, ALPHA) || StringUtil.equals(shortVersion, BETA)) {
			try {
				String date = fullVersion.substring(separator + 1);
				return new PhpUnitUnstableVersion(shortVersion, DATE_FORMAT.parse(date));
			}
			catch (ParseException e) {
				LOG.warn("Fail to parse phpunit build date", e);
			}
		}

		return new PhpUnitFromGitVersion(shortVersion);
	}

	public boolean isAfterPrinterChange() {
		return supportsOption("--teamcity");
	}

	public boolean isAfterCacheFileOptionAdded() {
		return supportsOption("--cache-result-file=");
	}

	protected boolean supportsOption(String option) {
		if (myOptionToSupportedVersion.containsKey(option)) {
			String startVersion = myOptionToSupportedVersion.get(option).first;
			String endVersion = myOptionToSupportedVersion.get(option).second;
			// The lower bound is inclusive, the upper bound is exclusive, and "*" skips the upper
			// check. For "--cache-result-file=", a version that compares at or above 7.3.0 and
			// below 11.0 is accepted.
			return PhpTestFrameworkVersionDetector.versionCompare(myVersion, startVersion) >= 0 &&
					(endVersion.equals("*") ||
							PhpTestFrameworkVersionDetector.versionCompare(myVersion, endVersion) < 0);
		}

		return false;
	}

	@NotNull
	public String getVersion() {
		return myVersion;
	}


	private static class PhpUnitFromGitVersion extends PhpUnitVersion {

		PhpUnitFromGitVersion(@NotNull String version) {
			super(version);
		}

		@Override
		public boolean isAfterPrinterChange() {
			// Versions starting with "5.0" or "5.1" are rejected even when they fall inside the
			// --teamcity range.
			boolean notFullySupported = StringUtil.startsWith(myVersion, "5.0") || StringUtil.startsWith(myVersion, "5.1");
			return !notFullySupported && super.isAfterPrinterChange();
		}
	}

	private static class PhpUnitUnstableVersion extends PhpUnitVersion {

		private static final Date PRINTER_ADDED_DATE = new GregorianCalendar(2015, Calendar.SEPTEMBER, 20).getTime();
		private final Date myDate;

		PhpUnitUnstableVersion(@NotNull String version, @NotNull Date date) {
			super(version);
			myDate = date;
		}

		/**
		 * Decided by build date alone, which must be strictly after PRINTER_ADDED_DATE. Other
		 * checks still go through supportsOption and compare the "alpha" or "beta" string.
		 */
		@Override
		public boolean isAfterPrinterChange() {
			return myDate.after(PRINTER_ADDED_DATE);
		}
	}
}
