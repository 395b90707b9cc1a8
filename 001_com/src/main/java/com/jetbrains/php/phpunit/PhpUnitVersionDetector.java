/*
 * Turns PHPUnit version output into a PhpUnitVersion. parse cuts the text to start at the first
 * "PHPUnit", splits it on spaces and hands the next token to PhpUnitVersion.create. getInstance
 * creates one shared detector on first use.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitVersionDetector extends PhpTestFrameworkVersionDetector<PhpUnitVersion> {

	@NlsSafe
	private static final String PHPUNIT = "PHPUnit";

	private static PhpUnitVersionDetector myInstance;

	public static PhpUnitVersionDetector getInstance() {
		if (myInstance == null) {
			myInstance = new PhpUnitVersionDetector();
		}
		return myInstance;
	}

	@Override
	@NotNull
	protected String getPresentableName() {
		return PHPUNIT;
	}

	@NotNull
	@Override
	protected String getTitle() {
		return PhpBundle.message("phpunit.getting.phpunit.version");
	}

	@Override
	public @NotNull PhpUnitVersion parse(@Nullable String output) throws ExecutionException {
		output = trimBeforePhpUnitLiteral(output);
		// Null or empty output gives an empty list, so the index check fails and an
		// ExecutionException is thrown. For example, "PHPUnit 9.5.10 ..." splits to "PHPUnit",
		// "9.5.10" and so on, giving index 0 and version "9.5.10".
		List<String> split = StringUtil.isNotEmpty(output) ? StringUtil.split(output.trim(), " ") : Collections.emptyList();
		int index = split.indexOf(PHPUNIT);
		// "PHPUnit" must be a whole space-separated token, and it must not be the last one, or the
		// exception below is thrown.
		if (index >= 0 && index < split.size() - 1) {
			return PhpUnitVersion.create(split.get(index + 1).trim());
		}
		throw new ExecutionException(PhpBundle.message("can.not.parse.phpunit.version.output.0", output));
	}

	private static @Nullable String trimBeforePhpUnitLiteral(@Nullable String output) {
		if (output != null) {
			int i = output.indexOf(PHPUNIT);
			// Only a positive index trims the text. When "PHPUnit" is at the start or absent, the
			// output is returned unchanged.
			if (i > 0) {
				return output.substring(i);
			}
		}
		return output;
	}
}
