/*
 * DispatchFunction's delayed post and its serializer lookups.
 */
package recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchFunctionTest {
    @Test
    public void postsTheActionOnTheMainLooperAfterTheDelay() {
        List<String> ran = new ArrayList<>();
        Object result = new DispatchFunction(0).invoke((Runnable) () -> ran.add("ran"), 5000L);
        assertSame(Unit.INSTANCE, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(Collections.emptyList(), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("ran"), ran);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void findsTheSerializerForAListOfStringsAndItsNullableForm() {
        KClass list = JvmClassMappingKt.getKotlinClass(List.class);
        List<KType> typeArguments = Collections.singletonList(Reflection.typeOf(String.class));
        KSerializer found = (KSerializer) new DispatchFunction(1).invoke(list, typeArguments);
        KSerializer nullable = (KSerializer) new DispatchFunction(2).invoke(list, typeArguments);
        assertEquals("[\"a\",\"b\"]", Json.Default.encodeToString(found, Arrays.asList("a", "b")));
        assertEquals("null", Json.Default.encodeToString(nullable, null));
        assertEquals("[\"a\"]", Json.Default.encodeToString(nullable, Arrays.asList("a")));
    }
}
