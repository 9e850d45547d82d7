package com.pelmerio.bricks3dengine.texture;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.PolygonFill;
import com.pelmerio.bricks3dengine.math.Mathf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Texture whose pixels sit in a CPU-side buffer that can be read and written per pixel. Pixel
 * access needs a ByteBuffer in RGB8, RGB565 or RGBA8. Other formats read as opaque black and
 * ignore writes.
 */
public class DataTexture extends Texture {

    private final Buffer data;

    /**
     * Largura da textura em pixels.
     */
    private final short width;

    /**
     * Altura da textura em pixels.
     */
    private final short height;

    // Utilizado nos métodos getPixel e setRGBA para calcular e reutilizar a cor RGBA decomposta.
    private final short[] dstRGBA = new short[4];

    /**
     * The buffer is shared, so writes through either texture show in both. Only data, size and
     * format are taken; filter settings are not copied.
     */
    public DataTexture(DataTexture source) {
        this.data = source.data;
        this.width = source.width;
        this.height = source.height;
        this.format = source.format;
    }

    public DataTexture(Buffer data, int width, int height, Format format) {
        this.data = data;
        this.format = format;
        // Sizes are cast to short, so values above 32767 wrap.
        this.width = (short) width;
        this.height = (short) height;

        this.magFilter = Filter.NEAREST;
        this.minFilter = Filter.NEAREST;
        this.generateMipmaps = false;
    }

    public DataTexture(int width, int height, Format format) {
        // The buffer holds width * height * bytesPerPixel bytes. For example, 256 x 256 in RGB8
        // gives 196608 bytes.
        this(ByteBuffer.allocateDirect(width * height * format.bytesPerPixel()).order(ByteOrder.nativeOrder()), width, height, format);
    }

    /**
     * Obtem uma textura a partir de uma lista de pixels.
     *
     * @param pixels Lista de pixels
     */
    public static DataTexture fromColors(int... pixels) {
        // This gives one row: width equals the pixel count and height is 1.
        return fromColors(pixels.length, pixels);
    }

    /**
     * Obtem uma textura a partir de uma lista de pixels.
     *
     * @param width  Determina a largura da textura.
     * @param pixels Lista de pixels
     */
    public static DataTexture fromColors(int width, int[] pixels) {
        // Height rounds up. For example, 10 pixels at width 4 give height 3 and a 36-byte buffer,
        // and the two unused texels stay zero. Alpha is dropped because the format is RGB8.
        int height = Math.max(1, (pixels.length + width - 1) / Math.max(1, width));
        ByteBuffer data = ByteBuffer.allocateDirect(Math.max(width * height, pixels.length) * 3).order(ByteOrder.nativeOrder());
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
            data.put(j, (byte) Color.red(pixels[i]));
            data.put(j + 1, (byte) Color.green(pixels[i]));
            data.put(j + 2, (byte) Color.blue(pixels[i]));
        }

        DataTexture texture = new DataTexture(data, width, height, Format.RGB8);
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    /**
     * Cria uma textura <i>data</i> com um gradiente linear composto por duas ou mais cores.
     *
     * @param width     Largura da textura <i>data</i>.
     * @param height    Altura da textura <i>data</i>.
     * @param colors    Sequência de cores, deve possuir duas ou mais cores.
     * @param positions Deve conter tantas posições quantas forem as cores.
     * @param rotation  Rotação do gradiente em graus.
     */
    public static DataTexture createGradientTexture(int width, int height, int[] colors, float[] positions, int rotation) {
        DataTexture texture = new DataTexture(width, height, Format.RGB8);
        texture.setFilter(Filter.LINEAR);

        for (int y = 0; y < height; y++) {
            // Coordinates are centred to the range -0.5 to 0.5. length * cos(rot) projects the
            // point onto the direction turned by rotation. With rotation 0 the position is x /
            // width, running from 0 at the left edge toward 1 at the right.
            float vy = y / (float) height - 0.5f;
            for (int x = 0; x < width; x++) {
                float vx = x / (float) width - 0.5f;
                float rot = (float) (Mathf.toRadians(rotation) + Math.atan2(vy, vx));
                float length = (float) Math.sqrt(vx * vx + vy * vy);
                int color;
                color = ColorUtils.interpolate(colors, positions, (float) (length * Math.cos(rot) + 0.5));
                texture.setPixel(x, y, color);
            }
        }

        return texture;
    }

