/*
 * A small JSON lexer for JsonDecoder's tree reader. It hands out one token at a time from a string,
 * with the token codes of kotlinx.serialization's lexer (0 literal, 1 string, 2 escape, 3 space,
 * 4 comma, 5 colon, 6 and 7 braces, 8 and 9 brackets, 10 end of input), reads string and bare
 * literal text, and reports errors as SerializationException with the offset.
 */
package app.json

import kotlinx.serialization.SerializationException

class TokenReader(private val source: String) {
    /** Offset of the next unread char. */
    var position = 0
        private set

    /** The code of the next token, without consuming it. */
    fun peekToken(): Byte {
        skipWhitespace()
        return if (position < source.length) tokenClass(source[position]) else END
    }

    /**
     * Consumes the next token if it is punctuation and returns its code. A string or literal is
     * left in place for readString and readLenient.
     */
    fun nextToken(): Byte {
        val token = peekToken()
        if (token >= COMMA && token <= END_LIST) position++
        return token
    }

    /** Consumes the next token, which must be [expected], and returns it. */
    fun consumeToken(expected: Byte): Byte {
        if (peekToken() != expected) {
            fail("Expected ${LexerErrors.tokenDescription(expected)}, but had ${current()} instead")
        }
        position++
        return expected
    }

    /** Whether a value comes next, rather than a closing token, colon, comma or the end. */
    fun hasValue(): Boolean {
        val token = peekToken()
        return token != END && token != END_OBJECT && token != END_LIST && token != COLON && token != COMMA
    }

    /** Reads a quoted string and returns it with its escapes resolved. */
    fun readString(): String {
        if (peekToken() != STRING) {
            fail("Expected ${LexerErrors.tokenDescription(STRING)}, but had ${current()} instead")
        }
        val text = StringBuilder()
        var i = position + 1
        while (true) {
            if (i >= source.length) fail("Unexpected end of the input in a string", i)
            val c = source[i++]
            if (c == '"') break
            if (c != '\\') {
                text.append(c)
                continue
            }
            if (i >= source.length) fail("Unexpected end of the input in a string", i)
            when (val escaped = source[i++]) {
                '"', '\\', '/' -> text.append(escaped)
                'b' -> text.append('\b')
                'f' -> text.append('\u000C')
                'n' -> text.append('\n')
                'r' -> text.append('\r')
                't' -> text.append('\t')
                'u' -> {
                    val code = if (i + 4 <= source.length) source.substring(i, i + 4).toIntOrNull(16) else null
                    text.append((code ?: fail("Invalid unicode escape", i - 2)).toChar())
                    i += 4
                }
                else -> fail("Invalid escaped char '$escaped'", i - 1)
            }
        }
        position = i
        return text.toString()
    }

    /** Reads a bare literal (a number, true, false or null); a quoted one reads as a string. */
    fun readLenient(): String {
        val token = peekToken()
        if (token == STRING) return readString()
        if (token != LITERAL) fail("Expected beginning of the string, but got ${current()}")
        val start = position
        while (position < source.length && tokenClass(source[position]) == LITERAL) position++
        return source.substring(start, position)
    }

    /** Throws with [message] and the offset it happened at, the current one by default. */
    fun fail(message: String, at: Int = position): Nothing =
        throw SerializationException("Unexpected JSON token at offset $at: $message")

    private fun skipWhitespace() {
        while (position < source.length && tokenClass(source[position]) == SPACE) position++
    }

    private fun current(): String = if (position < source.length) "'${source[position]}'" else "EOF"

    private fun tokenClass(c: Char): Byte = when (c) {
        '"' -> STRING
        '\\' -> ESCAPE
        ' ', '\n', '\r', '\t' -> SPACE
        ',' -> COMMA
        ':' -> COLON
        '{' -> BEGIN_OBJECT
        '}' -> END_OBJECT
        '[' -> BEGIN_LIST
        ']' -> END_LIST
        else -> LITERAL
    }

    private companion object {
        const val LITERAL: Byte = 0
        const val STRING: Byte = 1
        const val ESCAPE: Byte = 2
        const val SPACE: Byte = 3
        const val COMMA: Byte = 4
        const val COLON: Byte = 5
        const val BEGIN_OBJECT: Byte = 6
        const val END_OBJECT: Byte = 7
        const val BEGIN_LIST: Byte = 8
        const val END_LIST: Byte = 9
        const val END: Byte = 10
    }
}
