/*
 * Looks up, for one shader program, the locations of the sprite uniforms on top of those the
 * superclass resolves. glGetUniformLocation gives -1 for any of these names the program lacks.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

public class SpriteMaterialUniforms extends MaterialUniforms {
	public final int mapId;
	public final int uvOffsetScaleId;
	public final int scaleRotationId;
	public final int cameraDirectionId;
	public final int directionId;
	public final int textureCombineId;

	public SpriteMaterialUniforms(int id) {
		super(id);
		this.mapId = GLES20.glGetUniformLocation(id, "map");
		this.uvOffsetScaleId = GLES20.glGetUniformLocation(id, "uvOffsetScale");
		this.scaleRotationId = GLES20.glGetUniformLocation(id, "scaleRotation");
		this.cameraDirectionId = GLES20.glGetUniformLocation(id, "cameraDirection");
		this.directionId = GLES20.glGetUniformLocation(id, "direction");
		this.textureCombineId = GLES20.glGetUniformLocation(id, "textureCombine");
	}
}