    /**
     * Cria uma textura <i>data</i> com listras alternadas de duas cores.
     *
     * @param stripes Quantidade de listras.
     * @param size    Tamanho da textura em pixels.
     * @param color1  Cor das listra ímpares.
     * @param color2  Cor das listras pares.
     */
    public static DataTexture createStripeTexture(int stripes, int size, int color1, int color2) {
        return createStripeTexture(stripes, size, color1, color2, false);
    }

    /**
     * Cria uma textura <i>data</i> com listras alternadas de duas cores.
     *
     * @param stripes         Quantidade de listras.
     * @param size            Tamanho da textura em pixels.
     * @param color1          Cor das listra ímpares.
     * @param color2          Cor das listras pares.
     * @param omnidirectional Preenche a textura em todas as direções.
     */
    public static DataTexture createStripeTexture(int stripes, int size, int color1, int color2, boolean omnidirectional) {
        return createStripeTexture(stripes, size, color1, color2, omnidirectional, -45);
    }

    /**
     * Cria uma textura <i>data</i> com listras alternadas de duas cores.
     *
     * @param stripes         Quantidade de listras.
     * @param size            Tamanho da textura em pixels.
     * @param color1          Cor das listra ímpares.
     * @param color2          Cor das listras pares.
     * @param omnidirectional Preenche a textura em todas as direções.
     * @param angle           Angulação.
     */
    public static DataTexture createStripeTexture(int stripes, int size, int color1, int color2, boolean omnidirectional, int angle) {
        DataTexture texture = new DataTexture(size, size, Format.RGB565);
        texture.setFilter(Filter.LINEAR);
        final float s = size;
        float barSize = s / stripes;
        float barSize2 = barSize * 0.5f;
        // The angle is snapped to 45-degree steps. Results of 45 and 135 draw diagonal bars and 90
        // draws vertical bars; every other result draws horizontal bars.
        int ray = (int) Mathf.repeat(Mathf.roundTo(angle, 45), 180);
        PolygonFill fill = new PolygonFill(texture);
        fill.setAntialias(true);
        Path path = new Path();
        // 2 * stripes + 1 bars, each size / stripes wide, are drawn so that diagonal bars still
        // reach the corners. For example, size 64 with 8 stripes gives 17 bars 8 pixels wide. Odd
        // bars use color1 and even bars use color2.
        for (int i = 0; i <= stripes * 2; i++) {
            float pos = i * barSize;
            path.clear();
            int color = i % 2 > 0 ? color1 : color2;
            switch (ray) {
                case 45:
                    path.stroke(-barSize2, pos + barSize, s + barSize2, pos + barSize2 - (s + barSize2), barSize);
                    break;
                case 90:
                    path.stroke(pos + barSize2, 0, pos + barSize2, s, barSize);
                    break;
                case 135:
                    path.stroke(pos + barSize2 - (s + barSize2), -barSize2, pos + barSize, s + barSize2, barSize);
                    break;
                default:
                    pos += barSize2;
                    path.stroke(0, pos, s, pos, barSize);
            }
            fill.fill(path.getPoints(), color);
        }
        if (omnidirectional) {
            fill.setAntialias(false);
            path.clear();
            path.rect(0, 0, s, s);
            fill.fill(path.getPoints(), color1, barSize * 0.75f);
        }
        return texture;
    }

    /**
     * Preenche a textura com uma determinada cor.
     *
     * @param color Cor para preencher a textura.
     */
    public void clear(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        byte bytesPerPixel = format.bytesPerPixel();
        int limit = data.limit();
        // Steps one pixel at a time up to the buffer limit, without blending.
        for (int offset = 0; offset < limit; offset += bytesPerPixel) {
            setRGBA(offset, red, green, blue, alpha, false);
        }
    }

