/*
 * Holds a named float vertex buffer and the location the shader program gives that name, with -1
 * until fetched or when the program lacks it; programId records which program the location belongs
 * to.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

public class Attribute {
    public final FloatArrayBuffer value;
    public final String name;
    public int location = -1;
    public int programId = -1;

    public Attribute(String name, FloatArrayBuffer value) {
        this.name = name;
        this.value = value;
    }

    public void fetchLocation(int programId) {
        location = GLES20.glGetAttribLocation(programId, name);
        this.programId = programId;
    }
}
