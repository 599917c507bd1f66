/*
 * Turns the text of a JSON primitive read by JsonDecoder into a JsonPrimitive: a quoted string
 * stays a string, and a bare token (number or boolean) is kept as unquoted text, as
 * Json.parseToJsonElement keeps it.
 */
package model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/** JsonPrimitive is sealed, so this stands in for the library's internal JsonLiteral. */
@OptIn(ExperimentalSerializationApi::class)
fun ParsedLiteral(text: String, isString: Boolean): JsonPrimitive =
    if (isString) JsonPrimitive(text) else JsonUnquotedLiteral(text)
