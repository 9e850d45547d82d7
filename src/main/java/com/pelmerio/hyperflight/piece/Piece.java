/*
 * Describes one buildable vehicle piece: its id, size, colours, collider type and, for pieces
 * whose filename ends in ".obj", a model geometry read from an asset once and cached. loadModel
 * turns objects named "Model…" into that geometry and objects named "Marker…" into markers.
 * Markers that carry groups become a bone skeleton that drives vertices by group number.
 * createMaterial and createMesh build render objects from the cached geometry. setDimension drops
 * the cache, so the next geometry request parses the file again.
 */
package com.pelmerio.hyperflight.piece;

import android.graphics.Bitmap;
import android.util.Pair;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class Piece {
    public final PieceHelper helper;
    protected ArrayList<Marker> markers;
    protected Object[] colors;
    protected String filename;
    protected short id;
    protected ColliderType colliderType;
    protected Geometry cachedGeometry;
    protected boolean usePaletteTexture = false;
    protected boolean useMeshReflectionMaterial = false;
    /**
     * The default 64 matches a size of 2.0 in setDimension's JSON units (2.0 × 32).
     */
    protected short width = 64;
    protected short height = 64;
    protected short depth = 64;
    /**
     * Short.MAX_VALUE stands for "no limit"; PieceAdapter shows an owned count only when the limit
     * is below it.
     */
    protected short maxNumberPerVehicle = Short.MAX_VALUE;
    protected short numberOwned = Short.MAX_VALUE;

    public Piece(PieceHelper helper) {
        this.colliderType = ColliderType.BOX;
        this.helper = helper;
    }

    protected void loadModel() {
        // Parses at most once per cache; after setDimension sets cachedGeometry to null, the file
        // is read again.
        if (isModelPiece() && cachedGeometry == null) {
            final Geometry geometry = new Geometry();
            // Markers are collected in a local list so the field is only replaced when the file
            // actually contains markers.
            final ArrayList<Marker> markers = new ArrayList<>(0);
            OBJLoader.load(helper.context, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
                @Override
                public Object3D onFinalizeObject(OBJParserState state, RawObject rawObject) {
                    // An object's role comes from its name prefix; objects matching neither prefix
                    // are ignored, and the callback only fills the captured geometry and markers.
                    if (rawObject.name.startsWith("Model")) {
                        rawObject.createGeometry(geometry);
                        // If several Model objects appear, the last one decides whether the
                        // reflection material is used.
                        useMeshReflectionMaterial = rawObject.name.endsWith("Reflect");
                    } else if (rawObject.name.startsWith("Marker")) markers.add(new Marker(rawObject.name, rawObject.vertices));
                    return null;
                }
            });
            if (!markers.isEmpty()) {
                // Atribui o 'marker' a 'markers' apenas se realmente houver marcadores nele.
                this.markers = markers;
                // Ordena os marcadores para verificar a hierarquia posteriormente.
                Collections.sort(markers);
                // Bones are numbered from 0 in sorted marker order, counting only markers that
                // have groups.
                byte boneIndex = 0; // Índice dos ossos.
                // Define o índice para os marcadores que possuem grupo.
                for (Marker marker : markers) {
                    if (marker.groups != null) {
                        marker.boneIndex = boneIndex;
                        boneIndex++;
                    }
                }
                // With no grouped markers the geometry gets no skeleton and createMesh builds a
                // plain Mesh.
                if (boneIndex > 0) {
                    Bone[] bones = new Bone[boneIndex];
                    // Resets the bone index of every vertex to -1 first, so only vertices whose
                    // group matches a marker get a real bone.
                    geometry.setBoneIndices(-1);
                    for (Marker marker : markers) {
                        if (marker.groups != null) {
                            // Indica o osso correspondente ao vértice através do índice.
                            for (int j = 0, l = geometry.groups.length(); j < l; j++) {
                                // Vertex j is bound to this marker's bone if its group number,
                                // cast to byte, is in marker.groups; when two markers list the
                                // same group, the later one in sort order wins.
                                if (ArrayUtils.contains(marker.groups, (byte) (int) geometry.groups.get(j))) geometry.boneIndices.put(j, marker.boneIndex);
                            }
                            Bone bone = new Bone();
                            if(marker.vertices == null) marker.getCenter(bone.position);
                            bones[marker.boneIndex] = bone;
                        }
                    }
                    // Verifica o osso pai.
                    for (Marker marker : markers) {
                        if (marker.parentIndex != -1) {
                            for (Marker parentMarker : markers) {
                                // The parent is the other marker whose groups contain this
                                // marker's parentIndex. For example, parentIndex 2 and another
                                // marker with groups {2,3} makes that marker's bone the parent; if
                                // several match, the last wins.
                                if (marker != parentMarker && ArrayUtils.contains(parentMarker.groups, marker.parentIndex)) {
                                    bones[marker.boneIndex].setParentIndex((short) parentMarker.boneIndex);
                                }
                            }
                        }
                    }
                    // Atualiza as posições dos ossos para o espaço local.
                    Transform.bonesToLocalSpace(bones);
                    geometry.setBones(bones);
                    // Flags the per-vertex bone indices as changed after the put calls above.
                    geometry.boneIndices.setNeedsUpdate(true);
                    // Guarda a posição e o quaternião iniciais dos ossos que têm pai.
                    for (int i = 0; i < boneIndex; i++) {
                        Bone bone = bones[i];
                        // Only child bones get a tag: an Object[] of the clone() of their local
                        // position and of their quaternion, taken after the conversion to local
                        // space.
                        if (bone.getParentIndex() != -1) {
                            bone.setTag(new Object[] {
                                bone.position.clone(),
                                bone.quaternion.clone()
                            });
                        }
                    }
                }
            }
            // The geometry is cached even when no Model object was found.
            this.cachedGeometry = geometry;
        }
    }

    protected boolean isModelPiece() {
        // The check is case-sensitive; a null filename means the piece has no model.
        return filename != null && filename.endsWith(".obj");
    }

    public Geometry getGeometry() {
        // Non-model pieces return null here.
        if (isModelPiece()) {
            loadModel();
            return cachedGeometry;
        } else return null;
    }

    /**
     * Expects at least one colour; a single colour c becomes {c, c}.
     */
    public Material createReflectionMaterial(PieceHelper pieceHelper, int ...colors) {
        // Called without colours, so the base colour is white; the real colours are applied with
        // setColors below.
        MeshMaterial material = (MeshMaterial) internalCreateMaterial();
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setEnvironmentTexture(pieceHelper.getCubeReflectionTexture());
        material.setReflectivity(0.05f);
        if (colors.length > 1) material.setColors(colors);
        else material.setColors(new int[] {colors[0], colors[0]});
        return material;
    }

    private Material internalCreateMaterial(int ...colors) {
        // White is used when no colour is passed.
        int color = colors != null && colors.length > 0 ? colors[0] : 0xffffff;
        MeshGouraudMaterial material = new MeshGouraudMaterial(color);
        material.setSpecularColor(0x606060);
        material.setShininess(30);
        return material;
    }

    public Material createMaterial(int ...defaultColors) {
        // Loads first because useMeshReflectionMaterial is only set while the model is parsed.
        loadModel();
        Material material;
        if (colors != null) {
            // The piece's own colour entries are resolved against the caller's defaults.
            int[] colors = PieceHelper.parseColors(this.colors, defaultColors);
            if (useMeshReflectionMaterial) material = createReflectionMaterial(helper, colors);
            else {
                material = internalCreateMaterial();
                // The palette path passes the colours as a texture built by
                // DataTexture.fromColors(4, colors) instead of material colours.
                if (usePaletteTexture) ((MeshMaterial) material).setTexture(DataTexture.fromColors(4, colors));
                else material.setColors(colors);
            }
        } else {
            // Without piece colours the reflection material uses only the first default colour, so
            // defaultColors needs at least one entry.
            if (useMeshReflectionMaterial) material = createReflectionMaterial(helper, defaultColors[0]);
            else material = internalCreateMaterial(defaultColors);
        }
        return material;
    }

    public Mesh createMesh(Material material) {
        Geometry geometry = getGeometry();
        Mesh mesh;
        // A skinned mesh is chosen when loadModel filled per-vertex bone indices.
        if (!geometry.boneIndices.isEmpty()) mesh = new SkinnedMesh(geometry, material);
        else mesh = new Mesh(geometry, material);
        mesh.setCastShadow(true);
        return mesh;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public short getDepth() {
        return depth;
    }

    public void setDepth(short depth) {
        this.depth = depth;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setColors(Object[] value) {
        this.colors = value;
    }

    public void onDestroy(PieceView pieceView) {
        // Model pieces share one cached geometry across all their meshes, so only non-model pieces
        // release their view's material and geometry.
        if (!isModelPiece()) {
            // Libera o material e a geometria na thread do OpenGL.
            VehicleCreatorActivity activity = helper.getActivity();
            Material material = pieceView.viewMesh.getMaterial();
            Geometry geometry = pieceView.viewMesh.getGeometry();
            // Queued onto the GL view's thread, because GL resources are released there.
            activity.getGLView().queueEvent(() -> {
                material.onDestroy();
                geometry.onDestroy();
            });
        }
    }

    /**
     * Empty in this class.
     */
    public void reset() {
    }

    public void setDimension(JSONArray size) throws JSONException {
        // JSON order is [width, depth, height]: index 2 goes to height and index 1 to depth. For
        // example, [2, 1, 0.5] gives width 64, height 16 and depth 32; the cast truncates, so 1.99
        // gives 63.
        setDimension(
            (short) (size.getDouble(0) * 32.0),
            (short) (size.getDouble(2) * 32.0),
            (short) (size.getDouble(1) * 32.0));
    }

    public void setDimension(short width, short height, short depth) {
        cachedGeometry = null;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public Bitmap getImage() {
        // For example, id 12 loads "piece_image/12.png".
        return ImageUtils.getBitmapFromAsset(helper.context, "piece_image/" + id + ".png");
    }

    public void setColliderType(ColliderType colliderType) {
        this.colliderType = colliderType;
    }

    public ColliderType getColliderType() {
        return colliderType;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public Marker getMarkerByName(String name) {
        // Returns the first marker with that exact name, or null if there is none or no markers
        // were loaded.
        if (markers == null) return null;
        else for (Marker marker : markers) {
            if (marker.name.equals(name)) return marker;
        }
        return null;
    }

    public short getNumberOwned() {
        return numberOwned;
    }

    public void setNumberOwned(short value) {
        this.numberOwned = value;
    }

    public short getMaxNumberPerVehicle() {
        return maxNumberPerVehicle;
    }

    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView sourceView, ArrayList<Class> targetClasses) {
        // Returns null in this class, meaning no snapping points.
        return null;
    }

    public enum ColliderType {
        BOX,
        POLYHEDRON,
        CYLINDER,
        WHEEL,
        MODEL
    }
}
