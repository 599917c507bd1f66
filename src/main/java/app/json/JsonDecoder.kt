/*
 * Serves three separate uses, chosen by constructor, with type recording which one. Type 1 wraps a
 * TokenReader and builds kotlinx.serialization JsonElement trees by recursive descent. Type 0 uses
 * buffer as a growable CharArray with length as its fill count, and type 2 holds DialogParams plus
 * a resolved theme in length for buildDialog. Reading starts at readElement, which dispatches to
 * readPrimitive, readArray or an inline object loop, while length counts object nesting so that
 * depth 200 can switch to heap-based recursion. Every method reinterprets buffer, so each works
 * only on the instance kind it expects.
 */
package app.json

import android.content.Context
import android.view.ContextThemeWrapper
import android.widget.ListAdapter
// The list layout's root is AppCompat's AlertController.RecycleListView, a ListView in a
// package-private class.
import android.widget.ListView as RecycleListView
import compat.CheckedItemAdapter
import compat.DialogParams
import compat.ItemClickDispatcher
import compat.ModalDialog
import java.util.Arrays
import java.util.Collections
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.ParsedLiteral

/**
 * Multi-purpose helper selected by [type]: reads JSON trees from a lexer,
 * collects text into a char buffer, or builds a modal dialog.
 */
class JsonDecoder private constructor(
    val type: Int,
    var length: Int,
    var buffer: Any?,
) {

    /**
     * Starts the nesting depth at 0 and keeps the lexer in buffer for the read methods.
     */
    constructor(settings: JsonConfiguration, lexer: TokenReader) : this(1, 0, lexer)

    /**
     * Resolves the theme for the requested id 0, keeps it in length for the dialog, and wraps the
     * context with it for the builder parameters.
     */
    constructor(context: Context) : this(2, 0, null) {
        val theme = ModalDialog.resolveTheme(context, 0)
        buffer = DialogParams(ContextThemeWrapper(context, ModalDialog.resolveTheme(context, theme)))
        length = theme
    }

    constructor(kind: Int) : this(kind, 0, null) {
        // Type 3 gets length 1 and a one-element list holding null; any other kind keeps length 0
        // and a null buffer.
        // Type 0 takes its text buffer from the shared pool.
        when (kind) {
            0 -> buffer = Pools.charPool.take()
            3 -> {
                length = 1
                buffer = Collections.singletonList(null)
            }
            else -> Unit
        }
    }

    /**
     * Wraps an existing list as type 3, leaving length 0.
     */
    constructor(items: ArrayList<*>) : this(3, 0, items)

    /**
     * Builds the dialog from the stored parameters with the theme held in length; call only on an
     * instance made from a Context.
     */
    fun buildDialog(): ModalDialog {
        val params = buffer as DialogParams
        val dialog = ModalDialog(params.context, length)
        val customTitle = params.customTitleView
        val controller = dialog.controller
        // A custom title view replaces both the plain title and the icon, which are then ignored.
        if (customTitle != null) {
            controller.customTitleView = customTitle
        } else {
            val title = params.title
            if (title != null) {
                controller.title = title
                val titleView = controller.titleView
                titleView?.setText(title)
            }
            val icon = params.icon
            if (icon != null) {
                controller.icon = icon
                val iconView = controller.iconView
                if (iconView != null) {
                    // 0 is View.VISIBLE, so the icon view is shown before the drawable is set.
                    iconView.setVisibility(0)
                    controller.iconView.setImageDrawable(icon)
                }
            }
        }
        // With an adapter, the list view is inflated from the controller's layout. It gets the
        // single-choice or plain item layout, the checked item and, when a click listener exists,
        // a dispatcher that forwards clicks.
        if (params.adapter != null) {
            val listLayout = controller.listLayout
            val view = params.inflater.inflate(listLayout, null) as RecycleListView
            val itemLayout = if (params.isSingleChoice) controller.singleChoiceItemLayout else controller.listItemLayout
            val adapter = params.adapter
            controller.adapter = if (adapter == null) {
                CheckedItemAdapter(params.context, itemLayout, android.R.id.text1, null)
            } else {
                adapter as ListAdapter
            }
            controller.checkedItem = params.checkedItem
            if (params.onClickListener != null) {
                view.setOnItemClickListener(ItemClickDispatcher(params, controller))
            }
            if (params.isSingleChoice) {
                // 1 is ListView.CHOICE_MODE_SINGLE.
                view.setChoiceMode(1)
            }
            controller.listView = view
        }
        // The dialog is always cancelable, also by touching outside, and any cancel or dismiss
        // listener is cleared.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)
        val onKeyListener = params.onKeyListener
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener)
        }
        return dialog
    }

    /**
     * Grows the array only when it can't hold size plus extra with room to spare, to the larger of
     * twice size and the required count. Size 10 and extra 5 need 15, so the array becomes 20
     * chars; copyOf keeps the existing content.
     */
    fun ensureCapacity(size: Int, extra: Int) {
        val required = extra + size
        val chars = buffer as CharArray
        if (chars.size > required) return
        val doubled = size * 2
        buffer = Arrays.copyOf(chars, if (required < doubled) doubled else required)
    }

    /**
     * Peeks one token and dispatches: tokens 1 and 0 become string and lenient primitives, 6 an
     * object read here, 8 an array; anything else fails with a description of the token.
     */
    fun readElement(): JsonElement {
        val lexer = buffer as TokenReader
        val token = lexer.peekToken()
        if (token.toInt() == 1) return readPrimitive(true)
        if (token.toInt() == 0) return readPrimitive(false)
        if (token.toInt() == 6) {
            // length counts the current object nesting and is decremented after the object is
            // read, so it is back to its previous value on a normal return.
            length++
            val element: JsonElement
            // Exactly at depth 200, this object and whatever it nests are read through
            // DeepRecursiveFunction, whose callRecursive keeps the recursion state on the heap
            // instead of deepening the thread stack.
            if (length == 200) {
                // this deep, continue the recursion on the heap instead of the call stack
                element = DeepRecursiveFunction<Unit, JsonElement> {
                    val next = lexer.peekToken()
                    when (next.toInt()) {
                        1 -> readPrimitive(true)
                        0 -> readPrimitive(false)
                        6 -> readObjectRecursive()
                        8 -> readArray()
                        else -> lexer.fail(
                            "Cannot read Json element because of unexpected " + LexerErrors.tokenDescription(next),
                        )
                    }
                }.invoke(Unit)
            } else {
                // Consumes the opening token; a comma straight after it is rejected before any key
                // is read.
                var next = lexer.consumeToken(6)
                if (lexer.peekToken().toInt() == 4) {
                    lexer.fail("Unexpected leading comma")
                }
                // LinkedHashMap keeps keys in input order; a duplicate key overwrites the earlier
                // value but keeps its first position.
                val map = LinkedHashMap<String, JsonElement>()
                while (lexer.hasValue()) {
                    val key = lexer.readString()
                    lexer.consumeToken(5)
                    map[key] = readElement()
                    // After each value a comma continues the loop, token 7 ends it, and anything
                    // else fails.
                    next = lexer.nextToken()
                    if (next.toInt() == 4) {
                        continue
                    }
                    if (next.toInt() == 7) {
                        break
                    }
                    lexer.fail("Expected end of the object or comma")
                }
                // After the loop, the token left in next decides the closing step; a comma there
                // is reported as a trailing comma in the object.
                if (next.toInt() == 6) {
                    lexer.consumeToken(7)
                } else if (next.toInt() == 4) {
                    LexerErrors.failTrailingComma(lexer, "object")
                }
                element = JsonObject(map)
            }
            length--
            return element
        }
        if (token.toInt() != 8) {
            lexer.fail("Cannot read Json element because of unexpected " + LexerErrors.tokenDescription(token))
        }
        return readArray()
    }

    /**
     * Consumes the token that opened the array, then collects elements until the lexer reports no
     * more values. Each element must be followed by a comma or token 9, or reading fails at the
     * current position.
     */
    fun readArray(): JsonArray {
        val lexer = buffer as TokenReader
        var last = lexer.nextToken()
        if (lexer.peekToken().toInt() == 4) {
            lexer.fail("Unexpected leading comma")
        }
        val list = ArrayList<JsonElement>()
        while (lexer.hasValue()) {
            list.add(readElement())
            last = lexer.nextToken()
            if (last.toInt() != 4) {
                val closed = last.toInt() == 9
                val position = lexer.position
                if (!closed) {
                    lexer.fail("Expected end of the array or comma", position)
                }
            }
        }
        // A comma as the last token is reported as a trailing comma in the array.
        if (last.toInt() == 8) {
            lexer.consumeToken(9)
        } else if (last.toInt() == 4) {
            LexerErrors.failTrailingComma(lexer, "array")
        }
        return JsonArray(list)
    }

    /**
     * Strings are read quoted and kept as strings. Other primitives are read leniently, and only
     * the exact text null becomes JsonNull, so numbers and booleans stay ParsedLiteral text.
     */
    fun readPrimitive(isString: Boolean): JsonPrimitive {
        val lexer = buffer as TokenReader
        val text = if (!isString) lexer.readLenient() else lexer.readString()
        if (!isString && text == "null") {
            return JsonNull
        }
        return ParsedLiteral(text, isString)
    }

    /**
     * Returns the buffer to the shared pool, under its lock, only while the pool's total stays
     * below the limit; otherwise the array is dropped.
     */
    fun recycle() {
        val pool = Pools.charPool
        val chars = buffer as CharArray
        synchronized(pool) {
            val total = pool.totalChars
            if (chars.size + total < PoolLimits.maxTotalChars) {
                pool.totalChars = total + chars.size
                pool.buffers.addLast(chars)
            }
        }
    }

    /**
     * Appends at the current fill position after growing the buffer; an empty string returns
     * before any growth.
     */
    fun appendText(text: String) {
        val added = text.length
        if (added == 0) return
        ensureCapacity(this.length, added)
        val chars = buffer as CharArray
        val offset = this.length
        text.toCharArray(chars, offset, 0, text.length)
        this.length += added
    }

    override fun toString(): String {
        return when (type) {
            // Only type 0 prints its text, the first length chars of the buffer.
            0 -> String(buffer as CharArray, 0, length)
            else -> super.toString()
        }
    }

    /**
     * Heap-recursive version of the object loop above, used from depth 200 on. Each value is read
     * with callRecursive(Unit), which reruns the dispatch in readElement's deep block.
     */
    suspend fun DeepRecursiveScope<Unit, JsonElement>.readObjectRecursive(): JsonObject {
        val lexer = buffer as TokenReader
        var next = lexer.consumeToken(6)
        if (lexer.peekToken().toInt() == 4) {
            lexer.fail("Unexpected leading comma")
        }
        val map = LinkedHashMap<String, JsonElement>()
        while (lexer.hasValue()) {
            val key = lexer.readString()
            lexer.consumeToken(5)
            map[key] = callRecursive(Unit)
            next = lexer.nextToken()
            if (next.toInt() == 4) {
                continue
            }
            if (next.toInt() == 7) {
                break
            }
            lexer.fail("Expected end of the object or comma")
        }
        if (next.toInt() == 6) {
            lexer.consumeToken(7)
        } else if (next.toInt() == 4) {
            LexerErrors.failTrailingComma(lexer, "object")
        }
        return JsonObject(map)
    }
}
