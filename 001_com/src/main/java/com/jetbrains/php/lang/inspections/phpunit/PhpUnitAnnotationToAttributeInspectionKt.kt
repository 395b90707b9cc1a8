/*
 * Groups PHPUnit annotation names by how createAttributeText builds their arguments. Sets reuse
 * the annotation name as the attribute name, while maps supply the attribute name to use.
 * isAttributeDeprecated checks DEPRECATED_ATTRIBUTES.
 */
package com.jetbrains.php.lang.inspections.phpunit

internal val ATTRIBUTES_WITHOUT_PARAMETERS = setOf(
  "After",
  "AfterClass",
  "Before",
  "BeforeClass",
  "CodeCoverageIgnore",
  "CoversNothing",
  "DoesNotPerformAssertions",
  "Large",
  "Medium",
  "PreCondition",
  "PostCondition",
  "RunInSeparateProcess",
  "RunTestsInSeparateProcesses",
  "Small",
  "Test"
)

/**
 * The tag value enabled gives (true) and any other value gives (false). BackupStaticAttributes
 * becomes BackupStaticProperties.
 */
internal val ATTRIBUTES_WITH_ENABLED_PARAMETER = mapOf(
  "PreserveGlobalState" to "PreserveGlobalState",
  "BackupStaticProperties" to "BackupStaticProperties",
  "BackupGlobals" to "BackupGlobals",
  "BackupStaticAttributes" to "BackupStaticProperties"
)

internal val ATTRIBUTES_WITH_PARAMETER = mapOf(
  "Testdox" to "TestDox",
  "TestDox" to "TestDox",
  "Group" to "Group",
  "Ticket" to "Ticket"
)

internal val ATTRIBUTES_WITH_PARAMETERS = setOf(
  "Requires"
)

internal val ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER = setOf(
  "Covers",
  "Uses"
)

internal val ATTRIBUTES_WITH_ARRAY_PARAMETER = setOf(
  "TestWith"
)

internal val ATTRIBUTES_WITH_REF_PARAMETER = setOf(
  "Depends",
  "DataProvider"
)

internal val DEPRECATED_ATTRIBUTES = setOf(
  "CodeCoverageIgnore"
)
