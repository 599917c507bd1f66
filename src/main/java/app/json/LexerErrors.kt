/*
 * Error texts for JsonDecoder's tree reader, worded as kotlinx.serialization's lexer words them.
 */
package app.json

object LexerErrors {
    /** Names a TokenReader token code for an error message. */
    fun tokenDescription(token: Byte): String = when (token.toInt()) {
        1 -> "quotation mark '\"'"
        2 -> "string escape sequence '\\'"
        4 -> "comma ','"
        5 -> "colon ':'"
        6 -> "start of the object '{'"
        7 -> "end of the object '}'"
        8 -> "start of the array '['"
        9 -> "end of the array ']'"
        10 -> "end of the input"
        else -> "valid token"
    }

    /** Fails just before the end of an object or array ([entity]) that a comma runs into. */
    fun failTrailingComma(lexer: TokenReader, entity: String): Nothing =
        lexer.fail("Trailing comma before the end of JSON $entity", lexer.position - 1)
}
