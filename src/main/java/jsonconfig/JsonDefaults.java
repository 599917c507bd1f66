/*
 * Builds one shared Json instance at class load from the settings of the default Json.Default,
 * with three flags switched. JsonKt.Json copies the base settings into a builder and checks the
 * result, the indent and the module included.
 */
package jsonconfig;

import kotlin.Unit;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared JSON configuration.
 */
public abstract class JsonDefaults {

     public static final Json defaultJson;

     static {
         Json base = Json.Default;
         Intrinsics.checkNotNullParameter(base, "from");
         // The indent is captured before the overrides, so the check below tests the base indent.
         String indent = base.getConfiguration().getPrettyPrintIndent();
         Json json = JsonKt.Json(base, builder -> {
             // Overrides applied on top of the default configuration.
             builder.setIgnoreUnknownKeys(true);
             builder.setEncodeDefaults(true);
             builder.setExplicitNulls(false);
             return Unit.INSTANCE;
         });
         // Any base indent other than four spaces throws here and fails class initialization.
         if (!Intrinsics.areEqual(indent, "    ")) {
             throw new IllegalArgumentException("Indent should not be specified when default printing mode is used");
         }
         defaultJson = json;
     }
}
