/*
 * Packs rectangular tiles into one atlas using a binary tree of free regions. fitTiles sorts the
 * tiles widest first and puts each into a free node, or grows the root right or down. It then
 * passes the bounding size through Mathf.nextPowerOfTwo and stores each tile's fraction of that
 * size. createTextureAtlas asks a listener for each tile's bitmap and copies it to the tile's
 * position, and getTileOffsetScale returns four floats per tile. Both read positions and sizes
 * that only fitTiles sets, so fitTiles must run first.
 */
package com.pelmerio.bricks3dengine.texture;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Usage:
 *
 * TexturePacker texturePacker = new TexturePacker();
 * texturePacker.addTile("tile_1id", tile_1width, tile_1height);
 * texturePacker.addTile("tile_2id", tile_2width, tile_2height);
 * texturePacker.addTile("tile_3id", tile_3width, tile_3height);
 * texturePacker.addTile("tile_4id", tile_4width, tile_4height);
 * texturePacker.fitTiles();
 * float[] tileOffsetScale = texturePacker.getTileOffsetScale();
 *
 * Material material= new MeshStandardMaterial(
 *      new Color(0xFFFFFF),
 *      texturePacker.createTextureAtlas((tile, atlasBitmap) -> {
 *          Bitmap tileBitmap;
 *          switch (tile.id) {
 *              case "tile_1id":
 *                  tileBitmap = tile_1Bitmap;
 *                  break;
 *              case "tile_2id":
 *                  tileBitmap = tile_2Bitmap;
 *                  break;
 *              case "tile_3id":
 *                  tileBitmap = tile_3Bitmap;
 *                  break;
 *              case "tile_4id":
 *                  tileBitmap = tile_4Bitmap;
 *                  break;
 *              default:
 *                  tileBitmap = null;
 *                  break;
 *          }
 *          return tileBitmap;
 *      })
 *  );
 */
public class TexturePacker {
    /**
     * Region tree, non-null only while fitTiles runs.
     */
    private Node root;
    private final ArrayList<Tile> tiles = new ArrayList<>();
    private int maxTextureWidth = 1024;
    private int maxTextureHeight = 1024;
    private boolean transparent = false;
    /**
     * Both stay zero until fitTiles has run.
     */
    private int textureWidth, textureHeight;

    public TexturePacker() {
    }

    public void addTile(String id, int width, int height) {
        // A duplicate id is ignored, so the first registration keeps its size.
        if (getTileById(id) != null) return;
        tiles.add(new Tile(id, width, height));
    }

