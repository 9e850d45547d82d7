/*
 * Renders a cube map into a 2:1 equirectangular image by drawing one quad that fills the view,
 * with a fragment shader that turns each pixel's UV into a direction and samples the cube map
 * there. The constructor builds the fixed scene, camera and shader once. setSize swaps the target
 * image, and convert binds a CubeCamera's render target to the shader, draws into the target and
 * reads the pixels back as a Bitmap.
 */
package com.pelmerio.bricks3dengine.core;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.camera.CubeCamera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

public class CubemapToEquirectangular {
    private final GLRenderer renderer;

    private final Scene scene;
    private final OrthographicCamera camera;
    private final Quad quad;
    private RenderTarget renderTarget;

    public CubemapToEquirectangular(GLRenderer renderer) {
        this.renderer = renderer;
        this.scene = new Scene();
        // The view spans -1 to 1 on both axes with near 0 and far 1; matrices are computed once
        // here and auto-update is turned off because nothing in this scene moves.
        this.camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
        this.quad = new Quad();
        scene.addChild(quad);
        camera.updateMatrix();
        scene.setMatrixAutoUpdate(false);
        camera.setMatrixAutoUpdate(false);

        // The default output is 2048 by 1024, the 2:1 ratio that covers 360 degrees of longitude
        // and 180 of latitude.
        setSize(2048, 1024);

        String vs_cubemap_to_equirectangular =
                "out vec2 vUV;",
                vs_main =
                        "void main()  {",
                vs_vUV =
                        "vUV = uv;",
                vs_gl_Position =
                        "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
                vs_end =
                        "}";

        ShaderMaterial shaderMaterial = new ShaderMaterial("CubemapToEquirectangularMaterial");
        shaderMaterial.setVertexShader(
                vs_cubemap_to_equirectangular,
                vs_main,
                vs_vUV,
                vs_gl_Position,
                vs_end
        );

        // Longitude spans -π/2 to 3π/2 across u, and latitude spans 0 to π across v. Example: u =
        // 0.5 and v = 0.5 give longitude π/2 and latitude π/2, so dir = (-1, 0, 0); v = 0 gives
        // dir = (0, 1, 0) for any u.
        String fs_uniform_cubemap = "uniform samplerCube cubeMap;",
                fs_cubemap_to_equirectangular = "in vec2 vUV;",
                fs_const_pi = "const float PI = 3.141592653589793;",
                fs_main = "void main()  {",
                fs_longitude_latitude_1 = "float longitude = vUV.x * 2.0 * PI - PI + PI / 2.0;",
                fs_longitude_latitude_2 = "float latitude = vUV.y * PI;",
                fs_dir_1 = "vec3 dir = vec3(",
                fs_dir_2 = "-sin(longitude) * sin(latitude),",
                fs_dir_3 = "cos(latitude),",
                fs_dir_4 = "-cos(longitude) * sin(latitude)",
                fs_dir_5 = ");",
                fs_n_dir = "dir = normalize(dir);",
                fs_out_frag = "outFragColor = texture(cubeMap, dir);",
                fs_end = "}";

        shaderMaterial.setFragmentShader(
                fs_uniform_cubemap,

                fs_cubemap_to_equirectangular,
                fs_const_pi,
                fs_main,

                fs_longitude_latitude_1,
                fs_longitude_latitude_2,
                fs_dir_1,
                fs_dir_2,
                fs_dir_3,
                fs_dir_4,
                fs_dir_5,
                fs_n_dir,
                fs_out_frag,

                fs_end
        );

        shaderMaterial.addUniform("cubeMap", Uniform.Type.t);
        shaderMaterial.setPrecision(Material.Precision.HIGHP);
        quad.setMaterial(shaderMaterial);
    }

    public void setSize(int width, int height) {
        // The old target is destroyed before it is replaced, so a RenderTarget taken earlier from
        // getRenderTarget must not be used after a resize.
        if (renderTarget != null)
            renderTarget.onDestroy();
        renderTarget = new RenderTarget(width, height);
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public Bitmap convert(CubeCamera source) {
        ShaderMaterial material = (ShaderMaterial) quad.getMaterial();
        // The uniform is rebound on every call, so one converter can serve several cube cameras in
        // turn.
        material.uniform("cubeMap").value = source.getRenderTarget();
        renderer.drawFrame(scene, camera, renderTarget);
        short width = renderTarget.getWidth(), height = renderTarget.getHeight();
        int[] buffer = renderer.getPixelsARGB(0, 0, width, height, true);
        return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888);
    }
}
