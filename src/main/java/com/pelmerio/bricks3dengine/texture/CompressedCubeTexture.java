package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.DataArrayInputStream;
import com.pelmerio.bricks3dengine.core.DataArrayOutputStream;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Textura cúbica composta por texturas comprimidas (PKM), que podem ser lidas de um único arquivo contendo os seis lados
 * comprimidos em formato deflated.
 */
public class CompressedCubeTexture extends CubeTexture {

    /**
     * Faces arrive already compressed, so mipmaps are not generated and rows are not flipped.
     * LINEAR filtering needs no mip levels.
     */
    public CompressedCubeTexture() {
        super();

        this.minFilter = Filter.LINEAR;
        this.magFilter = Filter.LINEAR;
        this.generateMipmaps = false;
        this.flipY = false;
    }

    @Override
    public CompressedTexture getTextureAt(int side) {
        return (CompressedTexture) super.getTextureAt(side);
    }

    @Override
    protected void setTextureAt(int side, Context context, int resourceId) {
        this.textures[side] = new CompressedTexture(context, resourceId);
    }

    @Override
    protected void setTextureAt(int side, Context context, String filename) {
        this.textures[side] = new CompressedTexture(context, filename);
    }

    @Override
    protected void setTextureAt(int side, File file) {
        this.textures[side] = new CompressedTexture(file);
    }

    /**
     * Obtem uma textura cúbica a partir de um arquivo comprimido deflated. No construtor são usadas referências (ou offset) para obter os dados de acordo
     * com a lista de conteúdo do arquivo associado.
     *
     * @param context    Usado para acessar os assets.
     * @param deflatedFilename Nome do arquivo contendo texturas comprimidas no formato ETC.
     */
    public static CompressedCubeTexture createFromDeflatedFile(Context context, String deflatedFilename) {
        // Each entry holds a two-byte side name, an int byte length and that many raw deflate
        // bytes. Only entry offsets are recorded here; each face inflates its own entry when it is
        // loaded. An IOException returns null.
        try {
            InputStream in = context.getAssets().open(deflatedFilename);
            DataArrayInputStream data = new DataArrayInputStream(in);
            CompressedCubeTexture texture = new CompressedCubeTexture();

            // Exactly six entries are read in file order. The side name, not the entry's position,
            // chooses the slot.
            for (int i = 0; i < 6; i++) {
                // This is the offset of the entry start, before the side name.
                // CompressedTexture.load skips the two name bytes itself.
                int offset = data.position();
                String side = data.readString(2);
                int byteLength = data.readInt();
                data.skip(byteLength);

                int index = indexOfName(side);
                texture.textures[index] = new CompressedTexture(context, deflatedFilename, offset);
            }
            data.close();
            return texture;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cria um arquivo contendo seis arquivos comprimidos (formato ETC2) deflated.
     *
     * @param directory Diretorio onde os arquivos simples estão.
     * @param outputWrite Arquivo de saída.
     */
    public static void makeDeflatedFile(File directory, File outputWrite) {
        // Only files whose basename is one of the six side names are packed, in listing order. The
        // reader takes exactly two bytes for the name. A null listing writes nothing.
        File[] files = directory.listFiles();
        if (files == null) return;

        try {
            DataArrayOutputStream data = new DataArrayOutputStream();

            for (File file : files) {
                String filename = FileUtils.getBasename(file.getName());
                if (indexOfName(filename) == -1) continue;

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                StreamUtils.copy(in, buffer);
                byte[] bytes = buffer.toByteArray();
                // The same buffer is reused to collect the compressed output.
                buffer.reset();

                // With nowrap true the output is raw deflate with no zlib header. The Inflater in
                // CompressedTexture also uses nowrap true, and the two must stay matched.
                DeflaterOutputStream output = new DeflaterOutputStream(buffer, new Deflater(Deflater.BEST_COMPRESSION, true));
                output.write(bytes);
                output.close();

                byte[] deflatedBytes = buffer.toByteArray();

                data.writeString(filename);
                data.writeInt(deflatedBytes.length);
                data.write(deflatedBytes);

                in.close();
            }

            FileOutputStream out = new FileOutputStream(outputWrite);
            out.write(data.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a side name to the slot index CubeTexture uses, px=0 through nz=5. Null or any other
     * name gives -1.
     */
    private static int indexOfName(String side) {
        if (side == null) return -1;
        switch (side) {
            case "px":
                return 0;
            case "nx":
                return 1;
            case "py":
                return 2;
            case "ny":
                return 3;
            case "pz":
                return 4;
            case "nz":
                return 5;
        }
        return -1;
    }
}
