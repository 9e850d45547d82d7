package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.DataArrayInputStream;
import com.pelmerio.bricks3dengine.core.StreamUtils;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Texture backed by PKM data, either a whole file or one deflated entry inside a packed cube file.
 */
public class CompressedTexture extends Texture {
    /**
     * Quando diferente de -1, armazena o início de onde estão os dados da textura dentro do arquivo,
     * lembrando que o arquivo contem múltiplos arquivos comprimidos em tipo deflated, sendo assim é possível ler, descompactar e inflar os
     * dados do arquivo individual.
     */
    private int byteOffset;

    /**
     * Largura da textura em pixels.
     */
    private short width;

    /**
     * Altura da textura em pixels.
     */
    private short height;

    /**
     * A byteOffset of -1 means the source is a plain PKM file. The offset constructor overwrites
     * it afterwards.
     */
    private CompressedTexture(Context context, ImageLoader.SourceType sourceType, Object source) {
        this.byteOffset = -1;

        this.imageLoader = new ImageLoader(context, sourceType, source);
        this.minFilter = Filter.LINEAR;
        this.magFilter = Filter.LINEAR;
        this.generateMipmaps = false;
        this.flipY = false;
    }

    /**
     * Uma textura PKM arquivo binário que contém dados de textura compactada no formato ETC2 Cria uma textura comprimida a partir de um
     * recurso (resourceId).
     *
     * @param context    usado para obter o recurso.
     * @param resourceId ID do recurso associado a textura comprimida.
     */
    public CompressedTexture(Context context, int resourceId) {
        this(context, ImageLoader.SourceType.RESOURCE_ID, resourceId);
    }

    /**
     * Cria uma textura comprimida a partir de um arquivo.
     *
     * @param context  usado para obter o recurso.
     * @param filename nome do arquivo comprimido pertencente ao Assets.
     */
    public CompressedTexture(Context context, String filename) {
        this(context, ImageLoader.SourceType.ASSET_FILE, filename);
    }

    /**
     * Cria uma textura comprimida a partir de um arquivo.
     *
     * @param context    usado para obter o recurso.
     * @param filename   nome do arquivo comprimido pertencente ao Assets.
     * @param byteOffset se o determinando o arquivo contem varios arquivos comprimidos (deflated) esse parâmetro indica em que posição está
     *                   os dados de textura a serem obtidos, sendo assim é possível ler, descompactar e inflar os dados do arquivo individual.
     */
    public CompressedTexture(Context context, String filename, int byteOffset) {
        this(context, ImageLoader.SourceType.ASSET_FILE, filename);
        this.byteOffset = byteOffset;
    }

    /**
     * Cria uma textura comprimida a partir de um arquivo.
     *
     * @param file arquivo associado a textura comprimida.
     */
    public CompressedTexture(File file) {
        this(null, ImageLoader.SourceType.FILE, file);
    }

    public Buffer load() {
        InputStream in = imageLoader.createInputStream();
        try {
            // An entry holds two side-name bytes, an int length and raw deflate data. Skipping 2 +
            // byteOffset bytes lands on the length.
            if (byteOffset != -1) {
                DataArrayInputStream data = new DataArrayInputStream(in);
                // Desconsiderando 2 bytes que indicam o lado da imagem cubica (px, py, pz, nx, ny, nz)
                data.skip(2 + byteOffset);
                int byteLength = data.readInt();
                byte[] dataBytes = data.read(byteLength);
                data.close();

                InputStream dataBytesIn = new ByteArrayInputStream(dataBytes);
                // nowrap true matches the raw deflate written by
                // CompressedCubeTexture.makeDeflatedFile.
                InflaterInputStream dataIn = new InflaterInputStream(dataBytesIn, new Inflater(true));

                in = new ByteArrayInputStream(StreamUtils.copyToByteArray(dataIn));
            }

            // From here the stream is a whole PKM file. It has a 4-byte magic, a 2-byte version
            // and a 2-byte type, then 16-bit sizes at offsets 8, 10, 12 and 14, for a 16-byte
            // header.
            DataArrayInputStream data = new DataArrayInputStream(in);

            String magic = data.readString(4);
            if (!magic.equals("PKM ")) throw new IOException("Invalid PKM file.");

            String version = data.readString(2);
            // Version 10 data is ETC1, which decodes as ETC2 RGB8. A version other than 10 or 20
            // leaves format unchanged.
            if (version.startsWith("10")) {
                this.format = Format.COMPRESSED_RGB8_ETC2;
            } else if (version.startsWith("20")) {
                this.format = parseFormat(data.readShort());
            }

            // Offset 12 holds the original width and height, not the block-padded sizes stored at
            // offset 8.
            data.position(12);
            this.width = data.readShort();
            this.height = data.readShort();

            // Everything after the 16-byte header is the compressed payload, kept as is.
            ByteBuffer bytes = ByteBuffer.allocateDirect(data.available()).order(ByteOrder.nativeOrder());
            data.read(bytes);

            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // After an entry is inflated, in points to the inflated copy, so this closes the copy.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Falha ao fechar o stream é ignorada.
                }
            }
        }

        // This is reached only after an exception, so callers get null.
        return null;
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
     * Maps PKM type codes. Types 0 and 1 both give ETC2 RGB8; type 2 and anything above 8 give
     * UNKNOWN.
     */
    private static Format parseFormat(int type) {
        switch (type) {
            case 0: // ETC1_RGB
            case 1: // ETC2_RGB
                return Format.COMPRESSED_RGB8_ETC2;
            case 3: // ETC2_RGBA_EAC
                return Format.COMPRESSED_RGBA8_ETC2_EAC;
            case 4:
                return Format.COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2;
            case 5:
                return Format.COMPRESSED_R11_EAC;
            case 6:
                return Format.COMPRESSED_RG11_EAC;
            case 7:
                return Format.COMPRESSED_SIGNED_R11_EAC;
            case 8:
                return Format.COMPRESSED_SIGNED_RG11_EAC;
            default:
                return Format.UNKNOWN;
        }
    }
}
