/*
 * Keeps a list of unique shader extension names and turns the ones the GL context supports into
 * "#extension name : enable" header lines, registering a matching define for each one.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;

import java.util.ArrayList;
import java.util.Locale;

public class Extensions {
    /**
     * Created lazily on the first add, so null means no extensions.
     */
    private ArrayList<String> values;

    public boolean contains(String name) {
        return values != null && values.contains(name);
    }

    public void add(String name) {
        if (values == null) {
            values = new ArrayList<>(1);
        }
        if (!values.contains(name)) {
            values.add(name);
        }
    }

    public String toString(Defines defines) {
        String prefix = "";

        if (values == null) {
            return prefix;
        }
        for (String name : values) {
            if (GLCapabilities.supportsExtension(name)) {
                prefix += "#extension " + name + " : enable\n";
                // For example, "GL_OES_standard_derivatives" becomes
                // "STANDARD_DERIVATIVES_ENABLED". Unsupported names get neither a line nor a
                // define.
                defines.put(name.replace("GL_OES_", "").toUpperCase(Locale.ENGLISH) + "_ENABLED");

            }
        }

        return prefix;
    }
}
