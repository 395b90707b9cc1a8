/*
 * Converts Doctrine ORM docblock annotations into PHP attributes by filling in the hooks of the
 * shared annotation-to-attribute inspection. The base class drives the conversion. This subclass
 * limits it to a fixed set of mapping names, gives every attribute the ORM alias and namespace
 * prefix, and highlights only the tag name. When the result is a single attribute whose first
 * argument holds a class name as a string, that string is rewritten to a short ::class constant.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpAttributesList

class PhpDoctrineAnnotationToAttributeInspection : PhpAnnotationToAttributeInspection() {
  private val DOCTRINE_ATTRIBUTES = setOf("AttributeOverrides", "AttributeOverride", "Column", "Cache",
                                          "ChangeTrackingPolicy", "CustomIdGenerator", "DiscriminatorColumn", "DiscriminatorMap",
                                          "Embeddable", "Embedded", "Entity", "GeneratedValue", "HasLifecycleCallbacks", "Index", "Id",
                                          "InheritanceType", "JoinColumn", "JoinTable", "ManyToOne", "ManyToMany", "MappedSuperclass",
                                          "OneToOne", "OneToMany", "OrderBy", "PostLoad", "PostPersist", "PostRemove", "PostUpdate",
                                          "PrePersist", "PreRemove", "PreUpdate", "SequenceGenerator", "Table", "UniqueConstraint",
                                          "Version")

  /**
   * Maps each attribute name to the argument name that carries a class string; an unnamed first
   * argument is also accepted.
   */
  private val ATTRIBUTES_WITH_CLASS_STRING = mapOf(
    Pair("CustomIdGenerator", "class"),
    Pair("Embedded", "class"),
    Pair("Entity", "repositoryClass"),
    Pair("DiscriminatorMap", "value")
  )

  /**
   * Enabled only when the project's index contains \Doctrine\ORM\Mapping\MappingAttribute.
   */
  override fun checkToolVersion(project: Project): Boolean =
    PhpIndex.getInstance(project).getAnyByFQN("\\Doctrine\\ORM\\Mapping\\MappingAttribute").isNotEmpty()

  override fun getAttributeFqn(attributeName: String): String {
    return "\\Doctrine\\ORM\\Mapping\\"
  }

  override fun getFrameworkName(): String {
    return "Doctrine"
  }

  /**
   * Highlights the tag's first child rather than the whole tag.
   */
  override fun getHighlightedRange(tag: PhpDocTag): TextRange {
    return tag.firstChild.textRangeInParent
  }

  override fun replaceWithClassString(attributesList: PhpAttributesList?): String? {
    val attributes = attributesList!!.attributes
    // Gives null unless the list has exactly one attribute, that attribute has a listed name, and
    // it has at least one argument.
    if (attributes.size != 1) return null
    val attribute = attributes.first() as PhpAttribute
    if (attribute.name !in ATTRIBUTES_WITH_CLASS_STRING) return null

    if (attribute.arguments.isEmpty()) return null
    val argument = attribute.arguments[0] as PhpAttribute.PhpAttributeArgument
    val (name, value) = Pair(argument.name, argument.argument.value)
    if (name.isNotEmpty() && name != ATTRIBUTES_WITH_CLASS_STRING[attribute.name]) return null

    var newValue = value

    if (attribute.name == "DiscriminatorMap") {

      val array = PhpPsiElementFactory.createFromText(attributesList.project, ArrayCreationExpression::class.java, value)
                  ?: return null
      for (element in array.hashElements) {
        element as ArrayHashElement
        if (element.value != null) {
          // Each map value, e.g. "App\Entity\Car", becomes Car::class inside the array text; the
          // replace is case-sensitive.
          newValue = newValue.replace(element.value!!.text, StringUtil.unquoteString(element.value!!.text).split("\\").last() + "::class",
                                      false)
        }
      }
    }
    else {
      // For example, repositoryClass : "App\Repo\UserRepository" becomes repositoryClass :
      // UserRepository::class. An unnamed argument such as "Foo\Bar" becomes Bar::class through
      // the final replace.
      newValue = StringUtil.unquoteString(value).split("\\").last() + "::class"
      if (name.isNotEmpty()) return attribute.text.replace("$name : $value", "$name : $newValue")
    }
    return attribute.text.replace(value, newValue)
  }

  override fun getAlias(attributeName: String): String {
    return "ORM"
  }

  override fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
    if (attributeName !in DOCTRINE_ATTRIBUTES) return null
    return super.createAttributeText(tag, attributeName)
  }
}
