/*
 * Runs one of three fixed actions on a pair of untyped arguments, cast by variant.
 */
package recovery;

import android.os.Handler;
import android.os.Looper;

import f0.x_2;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import q0.p_2;

import r0.l_2;

/**
 * Two-argument callback selected by {@code variant}: 0 posts a runnable to the main thread
 * after a delay, 1 looks up a serializer for a class and its type arguments, any other value
 * looks up the nullable form of that serializer.
 */
public final class DispatchFunction implements p_2 {
		public final int variant;

		public DispatchFunction(int variant) {
			this.variant = variant;
		}

		@Override
		public final Object c(Object first, Object second) {
			switch (variant) {
				case 0:
					{
						// The first argument must be a Runnable and the second a boxed Long, or
						// the casts throw.
						final Runnable action = (Runnable) first;
						long delayMs = (Long) second;
						l_2.e(action, "action");
						// Posts to the main looper whatever thread calls this, then returns the
						// shared x_2.a value.
						new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
						return x_2.a;
					}
				case 1:
					{
						t0.a_2 clazz = (t0.a_2) first;
						List typeArguments = (List) second;
						l_2.e(clazz, "clazz");
						// Serializers for the type arguments are resolved against the G0.c_2.a
						// module.
						ArrayList serializers = SerializersKt.d(G0.c_2.a, typeArguments, true);
						l_2.b(serializers);
						// The g_2 built here gets 0, and the default branch passes 1; that is the
						// only difference before its nullable wrapping.
						return SerializersKt.a(clazz, serializers, new kotlinx.serialization.g_2(typeArguments, 0));
					}
				default:
					{
						t0.a_2 clazz = (t0.a_2) first;
						List typeArguments = (List) second;
						l_2.e(clazz, "clazz");
						ArrayList serializers = SerializersKt.d(G0.c_2.a, typeArguments, true);
						l_2.b(serializers);
						KSerializer serializer = SerializersKt.a(clazz, serializers, new kotlinx.serialization.g_2(typeArguments, 1));
						// The result is wrapped as nullable only when the lookup found one, and a
						// null lookup returns null.
						return serializer != null ? BuiltinSerializersKt.b(serializer) : null;
					}
			}
		}
	}
