/*
 * Runs one of three fixed actions on a pair of untyped arguments, cast by variant.
 */
package recovery;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.modules.SerializersModuleBuildersKt;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

import kotlin.jvm.internal.Intrinsics;

/**
 * Two-argument callback selected by {@code variant}: 0 posts a runnable to the main thread
 * after a delay, 1 looks up a serializer for a class and its type arguments, any other value
 * looks up the nullable form of that serializer.
 */
public final class DispatchFunction implements Function2 {
		public final int variant;

		public DispatchFunction(int variant) {
			this.variant = variant;
		}

		@Override
		public final Object invoke(Object first, Object second) {
			switch (variant) {
				case 0:
					{
						// The first argument must be a Runnable and the second a boxed Long, or
						// the casts throw.
						final Runnable action = (Runnable) first;
						long delayMs = (Long) second;
						Intrinsics.checkNotNullParameter(action, "action");
						// Posts to the main looper whatever thread calls this, then returns the
						// shared Unit value.
						new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
						return Unit.INSTANCE;
					}
				case 1:
					{
						KClass clazz = (KClass) first;
						List typeArguments = (List) second;
						Intrinsics.checkNotNullParameter(clazz, "clazz");
						// Serializers for the type arguments are resolved against the empty
						// module.
						ArrayList serializers = serializersFor(typeArguments);
						Intrinsics.checkNotNull(serializers);
						// The default branch differs only in the nullable wrapping of the result.
						return serializerOrNull(clazz, serializers);
					}
				default:
					{
						KClass clazz = (KClass) first;
						List typeArguments = (List) second;
						Intrinsics.checkNotNullParameter(clazz, "clazz");
						ArrayList serializers = serializersFor(typeArguments);
						Intrinsics.checkNotNull(serializers);
						KSerializer serializer = serializerOrNull(clazz, serializers);
						// The result is wrapped as nullable only when the lookup found one, and a
						// null lookup returns null.
						return serializer != null ? BuiltinSerializersKt.getNullable(serializer) : null;
					}
			}
		}

		// One serializer per type argument, in order; a type argument without one throws.
		private static ArrayList serializersFor(List typeArguments) {
			ArrayList serializers = new ArrayList();
			for (Object type : typeArguments) {
				serializers.add(SerializersKt.serializer(SerializersModuleBuildersKt.EmptySerializersModule(), (KType) type));
			}
			return serializers;
		}

		// A class without a serializer gives null, as the library's own cache did.
		private static KSerializer serializerOrNull(KClass clazz, List serializers) {
			try {
				return SerializersKt.serializer(clazz, serializers, false);
			} catch (SerializationException notFound) {
				return null;
			}
		}
	}
