/*
 * JsonDecoder's three uses: the JSON tree reader, the pooled text buffer and the dialog builder.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import compat.DialogParams;
import compat.ModalDialog;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonDecoderTest {
    private static JsonElement read(String text) {
        return new JsonDecoder(Json.Default.getConfiguration(), new TokenReader(text)).readElement();
    }

    // Objects this deep, around an innermost value, so that the reader goes past depth 200.
    private static String nested(int depth, String innermost) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < depth; i++) text.append("{\"k\":");
        text.append(innermost);
        for (int i = 0; i < depth; i++) text.append('}');
        return text.toString();
    }

    @Test
    public void readsTheSameTreeAsTheLibrary() {
        String text = "{\"a\": [1, -2.5e3, true, null, \"q\\\"\\u00e9\\n\"], \"b\": {}, \"c\": [],"
                + " \"d\": {\"e\": [[{\"f\": false}]]}, \"a2\": \"null\"}";
        assertEquals(Json.Default.parseToJsonElement(text), read(text));
        String deep = nested(300, "[1, {\"x\": \"y\"}]");
        assertEquals(Json.Default.parseToJsonElement(deep), read(deep));
    }

    @Test
    public void namesTheFaultyComma() {
        assertFails("{,\"a\": 1}", "Unexpected leading comma");
        assertFails("[,1]", "Unexpected leading comma");
        assertFails("{\"a\": 1,}", "Trailing comma before the end of JSON object");
        assertFails("[1, 2,]", "Trailing comma before the end of JSON array");
        // Past depth 200 objects are read by the heap-recursive copy of the loop.
        assertFails(nested(250, "{\"a\": 1,}"), "Trailing comma before the end of JSON object");
    }

    private static void assertFails(String text, String message) {
        try {
            read(text);
            fail("read " + text);
        } catch (SerializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void textBufferAppendsAndGoesBackToThePool() {
        JsonDecoder buffer = new JsonDecoder(0);
        StringBuilder expected = new StringBuilder("abc");
        for (int i = 0; i < 200; i++) expected.append('d');
        buffer.appendText("abc");
        buffer.appendText("");
        // Longer than the pooled array, so the buffer grows and keeps what it held.
        buffer.appendText(expected.substring(3));
        assertEquals(expected.toString(), buffer.toString());
        char[] chars = (char[]) buffer.getBuffer();
        buffer.recycle();
        assertSame(chars, Pools.INSTANCE.getCharPool().getBuffers().last());
    }

    private static DialogParams dialogParams(JsonDecoder decoder, boolean singleChoice, int[] clicked) {
        DialogParams params = (DialogParams) decoder.getBuffer();
        params.title = "Pick one";
        params.adapter = new ArrayAdapter<>(params.context, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"});
        params.isSingleChoice = singleChoice;
        params.checkedItem = 1;
        params.onClickListener = (dialog, which) -> clicked[0] = which;
        return params;
    }

    @Test
    public void buildDialogGivesASingleChoiceDialog() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        JsonDecoder decoder = new JsonDecoder(context);
        int[] clicked = {-1};
        DialogParams params = dialogParams(decoder, true, clicked);
        ModalDialog dialog = decoder.buildDialog();
        dialog.show();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Pick one", title.getText().toString());
        ListView list = dialog.controller.listView;
        assertSame(dialog.getWindow().getDecorView(), list.getRootView());
        assertSame(params.adapter, list.getAdapter());
        assertEquals(1, list.getCheckedItemPosition());
        // A single-choice click reports the item and leaves the dialog open.
        list.performItemClick(null, 2, 2);
        assertEquals(2, clicked[0]);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void plainListClickClosesTheDialog() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        JsonDecoder decoder = new JsonDecoder(context);
        int[] clicked = {-1};
        dialogParams(decoder, false, clicked);
        ModalDialog dialog = decoder.buildDialog();
        dialog.show();
        dialog.controller.listView.performItemClick(null, 0, 0);
        assertEquals(0, clicked[0]);
        assertTrue(!dialog.isShowing());
    }
}