    public Tile getTileById(String id) {
        for (Tile tile : tiles) {
            if (tile.id.equals(id)) return tile;
        }
        return null;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public int getMaxTextureWidth() {
        return maxTextureWidth;
    }

    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    public int getMaxTextureHeight() {
        return maxTextureHeight;
    }

    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * A used node holds a tile, so the search goes to its right child first, then its down child.
     * A free node is returned only if the tile fits both the node and the maximum texture size.
     * The caller splits the node.
     */
    private Node findNode(Node currentNode, float w, float h) {
        if (currentNode.used) {
            Node rightNode = findNode(currentNode.right, w, h);
            if (rightNode != null) return rightNode;
            else {
                Node downNode = findNode(currentNode.down, w, h);
                if (downNode != null) return downNode;
            }
            return null;
        } else if (w <= currentNode.width && w <= maxTextureWidth && h <= currentNode.height && h <= maxTextureHeight) {
            return currentNode;
        } else return null;
    }

    /**
     * The down child takes the full width below the tile, and the right child takes the rest of
     * the tile's row. Example: node (0,0) 100x80 with a 30x20 tile gives down (0,20) 100x60 and
     * right (30,0) 70x20.
     */
    private Node splitNode(Node node, int w, int h) {
        node.used = true;
        node.down = new Node(node.x, node.y + h, node.width, node.height - h);
        node.right = new Node(node.x + w, node.y, node.width - w, h);
        return node;
    }

    private Node growNode(int w, int h) {
        // Growing right is preferred. Example: a 64x64 root with a 1024 maximum and a 32x32 tile
        // can grow right, so the root becomes 96x64.
        boolean canGrowRight = (w <= root.width && (root.width + w) <= maxTextureWidth);
        boolean canGrowDown = (h <= root.height && (root.height + h) <= maxTextureHeight);

        if (canGrowRight) return growRight(w, h);
        else if (canGrowDown) return growDown(w, h);
        else return null;
    }

    private Node growRight(int w, int h) {
        // The new root keeps the old tree as its down child and adds a new column of width w as
        // its right child. findNode searches right first, so it tries that column before the old
        // tree.
        final Node node = new Node(0, 0, root.width + w, root.height);
        node.used = true;
        node.down = root;
        node.right = new Node(root.width, 0, w, root.height);
        root = node;

        Node findNode = findNode(root, w, h);

        return findNode != null ? splitNode(findNode, w, h) : null;
    }

    private Node growDown(int w, int h) {
        // This mirrors growRight: a new strip of height h is the down child, and the old tree is
        // on the right.
        final Node node = new Node(0, 0, root.width, root.height + h);
        node.used = true;
        node.down = new Node(0, root.height, root.width, h);
        node.right = root;
        root = node;

        Node findNode = findNode(root, w, h);

        return findNode != null ? splitNode(findNode, w, h) : null;
    }

    public void fitTiles() {
        // Sorts by descending width. Collections.sort is stable, so tiles of equal width keep
        // their insertion order.
        Collections.sort(tiles);

        int maxWidth = 0, maxHeight = 0;

        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            if (tile.width > maxWidth) maxWidth = tile.width;
            if (tile.height > maxHeight) maxHeight = tile.height;
            tile.index = i;
        }

        // The largest width and the largest height may come from different tiles.
        root = new Node(0, 0, maxWidth, maxHeight);

        for (Tile tile : tiles) {
            Node node = findNode(root, tile.width, tile.height);
            if (node != null) splitNode(node, tile.width, tile.height);
            else node = growNode(tile.width, tile.height);
            if (node != null) {
                tile.x = node.x;
                tile.y = node.y;
            } else {
                // Tiles placed before this one keep the positions already given to them.
                throw new IllegalStateException("Tile " + tile.id + " does not fit within the maximum texture size");
            }
        }

        textureWidth = Mathf.nextPowerOfTwo(root.width);
        textureHeight = Mathf.nextPowerOfTwo(root.height);
        // Drops the tree so that a later fitTiles call starts from a fresh tree.
        root = null;

        for (Tile tile : tiles) {
            // Example: a tile 100 wide in a texture 128 wide gives scaleX 0.78125.
            tile.scaleX = (float) tile.width / textureWidth;
            tile.scaleY = (float) tile.height / textureHeight;
        }
    }

    public Texture createTextureAtlas(OnGetTileBitmapListener onGetTileBitmapListener) {
        // The bitmap config matches the format set below.
        Bitmap atlas = Bitmap.createBitmap(textureWidth, textureHeight, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        for (Tile tile : tiles) {
            Bitmap tileBitmap = onGetTileBitmapListener.onGetTileBitmap(tile, atlas);
            if (tileBitmap != null) {
                // The result of copy replaces atlas. tileBitmap is recycled afterwards, so the
                // listener must not return a bitmap it still uses.
                atlas = ImageUtils.copy(atlas, tileBitmap, tile.x, tile.y);
                tileBitmap.recycle();
            }
        }

        Texture texture = new Texture(atlas);
        texture.setFilter(Filter.NEAREST);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFormat(transparent ? Format.RGBA8 : Format.RGB565);
        texture.setFlipY(false);

        return texture;
    }

    public float[] getTileOffsetScale(){
        // Holds offsetX, offsetY, scaleX and scaleY per tile, in sorted order. Example: x=64 in a
        // texture 256 wide gives offsetX 0.25.
        float[] list = new float[tiles.size() * 4];
        int i = 0;

        for(Tile tile : tiles){
            list[i] =  (float) tile.x / textureWidth;
            list[i + 1] = (float) tile.y / textureHeight;
            list[i + 2] = tile.scaleX;
            list[i + 3] = tile.scaleY;
            i += 4;
        }

        return list;
    }

    public static class Tile implements Comparable<Tile> {
        public final String id;
        public final int width, height;
        public int x, y;
        public float scaleX, scaleY;
        /**
         * This is the tile's position after sorting, so it matches its slot in getTileOffsetScale.
         */
        public int index;

        public Tile(String id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }

        @Override
        public int compareTo(Tile tile) {
            // The other tile's width comes first, which reverses the order so that wider tiles
            // sort earlier.
            return Float.compare(tile.width, width);
        }
    }

    private static class Node {
        private Node down;
        private Node right;
        /**
         * A used node holds a tile, and its children hold the leftover space.
         */
        private boolean used;
        private final int x, y;
        private final int width;
        private final int height;

        public Node(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public interface OnGetTileBitmapListener {
        /**
         * Returning null leaves the atlas unchanged at that tile.
         */
        Bitmap onGetTileBitmap(Tile tile, Bitmap atlas);
    }
}
