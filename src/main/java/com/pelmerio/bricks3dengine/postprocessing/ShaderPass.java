/*
 * Base for full-screen post-processing passes that each own one ShaderMaterial built by a
 * subclass's createMaterial. On render it first refreshes the manager's read buffer when the
 * manager asks for it. It then feeds that buffer and the renderer clock's elapsed time into the
 * sceneTexture and time uniforms, where the material declares them, and draws a quad into the
 * write buffer or the screen buffer. setBlendMode can also rewrite the fragment shader once, so
 * each final color is blended with the scene texture using a mode code and an opacity carried in
 * the texBlendOptions uniform.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

public abstract class ShaderPass extends Pass {
    protected final ShaderMaterial material;

    /**
     * createMaterial is called from this constructor, so it runs before any field initializers of
     * the subclass and an override must not read subclass instance fields. The context is passed
     * through as given and may be null when the subclass does not use it.
     */
    public ShaderPass(Context context) {
        material = createMaterial(context);
    }

    public ShaderMaterial getMaterial() {
        return material;
    }

    // Wraps the right side of each outFragColor assignment in TexBlend(...) and prepends the blend function to main().
    private void injectTexBlendShader() {
        String fragmentShader = material.getFragmentShader(null);
        int outIndex = fragmentShader.indexOf("outFragColor");
        // Each turn of the loop handles one statement that mentions outFragColor. The next search
        // starts from that statement's semicolon, so the following statement is still found after
        // this one was rewritten and the text shifted.
        while (outIndex != -1) {
            // 12 is the length of "outFragColor", so the search for "=" starts just after the
            // name, and the value runs up to the next semicolon.
            int valueStart = fragmentShader.indexOf("=", outIndex + 12) + 1;
            int valueEnd = fragmentShader.indexOf(";", valueStart);
            String rightSide = fragmentShader.substring(valueStart, valueEnd).trim();
            // Right sides that read outFragColor or already call TexBlend are left alone, so an
            // accumulating assignment is not blended twice. Example: "outFragColor = vec4(c, a);"
            // becomes "outFragColor = TexBlend(vec4(c, a));".
            if (!rightSide.contains("outFragColor") && !rightSide.contains("TexBlend(")) {
                fragmentShader = StringUtils.replace(fragmentShader, valueStart, valueEnd, " TexBlend(" + rightSide + ")");
            }
            outIndex = fragmentShader.indexOf("outFragColor", fragmentShader.indexOf(";", outIndex));
        }
        // TexBlend reads sceneTexture and vUV, so it goes just before main(), after the shader's
        // own declarations; the match needs the exact text "void main() {".
        int mainIndex = fragmentShader.indexOf("void main() {");
        if (mainIndex != -1) {
            fragmentShader = StringUtils.insert(mainIndex, getTexBlendShader() + "\n", fragmentShader);
        }
        material.setFragmentShader(fragmentShader);
    }

    /**
     * Mode codes are spliced in from BlendMode ordinals, which match the ordinal that setBlendMode
     * stores in texBlendOptions.x. NORMAL and any unmatched code fall to the final else and keep
     * the pass's own color. In the dodge, reflect and glow branches, 0.9961 replaces an exact 1.0
     * so the divisor stays nonzero. COLOR_BURN does the same by using 1.0 in place of a zero
     * divisor.
     */
    protected String getTexBlendShader() {
        // Inside TexBlend, src is the pass's computed color and dstRGB starts as the scene texel,
        // then holds the mode's result; the return mixes src toward it by texBlendOptions.y and
        // keeps src's alpha. Example, ADDITIVE with src 0.6 and scene 0.7: clamp(1.3) = 1.0, then
        // at opacity 0.5 the channel is 0.6 + (1.0 - 0.6) * 0.5 = 0.8. Opacity 0 returns src
        // unchanged.
        return String.join("\n",
                "uniform vec2 texBlendOptions;",
                "vec4 TexBlend(vec4 src) {",

                "int blendMode = int(texBlendOptions.x);",
                "vec3 srcRGB = src.rgb;",
                "vec3 dstRGB = texture(sceneTexture, vUV).rgb;",

                "if (blendMode == " + BlendMode.ADDITIVE.ordinal() + ") {",
                "dstRGB = clamp(srcRGB + dstRGB, 0.0, 1.0);",
                "}",

                "else if (blendMode == " + BlendMode.SUBTRACTIVE.ordinal() + ") {",
                "dstRGB = srcRGB + dstRGB;",
                "dstRGB.r = (dstRGB.r < 1.0) ? 0.0 : (dstRGB.r - 1.0);",
                "dstRGB.g = (dstRGB.g < 1.0) ? 0.0 : (dstRGB.g - 1.0);",
                "dstRGB.b = (dstRGB.b < 1.0) ? 0.0 : (dstRGB.b - 1.0);",
                "}",

                "else if (blendMode == " + BlendMode.MULTIPLY.ordinal() + ") {",
                "dstRGB = srcRGB * dstRGB;",
                "}",

                "else if (blendMode == " + BlendMode.OVERLAY.ordinal() + ") {",
                "dstRGB.r = (dstRGB.r < 0.5) ? (((2.0 * srcRGB.r) * dstRGB.r)) : (1.0 - (((2.0 * (1.0 - srcRGB.r)) * (1.0 - dstRGB.r))));",
                "dstRGB.g = (dstRGB.g < 0.5) ? (((2.0 * srcRGB.g) * dstRGB.g)) : (1.0 - (((2.0 * (1.0 - srcRGB.g)) * (1.0 - dstRGB.g))));",
                "dstRGB.b = (dstRGB.b < 0.5) ? (((2.0 * srcRGB.b) * dstRGB.b)) : (1.0 - (((2.0 * (1.0 - srcRGB.b)) * (1.0 - dstRGB.b))));",
                "}",

                "else if (blendMode == " + BlendMode.COLOR_DODGE.ordinal() + ") {",
                "dstRGB.r = srcRGB.r / (1.0 - ((dstRGB.r != 1.0) ? dstRGB.r : 0.9961));",
                "dstRGB.g = srcRGB.g / (1.0 - ((dstRGB.g != 1.0) ? dstRGB.g : 0.9961));",
                "dstRGB.b = srcRGB.b / (1.0 - ((dstRGB.b != 1.0) ? dstRGB.b : 0.9961));",
                "dstRGB.r = (dstRGB.r == 1.0) ? dstRGB.r : ((dstRGB.r < 1.0) ? dstRGB.r : 1.0);",
                "dstRGB.g = (dstRGB.g == 1.0) ? dstRGB.g : ((dstRGB.g < 1.0) ? dstRGB.g : 1.0);",
                "dstRGB.b = (dstRGB.b == 1.0) ? dstRGB.b : ((dstRGB.b < 1.0) ? dstRGB.b : 1.0);",
                "}",

                "else if (blendMode == " + BlendMode.COLOR_BURN.ordinal() + ") {",
                "dstRGB.r = 1.0 - ((1.0 - srcRGB.r) / ((dstRGB.r != 0.0) ? dstRGB.r : 1.0));",
                "dstRGB.g = 1.0 - ((1.0 - srcRGB.g) / ((dstRGB.g != 0.0) ? dstRGB.g : 1.0));",
                "dstRGB.b = 1.0 - ((1.0 - srcRGB.b) / ((dstRGB.b != 0.0) ? dstRGB.b : 1.0));",
                "dstRGB.r = (dstRGB.r == 0.0) ? dstRGB.r : ((dstRGB.r > 0.0) ? dstRGB.r : 0.0);",
                "dstRGB.g = (dstRGB.g == 0.0) ? dstRGB.g : ((dstRGB.g > 0.0) ? dstRGB.g : 0.0);",
                "dstRGB.b = (dstRGB.b == 0.0) ? dstRGB.b : ((dstRGB.b > 0.0) ? dstRGB.b : 0.0);",
                "}",

                "else if (blendMode == " + BlendMode.LIGHTEN.ordinal() + ") {",
                "dstRGB.r = (dstRGB.r > srcRGB.r) ? dstRGB.r : srcRGB.r;",
                "dstRGB.g = (dstRGB.g > srcRGB.g) ? dstRGB.g : srcRGB.g;",
                "dstRGB.b = (dstRGB.b > srcRGB.b) ? dstRGB.b : srcRGB.b;",
                "}",

                "else if (blendMode == " + BlendMode.DARKEN.ordinal() + ") {",
                "dstRGB.r = (dstRGB.r > srcRGB.r) ? srcRGB.r : dstRGB.r;",
                "dstRGB.g = (dstRGB.g > srcRGB.g) ? srcRGB.g : dstRGB.g;",
                "dstRGB.b = (dstRGB.b > srcRGB.b) ? srcRGB.b : dstRGB.b;",
                "}",

                "else if (blendMode == " + BlendMode.REFLECT.ordinal() + ") {",
                "dstRGB.r = (srcRGB.r * srcRGB.r) / (1.0 - ((dstRGB.r != 1.0) ? dstRGB.r : 0.9961));",
                "dstRGB.g = (srcRGB.g * srcRGB.g) / (1.0 - ((dstRGB.g != 1.0) ? dstRGB.g : 0.9961));",
                "dstRGB.b = (srcRGB.b * srcRGB.b) / (1.0 - ((dstRGB.b != 1.0) ? dstRGB.b : 0.9961));",
                "dstRGB.r = (dstRGB.r == 1.0) ? dstRGB.r : ((dstRGB.r < 1.0) ? dstRGB.r : 1.0);",
                "dstRGB.g = (dstRGB.g == 1.0) ? dstRGB.g : ((dstRGB.g < 1.0) ? dstRGB.g : 1.0);",
                "dstRGB.b = (dstRGB.b == 1.0) ? dstRGB.b : ((dstRGB.b < 1.0) ? dstRGB.b : 1.0);",
                "}",

                "else if (blendMode == " + BlendMode.GLOW.ordinal() + ") {",
                "dstRGB.r = (dstRGB.r * dstRGB.r) / (1.0 - ((srcRGB.r != 1.0) ? srcRGB.r : 0.9961));",
                "dstRGB.g = (dstRGB.g * dstRGB.g) / (1.0 - ((srcRGB.g != 1.0) ? srcRGB.g : 0.9961));",
                "dstRGB.b = (dstRGB.b * dstRGB.b) / (1.0 - ((srcRGB.b != 1.0) ? srcRGB.b : 0.9961));",
                "dstRGB.r = (srcRGB.r == 1.0) ? srcRGB.r : ((dstRGB.r < 1.0) ? dstRGB.r : 1.0);",
                "dstRGB.g = (srcRGB.g == 1.0) ? srcRGB.g : ((dstRGB.g < 1.0) ? dstRGB.g : 1.0);",
                "dstRGB.b = (srcRGB.b == 1.0) ? srcRGB.b : ((dstRGB.b < 1.0) ? dstRGB.b : 1.0);",
                "}",

                "else if (blendMode == " + BlendMode.LINEARLIGHT.ordinal() + ") {",
                "if (dstRGB.r < 0.5) {",
                "dstRGB.r = srcRGB.r + (2.0 * dstRGB.r);",
                "dstRGB.r = (dstRGB.r < 1.0) ? 0.0 : (dstRGB.r - 1.0);",
                "}",
                "else {",
                "dstRGB.r = srcRGB.r + (2.0 * (dstRGB.r - 0.5));",
                "dstRGB.r = (dstRGB.r > 1.0) ? 1.0 : dstRGB.r;",
                "}",
                "if (dstRGB.g < 0.5) {",
                "dstRGB.g = srcRGB.g + (2.0 * dstRGB.g);",
                "dstRGB.g = (dstRGB.g < 1.0) ? 0.0 : (dstRGB.g - 1.0);",
                "}",
                "else {",
                "dstRGB.g = srcRGB.g + (2.0 * (dstRGB.g - 0.5));",
                "dstRGB.g = (dstRGB.g > 1.0) ? 1.0 : dstRGB.g;",
                "}",
                "if (dstRGB.b < 0.5) {",
                "dstRGB.b = srcRGB.b + (2.0 * dstRGB.b);",
                "dstRGB.b = (dstRGB.b < 1.0) ? 0.0 : (dstRGB.b - 1.0);",
                "}",
                "else {",
                "dstRGB.b = srcRGB.b + (2.0 * (dstRGB.b - 0.5));",
                "dstRGB.b = (dstRGB.b > 1.0) ? 1.0 : dstRGB.b;",
                "}",
                "}",

                "else dstRGB = srcRGB;",

                "return vec4(srcRGB + (dstRGB - srcRGB) * texBlendOptions.y, src.a);",

                "}");
    }

    /**
     * The first call adds texBlendOptions and rewrites the shader. Later calls find the uniform
     * and only update its vector, so the rewrite happens once per material while the mode can
     * still change. The x component holds the mode ordinal and y the opacity, which is not clamped
     * here.
     */
    public void setBlendMode(BlendMode blendMode, float opacity) {
        if (material.uniform("texBlendOptions") == null) {
            material.addUniform("texBlendOptions", Uniform.Type.v2, new Vector2(blendMode.ordinal(), opacity));
            injectTexBlendShader();
        } else {
            ((Vector2) material.uniform("texBlendOptions").value).set(blendMode.ordinal(), opacity);
        }
    }

    @Override
    public void render(Scene scene, Camera camera) {
        // Drawing the scene into the read buffer first gives sceneTexture content to sample.
        if (manager.needsRenderToReadBuffer) {
            manager.renderToReadBuffer(scene, camera);
        }

        // Uniforms are looked up by name and filled only when the material declared them, so
        // passes without a scene texture or time skip these steps.
        Uniform sceneTextureUniform = material.uniform("sceneTexture");
        if (sceneTextureUniform != null) sceneTextureUniform.value = manager.readBuffer;

        Uniform timeUniform = material.uniform("time");
        // Rewritten on each render, this value animates any shader that reads time.
        if (timeUniform != null) timeUniform.value = manager.renderer.clock.getElapsedTime();

        manager.renderQuad(material, (!this.renderToScreen) ?
                manager.writeBuffer : manager.screenBuffer);
    }

    /**
     * Called once from the constructor. A material meant for setBlendMode should declare
     * sceneTexture and vUV, because the injected TexBlend reads both.
     */
    protected abstract ShaderMaterial createMaterial(Context context);

    /**
     * The ordinals are compiled into the shader text and sent through the uniform, so the order of
     * the constants is the code the GLSL compares against.
     */
    public enum BlendMode {
        NORMAL,
        ADDITIVE,
        SUBTRACTIVE,
        MULTIPLY,
        OVERLAY,
        COLOR_DODGE,
        COLOR_BURN,
        LIGHTEN,
        DARKEN,
        REFLECT,
        GLOW,
        LINEARLIGHT,
    }
}
