/*
 * Builds one shared o_2 JSON instance at class load by copying the settings of the default c_2.d
 * into an f_2 builder. It then switches three flags and packs the result into a new h config plus
 * the base module.
 */
package jsonconfig;

import E0.c_2;
import E0.f_2;
import E0.h;
import E0.o_2;

import r0.l_2;

/**
 * Shared JSON configuration.
 */
public abstract class JsonDefaults {

     public static final o_2 defaultJson;

     static {
         c_2 base = c_2.d;
         l_2.e(base, "from");
         f_2 builder = new f_2();
         h baseConfig = base.a;
         // The builder's field order differs from h's: b takes h.c, c takes h.b, f takes h.g and g
         // takes h.f, so mapping fields by position breaks the copy.
         builder.a = baseConfig.a;
         builder.b = baseConfig.c;
         builder.c = baseConfig.b;
         // The indent is captured before the overrides, so the check below tests the base indent.
         String indent = builder.d = baseConfig.d;
         builder.e = baseConfig.e;
         builder.f = baseConfig.g;
         builder.g = baseConfig.f;
         builder.h = base.b;
         // Overrides applied on top of the default configuration.
         builder.c = true;
         builder.a = true;
         builder.b = false;
         // Any base indent other than four spaces throws here and fails class initialization.
         if (!l_2.a(indent, "    ")) {
             throw new IllegalArgumentException("Indent should not be specified when default printing mode is used");
         }
         boolean firstOption = builder.a;
         boolean secondOption = builder.c;
         boolean thirdOption = builder.b;
         E0.a_2 mode = builder.f;
         String printIndent = builder.d;
         String textSetting = builder.e;
         boolean lastOption = builder.g;
         // The constructor takes its arguments in a different order from the builder fields.
         h config = new h(firstOption, secondOption, thirdOption, printIndent, textSetting, lastOption, mode);
         G0.b_2 module = builder.h;
         l_2.e(module, "module");
         o_2 json = new o_2(config, module);
         module.equals(G0.c_2.a);
         defaultJson = json;
     }
}
