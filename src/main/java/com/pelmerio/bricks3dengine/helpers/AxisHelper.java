package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.PolygonFill;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Static factories for axis and vector helpers. Every arrowhead sprite gets a copy of one cached
 * texture.
 */
public abstract class AxisHelper {

    /**
     * The master arrow texture is built on first use and never handed out itself; callers receive
     * copies.
     */
    private static DataTexture arrowTexture;

    /**
     * Cria um objeto helper de eixos baseado na orientação padrão dos eixos (direita, cima, avançar).
     */
    public static Object3D create(float size) {
        return create(size, Vector3.right, Vector3.up, Vector3.forward, true);
    }

    /**
     * Cria um objeto helper para exibir do vetor origin até o destination com a cor color.
     * @param origin O ponto de origem do segmento.
     * @param destination O ponto de destino do segmento.
     * @param color A cor do segmento e da seta.
     */
    public static Object3D create(Vector3 origin, Vector3 destination, int color) {
        final Vector3 direction = destination.clone().sub(origin).normalize();

        LineMaterial lineMaterial = new LineMaterial(color);
        lineMaterial.setLineWidth(4);
        Line line = new Line(origin, destination, lineMaterial);

        // createArrowSprite puts the sprite at direction * distance from the world origin. The
        // next line replaces that with the segment midpoint, e.g. origin (0,0,0) and destination
        // (4,0,0) give (2,0,0).
        Object3D arrow = createArrowSprite(origin.distanceTo(destination), createArrowTexture(), direction, color);
        arrow.position.addVectors(origin, destination).multiply(0.5f);
        line.addChild(arrow);
        return line;
    }

    /**
     * Cria um objeto helper para exibir um vetor da origem zero até destination com a cor color
     * @param color A cor do segmento e da seta da extremidade.
     */
    public static Object3D create(float length, Vector3 destination, int color) {
        return create(Vector3.zero, length, destination, color);
    }

    /**
     * Cria um objeto helper para exibir um vetor da origem até o destination com a cor color
     * @param color A cor do segmento e da seta da extremidade.
     */
    public static Object3D create(Vector3 origin, float length, Vector3 destination, int color) {
        LineMaterial lineMaterial = new LineMaterial(color);
        lineMaterial.setLineWidth(4);

        Object3D arrow = createArrowSprite(length, createArrowTexture(), destination, color);
        // Here destination is used as a direction, so the tip is origin + length * destination.
        // For example, origin (1,0,0), length 2 and destination (0,1,0) give (1,2,0). It needs
        // unit length for the segment to measure length.
        arrow.position.copy(origin).multiplyAdd(length, destination);

        // The line ends at the arrow's computed tip.
        Line line = new Line(origin, arrow.position, lineMaterial);
        line.addChild(arrow);
        return line;
    }

    /**
     * Cria um objeto auxiliar para os eixos.
     * @param xUnit Representa a ponta do eixo X no espaço.
     * @param yUnit Representa a ponta do eixo Y no espaço.
     * @param zUnit Representa a ponta do eixo Z no espaço.
     * @param depthTest Se false, o objeto é definido para transparência e é desconsiderado da profundidade.
     */
    public static Object3D create(float size, Vector3 xUnit, Vector3 yUnit, Vector3 zUnit, boolean depthTest) {
        Geometry geometry = new Geometry();
        FloatList vertices = new FloatList();
        IntList colors = new IntList();

        // Each non-null axis adds one segment from the origin to unit * size, with a start and an
        // end color. A null axis gets neither a line nor an arrow.
        if (xUnit != null) {
            int color1 = 0xFF0000;
            int color2 = 0xFF8800;
            vertices.addAll(0f, 0f, 0f, xUnit.x * size, xUnit.y * size, xUnit.z * size);
            colors.add(color1, color2);
        }

        if (yUnit != null) {
            int color1 = 0x00FF00;
            int color2 = 0x88FF00;
            vertices.addAll(0f, 0f, 0f, yUnit.x * size, yUnit.y * size, yUnit.z * size);
            colors.add(color1, color2);
        }

        if (zUnit != null) {
            int color1 = 0x0000FF;
            int color2 = 0x0088FF;
            vertices.addAll(0f, 0f, 0f, zUnit.x * size, zUnit.y * size, zUnit.z * size);
            colors.add(color1, color2);
        }

        geometry.setVertices(vertices.toArray());

        // One group value per color entry, from 0 to colors.size() - 1; three axes give 0 through
        // 5.
        FloatList groups = new FloatList();
        for (int i = 0; i < colors.size(); i++) {
            groups.add(i);
        }
        geometry.setGroups(groups.toArray());

        LineMaterial lineMaterial = new LineMaterial();
        lineMaterial.setColors(colors.toArray());
        lineMaterial.setLineWidth(4);

        // With no depth test and with transparency, the axes are drawn over the scene instead of
        // being hidden by it.
        if (depthTest == false) {
            lineMaterial.setDepthTest(false);
            lineMaterial.setTransparent(true);
        }

        Object3D helper = new Object3D();
        helper.addChild(new Line(geometry, lineMaterial));

        // All arrows of this helper share one texture copy. Each arrow's color matches its axis's
        // start color.
        final Texture arrowTexture = createArrowTexture();
        if (xUnit != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, xUnit, 0xFF0000));
        }
        if (yUnit != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, yUnit, 0x00FF00));
        }
        if (zUnit != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, zUnit, 0x0000FF));
        }

        return helper;
    }

    /**
     * Cria o sprite da ponta da seta da extremidade.
     *
     * @param size      Distância da ponta ao longo da direção.
     * @param texture   A textura da extremidade.
     * @param direction O vetor da direção.
     */
    private static Sprite createArrowSprite(float size, Texture texture, Vector3 direction, int color) {
        // The sprite depth test is always off. The position set here is direction * size from the
        // world origin, and callers may overwrite it.
        SpriteMaterial material = new SpriteMaterial(texture);
        material.setColor(color);
        material.setDepthTest(false);

        Sprite sprite = new Sprite(material);
        sprite.setDirection(direction);
        sprite.setFixedSize(true);
        sprite.setWidth(34);
        sprite.setHeight(34);
        sprite.position.copy(direction).multiply(size);
        return sprite;
    }

    /**
     * Cria a textura da seta. A imagem tem 128x128 pixeis.
     * Na primeira chamada ela cria a textura; todas as chamadas devolvem uma cópia dela.
     */
    private static synchronized Texture createArrowTexture() {
        // Because the method is synchronized, only one thread builds the texture; later calls copy
        // the cached image.
        if (arrowTexture != null) {
            return new DataTexture(arrowTexture);
        }

        arrowTexture = new DataTexture(128, 128, Format.RGBA8);

        // A closed triangle whose tip is at (128, 64), the middle of the right edge, pointing
        // along +X of the image.
        final Path path = new Path();
        path.moveTo(0, 16);
        path.lineTo(128, 64);
        path.lineTo(0, 112);
        path.lineTo(0, 16);

        // Filled in opaque white; each sprite sets its own color on its material.
        PolygonFill.fill(arrowTexture, path.getPoints(), 0xFFFFFFFF, true);
        return new DataTexture(arrowTexture);
    }
}
