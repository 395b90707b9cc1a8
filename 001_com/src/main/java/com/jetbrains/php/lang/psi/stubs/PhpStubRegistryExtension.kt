/*
 * Registers with the platform's stub registry how each stubbed PHP and PhpDoc element type is
 * built from the tree and how it is written to and read from the stub index. register is the
 * single entry point: it runs registerFactories and then registerSerializers, and both only pass
 * pairs of element type and implementation to the registry. The two lists are paired by element
 * type, so each of the 29 element types given a factory also gets a serializer. The file element
 * type gets only a serializer. Several implementations serve more than one element type and are
 * told apart by a constructor argument.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.StubRegistry
import com.intellij.psi.stubs.StubRegistryExtension
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStubSerializer
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStubSerializer
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocParamTagStubSerializer
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStubSerializer
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStubSerializer
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpAttributeStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpClassConstantsListStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpClassFieldsListStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpClassStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpConstantStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDefineStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDocCommentStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDocMethodStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDocParamTagStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDocPropertyStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpDocTagStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpEnumCaseStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpFieldStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpFunctionStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpIncludeStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpMethodStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpNamespaceStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpParameterStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpPropertyHookStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpTraitUseRuleStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpUseListStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpUseStubFactory
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpVariableStubFactory

class PhpStubRegistryExtension : StubRegistryExtension {
    /**
     * Does all registration in one call. Factories go in first and serializers second, and each
     * element type is registered once in each list.
     */
    override fun register(registry: StubRegistry) {
        registerFactories(registry)
        registerSerializers(registry)
    }

    /**
     * Registers 30 serializers: the file type, 20 PHP element types and 9 PhpDoc element types.
     * Any element type added to registerFactories needs a matching entry here, and the reverse
     * also holds, or that type can be built but not stored, or stored but not built.
     */
    private fun registerSerializers(registry: StubRegistry) {
        // The file element type gets a serializer but no factory, because registerFactories has no
        // entry for it.
        registry.registerStubSerializer(PhpFileElementType.FILE, PhpFileStubSerializer())

        registry.registerStubSerializer(PhpStubElementTypes.ATTRIBUTE, PhpAttributeStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CLASS_CONSTANTS, PhpClassConstantsListStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CLASS_FIELDS, PhpClassFieldsListStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CLASS, PhpClassStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CONST, PhpConstantStubSerializer())
        // The same serializer class handles class constants and class fields. Each instance is
        // given the element type it serves, so the two registrations stay distinct even though
        // they share code.
        registry.registerStubSerializer(PhpStubElementTypes.CLASS_CONST, PhpFieldStubSerializer(PhpStubElementTypes.CLASS_CONST))
        registry.registerStubSerializer(PhpStubElementTypes.DEFINE, PhpDefineStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.ENUM_CASE, PhpEnumCaseStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CLASS_FIELD, PhpFieldStubSerializer(PhpStubElementTypes.CLASS_FIELD))
        registry.registerStubSerializer(PhpStubElementTypes.FUNCTION, PhpFunctionStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.INCLUDE_EXPRESSION, PhpIncludeStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.CLASS_METHOD, PhpMethodStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.NAMESPACE, PhpNamespaceStubSerializer())
        // One parameter serializer class covers both parameter kinds. The boolean is false for the
        // not-promoted type here and true for the promoted-field type on the next line, which lets
        // one implementation handle both.
        registry.registerStubSerializer(PhpStubElementTypes.NOT_PROMOTED_PARAMETER, PhpParameterStubSerializer(false))
        registry.registerStubSerializer(PhpStubElementTypes.PROMOTED_FIELD_PARAMETER, PhpParameterStubSerializer(true))
        registry.registerStubSerializer(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRuleStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.USE, PhpUseStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.USE_LIST, PhpUseListStubSerializer())
        registry.registerStubSerializer(PhpStubElementTypes.VARIABLE, PhpVariableStubSerializer())
        // Property hooks are the last PHP entry, and the factory list ends the same way, so the
        // two lists can be compared line by line.
        registry.registerStubSerializer(PhpStubElementTypes.PROPERTY_HOOK, PhpPropertyHookStubSerializer())

        // From here on the PhpDoc types are registered, in the same order as in registerFactories.
        registry.registerStubSerializer(PhpDocStubElementTypes.DOC_COMMENT, PhpDocCommentStubSerializer())
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocMethod, PhpDocMethodStubSerializer())
        // PhpDocTagStubSerializer is reused for five tag types: special tag, generic tag, return,
        // mixin and throws. Each instance receives its own element type, so one class can serve
        // every tag kind without those kinds sharing a single registration.
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocSpecialTag, PhpDocTagStubSerializer(PhpDocStubElementTypes.phpDocSpecialTag))
        // Param and property tags have their own serializer classes and take no element type
        // argument.
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocParam, PhpDocParamTagStubSerializer())
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocProperty, PhpDocPropertyStubSerializer())
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocTag, PhpDocTagStubSerializer(PhpDocStubElementTypes.phpDocTag))
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocReturn, PhpDocTagStubSerializer(PhpDocStubElementTypes.phpDocReturn))
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocMixin, PhpDocTagStubSerializer(PhpDocStubElementTypes.phpDocMixin))
        registry.registerStubSerializer(PhpDocStubElementTypes.phpDocThrows, PhpDocTagStubSerializer(PhpDocStubElementTypes.phpDocThrows))
    }

    /**
     * Registers 29 factories, one for each element type in registerSerializers except the file
     * type. The element types and their order match that method.
     */
    private fun registerFactories(registry: StubRegistry) {
        registry.registerStubFactory(PhpStubElementTypes.ATTRIBUTE, PhpAttributeStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CLASS_CONSTANTS, PhpClassConstantsListStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CLASS_FIELDS, PhpClassFieldsListStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CLASS, PhpClassStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CONST, PhpConstantStubFactory())
        // CLASS_CONST and CLASS_FIELD each get a separate instance of the same field factory
        // class. Unlike the serializer, this factory takes no element type argument.
        registry.registerStubFactory(PhpStubElementTypes.CLASS_CONST, PhpFieldStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.DEFINE, PhpDefineStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.ENUM_CASE, PhpEnumCaseStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CLASS_FIELD, PhpFieldStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.FUNCTION, PhpFunctionStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.INCLUDE_EXPRESSION, PhpIncludeStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.CLASS_METHOD, PhpMethodStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.NAMESPACE, PhpNamespaceStubFactory())
        // Both parameter element types share the factory class with no argument, while their
        // serializers differ by the promoted flag.
        registry.registerStubFactory(PhpStubElementTypes.NOT_PROMOTED_PARAMETER, PhpParameterStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.PROMOTED_FIELD_PARAMETER, PhpParameterStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRuleStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.USE, PhpUseStubFactory())
        registry.registerStubFactory(PhpStubElementTypes.USE_LIST, PhpUseListStubFactory())
        // PhpVariableStubFactory is used as a value and not constructed with parentheses, unlike
        // every other factory here, so one shared instance is registered instead of a new one per
        // call.
        registry.registerStubFactory(PhpStubElementTypes.VARIABLE, PhpVariableStubFactory)
        registry.registerStubFactory(PhpStubElementTypes.PROPERTY_HOOK, PhpPropertyHookStubFactory())

        // The PhpDoc factories follow in the same order as their serializers.
        registry.registerStubFactory(PhpDocStubElementTypes.DOC_COMMENT, PhpDocCommentStubFactory())
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocMethod, PhpDocMethodStubFactory())
        // PhpDocTagStubFactory mirrors PhpDocTagStubSerializer: it serves the same five tag types
        // and gets each type as a constructor argument.
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocSpecialTag, PhpDocTagStubFactory(PhpDocStubElementTypes.phpDocSpecialTag))
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocParam, PhpDocParamTagStubFactory())
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocProperty, PhpDocPropertyStubFactory())
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocTag, PhpDocTagStubFactory(PhpDocStubElementTypes.phpDocTag))
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocReturn, PhpDocTagStubFactory(PhpDocStubElementTypes.phpDocReturn))
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocMixin, PhpDocTagStubFactory(PhpDocStubElementTypes.phpDocMixin))
        registry.registerStubFactory(PhpDocStubElementTypes.phpDocThrows, PhpDocTagStubFactory(PhpDocStubElementTypes.phpDocThrows))
    }
}
