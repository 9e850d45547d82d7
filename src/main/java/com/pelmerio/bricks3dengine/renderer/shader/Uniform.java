/*
 * Holds one named shader uniform, with its type tag and current value, and uploads it to OpenGL ES
 * 2.0. fetchLocation must run on a linked program first to resolve the location. assign then
 * switches on the type, casts the value to the matching Java type and calls the GLES20 setter,
 * sending textures through the renderer's texture units.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.TextureArray;

public class Uniform {
	/**
	 * Each constant fixes the Java type that value must hold; a mismatch throws ClassCastException
	 * in assign.
	 */
	public enum Type {
		i, iv1, iv2, iv3, iv4,
		f, fv1, fv2, fv3, fv4,
		b, v2, v3, v4, c, cv,
		m3, m4, t,
	}

	/**
	 * Left mutable so callers can change what the next assign uploads.
	 */
	public Object value;
	public final String name;
	public final Type type;
	/**
	 * Stays -1 until fetchLocation runs; GL also returns -1 for names that are absent or optimized
	 * out, and assign skips those.
	 */
	public int location = -1;
	public int programId = -1;

	public Uniform(String name, Type type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public void fetchLocation(int programId) {
		this.location = GLES20.glGetUniformLocation(programId, this.name);
		this.programId = programId;
	}

	public void assign(GLRenderer renderer) {
		// Skips null values and unresolved locations, so nothing is sent before fetchLocation
		// finds the uniform.
		if (this.value == null || this.location == -1) {
			return;
		}
		int location = this.location;

		switch (this.type) {
			case b:
				GLES20.glUniform1i(location, (Boolean) this.value ? 1 : 0);
				break;
			case i:
				GLES20.glUniform1i(location, (Integer) this.value);
				break;
			case iv1: {
				int[] v = (int[]) value;
				GLES20.glUniform1iv(location, v.length, v, 0);
				break;
			}
			case iv2: {
				int[] v = (int[]) value;
				// The count is whole ivec2 entries: a 6-int array uploads 3, and a 7-int array
				// also uploads 3, ignoring the last element.
				GLES20.glUniform2iv(location, v.length / 2, v, 0);
				break;
			}
			case iv3: {
				int[] v = (int[]) value;
				GLES20.glUniform3iv(location, v.length / 3, v, 0);
				break;
			}
			case iv4: {
				int[] v = (int[]) value;
				GLES20.glUniform4iv(location, v.length / 4, v, 0);
				break;
			}
			case f:
				GLES20.glUniform1f(location, (Float) this.value);
				break;
			case fv1: {
				float[] v = (float[]) value;
				GLES20.glUniform1fv(location, v.length, v, 0);
				break;
			}
			case fv2: {
				float[] v = (float[]) value;
				GLES20.glUniform2fv(location, v.length / 2, v, 0);
				break;
			}
			case fv3: {
				float[] v = (float[]) value;
				GLES20.glUniform3fv(location, v.length / 3, v, 0);
				break;
			}
			case fv4: {
				float[] v = (float[]) value;
				GLES20.glUniform4fv(location, v.length / 4, v, 0);
				break;
			}
			case v2: {
				Vector2 v = (Vector2) this.value;
				GLES20.glUniform2f(location, v.x, v.y);
				break;
			}
			case v3: {
				Vector3 v = (Vector3) this.value;
				GLES20.glUniform3f(location, v.x, v.y, v.z);
				break;
			}
			case v4: {
				Vector4 v = (Vector4) this.value;
				GLES20.glUniform4f(location, v.x, v.y, v.z, v.w);
				break;
			}
			case c: {
				ColorUtils.glUniformColor(location, (Integer) this.value);
				break;
			}
			case cv: {
				// The vec3 count is the converted float array's length divided by 3.
				float[] v = ColorUtils.toFloatArray((int[]) this.value);
				GLES20.glUniform3fv(location, v.length / 3, v, 0);
				break;
			}
			case m3:
				// Sends a single matrix read from index 0; transpose stays false, as GLES 2.0
				// requires.
				GLES20.glUniformMatrix3fv(location, 1, false, (float[]) this.value, 0);
				break;
			case m4:
				GLES20.glUniformMatrix4fv(location, 1, false, (float[]) this.value, 0);
				break;
			case t: {
				Texture texture = (Texture) this.value;

				// Texture arrays use the renderer's array binding; other textures are bound to the
				// unit setTextureUnit picks for this location.
				if (texture instanceof TextureArray) {
					renderer.textures.bindTextureArray((TextureArray) texture, location, name);
				} else {
					GLTextures.bindTexture(texture, renderer.textures.setTextureUnit(location, name));
				}
				break;
			}
		}
	}
}