    /**
     * Preenche a textura na posição (x, y), sem blend-over. Este método é adequado para escrita, porém para leitura utilize o método
     * getRGBA(int, int, short[]).
     *
     * @param x     Coordenada X da textura.
     * @param y     Coordenada Y da textura.
     * @param color RGBA
     */
    public void setPixel(int x, int y, int color) {
        // color is an Android ARGB int.
        setRGBA(x, y, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, (color >> 24) & 0xff, false);
    }

    /**
     * Obtem a cor de um determinado pixel.
     *
     * @param x Coordenada X da textura.
     * @param y Coordenada Y da textura.
     * @return Cor do pixel.
     */
    public int getPixel(int x, int y) {
        // This uses the shared dstRGBA scratch array, as setRGBA does when blending, so concurrent
        // calls on one texture overwrite each other's values.
        getRGBA(x, y, dstRGBA);
        return (dstRGBA[3] << 24) | (dstRGBA[0] << 16) | (dstRGBA[1] << 8) | dstRGBA[2];
    }

    /**
     * Obtem os componentes da cor posicionada em (x, y).
     *
     * @param x   Coordenada X da textura.
     * @param y   Coordenada Y da textura.
     * @param dst Contem os componentes da cor obtida onde cada índice refere:
     *            <ul>
     *              <li>0 -> red</li>
     *              <li>1 -> green</li>
     *              <li>2 -> blue</li>
     *              <li>3 -> alpha</li>
     *            </ul>
     */
    public void getRGBA(int x, int y, short[] dst) {
        // There is no bounds check. An x past the width lands in the next row, and offsets past
        // the buffer throw.
        getRGBA((x + y * width) * format.bytesPerPixel(), dst);
    }

    /**
     * Obtem os componentes da cor do pixel através do <i>offset</i>.
     *
     * @param offset Deslocamento em bytes.
     * @param dst    Contem os componentes da cor obtida, onde cada índice refere:
     *               <ul>
     *                 <li>0 -> red</li>
     *                 <li>1 -> green</li>
     *                 <li>2 -> blue</li>
     *                 <li>3 -> alpha</li>
     *               </ul>
     */
    public void getRGBA(int offset, short[] dst) {
        ByteBuffer buffer = (ByteBuffer) data;
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = 0;
        // Alpha defaults to 255 for formats without an alpha channel.
        dst[3] = 255;
        switch (format) {
            case RGB8:
                dst[0] = (short) (buffer.get(offset) & 0xFF);
                dst[1] = (short) (buffer.get(offset + 1) & 0xFF);
                dst[2] = (short) (buffer.get(offset + 2) & 0xFF);
                break;
            case RGB565:
                int color = buffer.getShort(offset);
                // Each channel expands to 0..255 with rounding. A 5-bit 16 becomes (16*255+15)/31
                // = 132, and 31 becomes 255.
                dst[0] = (short) ((((color & 0xf800) >> 11) * 255 + 15) / 31);
                dst[1] = (short) ((((color & 0x07e0) >> 5) * 255 + 31) / 63);
                dst[2] = (short) (((color & 0x001f) * 255 + 15) / 31);
                break;
            case RGBA8:
                dst[0] = (short) (buffer.get(offset) & 0xFF);
                dst[1] = (short) (buffer.get(offset + 1) & 0xFF);
                dst[2] = (short) (buffer.get(offset + 2) & 0xFF);
                dst[3] = (short) (buffer.get(offset + 3) & 0xFF);
                break;
        }
    }

    /**
     * Posiciona os componentes da cor no pixel de coordenadas x e y.
     *
     * @param x    Coordenada X da textura.
     * @param y    Coordenada Y da textura.
     * @param red  Componente vermelho da cor.
     * @param green    Componente verde da cor.
     * @param blue    Componente azul da cor.
     * @param alpha Componente alpha da cor.
     * @param blend  Blend-over.
     */
    public void setRGBA(int x, int y, int red, int green, int blue, int alpha, boolean blend) {
        setRGBA((x + y * width) * format.bytesPerPixel(), red, green, blue, alpha, blend);
    }

