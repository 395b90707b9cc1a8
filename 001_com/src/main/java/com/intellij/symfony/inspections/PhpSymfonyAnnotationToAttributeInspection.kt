/*
 * Adapts the generic annotation-to-attribute inspection to Symfony. It runs only when the project
 * index knows the Required contract attribute, and it converts only names in SYMFONY_ATTRIBUTES.
 * For each name it supplies a namespace prefix, and validator constraints also get the Assert
 * alias. The three name sets are plain membership tables read by the overrides.
 */
package com.intellij.symfony.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.PhpAnnotationToAttributeInspection

class PhpSymfonyAnnotationToAttributeInspection : PhpAnnotationToAttributeInspection() {
    /**
     * True when the index holds any element with that fully qualified name, meaning the Symfony
     * service contracts are present in the project.
     */
    override fun checkToolVersion(project: Project): Boolean {
        return !PhpIndex.getInstance(project).getAnyByFQN("Symfony\\Contracts\\Service\\Attribute\\Required").isEmpty()
    }

    override fun getFrameworkName() = "Symfony"
    /**
     * Constraint names such as NotBlank get the Assert alias; every other name keeps the base
     * class's alias.
     */
    override fun getAlias(attributeName: String): String = when {
        attributeName in SYMFONY_CONSTRAINTS_ATTRIBUTES -> "Assert"
        else -> super.getAlias(attributeName)
    }

    /**
     * Returns a namespace prefix ending in a backslash; for example, Groups gives the Serializer
     * Annotation namespace. The last branch gives the constraints namespace to any unlisted name.
     */
    override fun getAttributeFqn(attributeName: String): String = when {
        attributeName in SYMFONY_CONSTRAINTS_ATTRIBUTES -> "Symfony\\Component\\Validator\\Constraints\\"
        attributeName in SYMFONY_SERIALIZER_ATTRIBUTES -> "Symfony\\Component\\Serializer\\Annotation\\"
        attributeName == "Required" -> "Symfony\\Contracts\\Service\\Attribute\\"
        attributeName == "Route" -> "Symfony\\Component\\Routing\\Annotation\\"
        attributeName == "UniqueEntity" -> "Symfony\\Bridge\\Doctrine\\Validator\\Constraints\\"
        else -> "Symfony\\Component\\Validator\\Constraints\\"
    }

    /**
     * Highlights only the tag's first child, with the range measured from the start of the tag
     * rather than the file.
     */
    override fun getHighlightedRange(tag: PhpDocTag): TextRange = tag.firstChild.textRangeInParent
    /**
     * Names outside SYMFONY_ATTRIBUTES get null instead of the base class's attribute text.
     */
    override fun createAttributeText(tag: PhpDocTag, attributeName: String): String? = when (attributeName) {
        !in SYMFONY_ATTRIBUTES -> null
        else -> super.createAttributeText(tag, attributeName)
    }

    private val SYMFONY_CONSTRAINTS_ATTRIBUTES = setOf(
        "Bic",
        "Blank",
        "Callback",
        "CardScheme",
        "Cascade",
        "Choice",
        "Count",
        "Country",
        "Currency",
        "Date",
        "DateTime",
        "DisableAutoMapping",
        "DivisibleBy",
        "Email",
        "EnableAutoMapping",
        "EqualTo",
        "Expression",
        "ExpressionLanguageSyntax",
        "File",
        "GreaterThan",
        "GreaterThanOrEqual",
        "GroupSequence",
        "GroupSequenceProvider",
        "Hostname",
        "Iban",
        "IdenticalTo",
        "Image",
        "Ip",
        "Isbn",
        "IsFalse",
        "Isin",
        "IsNull",
        "Issn",
        "IsTrue",
        "Json",
        "Language",
        "Length",
        "LessThan",
        "LessThanOrEqual",
        "Locale",
        "Luhn",
        "Negative",
        "NegativeOrZero",
        "NotBlank",
        "NotCompromisedPassword",
        "NotEqualTo",
        "NotIdenticalTo",
        "NotNull",
        "Positive",
        "PositiveOrZero",
        "Range",
        "Regex",
        "Time",
        "Timezone",
        "Traverse",
        "Type",
        "Ulid",
        "Unique",
        "Url",
        "Uuid",
        "Valid",
    )

    private val SYMFONY_SERIALIZER_ATTRIBUTES = setOf(
        "DiscriminatorMap", "Groups", "Ignore", "MaxDepth",
        "SerializedName",
    )

    /**
     * Union of both sets plus the three names that getAttributeFqn matches one by one, so every
     * name with its own namespace branch passes createAttributeText.
     */
    private val SYMFONY_ATTRIBUTES = SYMFONY_CONSTRAINTS_ATTRIBUTES + SYMFONY_SERIALIZER_ATTRIBUTES + setOf(
        "Required",
        "Route",
        "UniqueEntity",
    )
}
