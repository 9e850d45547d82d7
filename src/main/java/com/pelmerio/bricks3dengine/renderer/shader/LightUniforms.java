/*
 * Lists the uniform names for each light type and looks up their locations in a program.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

public class LightUniforms {
    public static final String[] directionalLightUniformNames = new String[]{
            "directionalLightColor",
            "directionalLightDirection"
    };
    public static final String[] pointLightUniformNames = new String[]{
            "pointLightColor",
            "pointLightPosition"
    };
    public static final String[] hemisphereLightUniformNames = new String[]{
            "hemisphereLightUpperColor",
            "hemisphereLightLowerColor",
            "hemisphereLightDirection"
    };
    public static final String[] spotLightUniformNames = new String[]{
            "spotLightColor",
            "spotLightPosition",
            "spotLightDirection",
            "spotLightConePenumbra"
    };

    /**
     * Returns null if the first name is missing from the program. Lookup stops at the first
     * missing name, so if the first two spot light names resolve and the third does not, the
     * result has length 4 with its last two entries left at 0.
     */
    public static int[] getUniformLocations(int programId, String[] names) {
        int[] uniforms = null;
        for (int i = 0; i < names.length; i++) {
            int location = GLES20.glGetUniformLocation(programId, names[i]);
            if (location == -1) break;
            if (uniforms == null) {
                uniforms = new int[names.length];
            }
            uniforms[i] = location;
        }
        return uniforms;
    }
}