    /**
     * Define a cor de um pixel através do <i>offset</i>.
     *
     * @param offset Usado para determinar a região da memória que contem a cor do componente do pixel.
     * @param red    Componente vermelho da cor.
     * @param green  Componente verde da cor.
     * @param blue   Componente azul da cor.
     * @param alpha  Componente alpha da cor.
     * @param blend  Blend-over.
     */
    public void setRGBA(int offset, int red, int green, int blue, int alpha, boolean blend) {
        ByteBuffer buffer = (ByteBuffer) this.data;

        if (blend) {
            // blend-over (source-over): combina a cor de origem com o pixel existente conforme o alpha de origem
            getRGBA(offset, dstRGBA);

            // Source-over: out = src * a + dst * (1 - a) and alpha = srcA + dstA * (1 - a). Red
            // 255 at alpha 128 over red 0 gives 128. Over an alpha of 255, the result alpha stays
            // 255.
            float srcAlpha = alpha;
            float a = srcAlpha * (1.0f / 255.0f);
            float invA = 1.0f - a;
            red = (int) (red * a + dstRGBA[0] * invA);
            green = (int) (green * a + dstRGBA[1] * invA);
            blue = (int) (blue * a + dstRGBA[2] * invA);
            alpha = (int) (srcAlpha + dstRGBA[3] * invA);
        }

        switch (format) {
            case RGB8:
                buffer.put(offset, (byte) red);
                buffer.put(offset + 1, (byte) green);
                buffer.put(offset + 2, (byte) blue);
                break;
            case RGB565:
                // Each channel reduces with rounding. Red 128 becomes (128*31+127)/255 = 16, and
                // 255 becomes 31.
                buffer.putShort(offset, (short) (((red * 31 + 127) / 255) << 11 | ((green * 63 + 127) / 255) << 5 |
                        (blue * 31 + 127) / 255));
                break;
            case RGBA8:
                buffer.put(offset, (byte) red);
                buffer.put(offset + 1, (byte) green);
                buffer.put(offset + 2, (byte) blue);
                buffer.put(offset + 3, (byte) alpha);
                break;
        }
    }

    public Buffer getData() {
        // Rewinds the shared buffer to position 0, so a reader starts at the first byte.
        return (data != null) ? data.position(0) : null;
    }

    @Override
    public short getWidth() {
        return this.width;
    }

    @Override
    public short getHeight() {
        return this.height;
    }

    /**
     * Obtem a lista de pixels da textura.
     *
     * @return Lista de pixels.
     */
    public int[] getPixels() {
        // Pixels come back row by row as ARGB ints. Formats without alpha report alpha 255.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[x + y * width] = getPixel(x, y);
            }
        }
        return pixels;
    }

    /**
     * Define a lista de pixels da textura.
     *
     * @param pixels Lista de pixels.
     */
    public void setPixels(int[] pixels) {
        // pixels must hold at least width * height entries, indexed x + y * width.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                setPixel(x, y, pixels[x + y * width]);
            }
        }
    }

    @Override
    public Texture copy(Texture source) {
        // Base settings are copied first. Pixels are copied only when source is a DataTexture, and
        // they must cover this texture's size.
        super.copy(source);

        if (!(source instanceof DataTexture)) {
            return this;
        }

        this.setPixels(((DataTexture) source).getPixels());
        return this;
    }

    @Override
    public Texture clone() {
        // Unlike the copy constructor, the clone gets its own buffer.
        return new DataTexture(width, height, format).copy(this);
    }

    /**
     * A new ScanlineFill is created on each call.
     */
    public void scanlineFill(int x, int y, int fillColor, int borderColor) {
        ScanlineFill fill = new ScanlineFill(this);
        fill.fill(x, y, fillColor, borderColor);
    }
}
