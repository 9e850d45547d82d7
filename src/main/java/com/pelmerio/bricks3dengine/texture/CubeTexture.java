package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Cube map made of six face textures, indexed 0 to 5 as +X, -X, +Y, -Y, +Z and -Z.
 */
public class CubeTexture extends Texture {

    protected Texture[] textures;

    /**
     * This flag is stored and returned only; this class does not apply it.
     */
    private boolean flipX;

    public CubeTexture() {
        super();

        // All six slots start null and each stays null until its setter is called.
        this.textures = new Texture[6];
        this.flipX = false;

        this.minFilter = Filter.LINEAR;
        this.magFilter = Filter.LINEAR;
        this.flipY = false;
    }

    /**
     * Obtem a textura associada a <i>side</i>.
     * <p><ul>Valores possíveis para <i>side</i>:
     * <li>0: textura com valor positivo no eixo X (positive X)</li>
     * <li>1: textura com valor negativo no eixo X (negative X)</li>
     * <li>2: textura com valor positivo no eixo Y (positive Y)</li>
     * <li>3: textura com valor negativo no eixo Y (negative Y)</li>
     * <li>4: textura com valor positivo no eixo Z (positive Z)</li>
     * <li>5: textura com valor negativo no eixo Z (negative Z)</li></ul></p>
     *
     * @param side Lado da textura cúbica.
     */
    public Texture getTextureAt(int side) {
        // A side outside 0 to 5 returns null instead of throwing, and an unset side also returns
        // null.
        return (side >= 0 && side <= 5) ? textures[side] : null;
    }

    /**
     * Subclasses override these setters to choose the face texture type. side must be 0 to 5, or
     * the array store throws.
     */
    protected void setTextureAt(int side, Bitmap bitmap) {
        textures[side] = new Texture(bitmap);
    }

    protected void setTextureAt(int side, Context context, int resourceId) {
        textures[side] = new Texture(context, resourceId);
    }

    protected void setTextureAt(int side, Context context, String filename) {
        textures[side] = new Texture(context, filename);
    }

    protected void setTextureAt(int side, File file) {
        textures[side] = new Texture(file);
    }

    /**
     * Define a imagem no lado positivo do eixo X da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImagePositiveX(Bitmap bitmap) {
        // Each public setter fixes its slot index. The other faces follow the same order: -X=1,
        // +Y=2, -Y=3, +Z=4 and -Z=5.
        setTextureAt(0, bitmap);
    }

    /**
     * Define a imagem no lado positivo do eixo X da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImagePositiveX(Context context, int resourceId) {
        setTextureAt(0, context, resourceId);
    }

    /**
     * Define a imagem no lado positivo do eixo X da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImagePositiveX(Context context, String filename) {
        setTextureAt(0, context, filename);
    }

    /**
     * Define a imagem no lado positivo do eixo X da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImagePositiveX(File file) {
        setTextureAt(0, file);
    }

    /**
     * Define a imagem no lado negativo do eixo X da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImageNegativeX(Bitmap bitmap) {
        setTextureAt(1, bitmap);
    }

    /**
     * Define a imagem no lado negativo do eixo X da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImageNegativeX(Context context, int resourceId) {
        setTextureAt(1, context, resourceId);
    }

    /**
     * Define a imagem no lado negativo do eixo X da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImageNegativeX(Context context, String filename) {
        setTextureAt(1, context, filename);
    }

    /**
     * Define a imagem no lado negativo do eixo X da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImageNegativeX(File file) {
        setTextureAt(1, file);
    }

    /**
     * Define a imagem no lado positivo do eixo Y da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImagePositiveY(Bitmap bitmap) {
        setTextureAt(2, bitmap);
    }

    /**
     * Define a imagem no lado positivo do eixo Y da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImagePositiveY(Context context, int resourceId) {
        setTextureAt(2, context, resourceId);
    }

    /**
     * Define a imagem no lado positivo do eixo Y da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImagePositiveY(Context context, String filename) {
        setTextureAt(2, context, filename);
    }

    /**
     * Define a imagem no lado positivo do eixo Y da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImagePositiveY(File file) {
        setTextureAt(2, file);
    }

    /**
     * Define a imagem no lado negativo do eixo Y da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImageNegativeY(Bitmap bitmap) {
        setTextureAt(3, bitmap);
    }

    /**
     * Define a imagem no lado negativo do eixo Y da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImageNegativeY(Context context, int resourceId) {
        setTextureAt(3, context, resourceId);
    }

    /**
     * Define a imagem no lado negativo do eixo Y da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImageNegativeY(Context context, String filename) {
        setTextureAt(3, context, filename);
    }

    /**
     * Define a imagem no lado negativo do eixo Y da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImageNegativeY(File file) {
        setTextureAt(3, file);
    }

    /**
     * Define a imagem no lado positivo do eixo Z da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImagePositiveZ(Bitmap bitmap) {
        setTextureAt(4, bitmap);
    }

    /**
     * Define a imagem no lado positivo do eixo Z da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImagePositiveZ(Context context, int resourceId) {
        setTextureAt(4, context, resourceId);
    }

    /**
     * Define a imagem no lado positivo do eixo Z da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImagePositiveZ(Context context, String filename) {
        setTextureAt(4, context, filename);
    }

    /**
     * Define a imagem no lado positivo do eixo Z da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImagePositiveZ(File file) {
        setTextureAt(4, file);
    }

    /**
     * Define a imagem no lado negativo do eixo Z da textura cúbica.
     *
     * @param bitmap Imagem associada a textura.
     */
    public void setImageNegativeZ(Bitmap bitmap) {
        setTextureAt(5, bitmap);
    }

    /**
     * Define a imagem no lado negativo do eixo Z da textura cúbica.
     *
     * @param context    Usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura.
     */
    public void setImageNegativeZ(Context context, int resourceId) {
        setTextureAt(5, context, resourceId);
    }

    /**
     * Define a imagem no lado negativo do eixo Z da textura cúbica.
     *
     * @param context  Usado para obter o recurso.
     * @param filename Nome do arquivo com a imagem associada a textura pertencente ao Assets.
     */
    public void setImageNegativeZ(Context context, String filename) {
        setTextureAt(5, context, filename);
    }

    /**
     * Define a imagem no lado negativo do eixo Z da textura cúbica.
     *
     * @param file Arquivo com a imagem associada a textura.
     */
    public void setImageNegativeZ(File file) {
        setTextureAt(5, file);
    }

    /**
     * Verifica se a textura está invertida horizontalmente.
     *
     * @return Verdadeiro se a textura estiver invertida horizontalmente.
     */
    public boolean isFlipX() {
        return this.flipX;
    }

    /**
     * Define se inverta a textura horizontalmente.
     *
     * @param flipX Falso se não inverter a textura horizontalmente.
     */
    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < 6; i++) {
            // All six sides must be set before destroying, because every slot is dereferenced.
            // Faces are released before the cube itself.
            getTextureAt(i).onDestroy();
        }
        super.onDestroy();
    }
}
