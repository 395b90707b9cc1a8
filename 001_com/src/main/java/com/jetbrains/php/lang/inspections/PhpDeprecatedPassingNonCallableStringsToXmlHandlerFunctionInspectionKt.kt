@file:JvmName("PhpDeprecatedPassingNonCallableStringsToXmlHandlerFunctionInspectionKt")

package com.jetbrains.php.lang.inspections

/**
 * Map of xml_set_*_handler functions to their handler parameter names and indexes
 */
internal val XML_SET_HANDLER_FUNCTIONS = mapOf(
    "xml_set_element_handler" to mapOf(
        "start_handler" to 1,
        "end_handler" to 2,
    ),
    "xml_set_processing_instruction_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_default_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_notation_decl_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_unparsed_entity_decl_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_external_entity_ref_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_start_namespace_decl_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_end_namespace_decl_handler" to mapOf(
        "handler" to 1,
    ),
    "xml_set_character_data_handler" to mapOf(
        "handler" to 1,
    ),
)
