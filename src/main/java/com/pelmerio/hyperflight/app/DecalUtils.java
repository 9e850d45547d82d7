/*
 * Creates, serializes and restores sticker decals on vehicle pieces. Sticker names come from a
 * JSON array in a raw resource. createMesh builds the decal mesh and tags it with its texture
 * name. toJSONArray and fromJSONArray round-trip those meshes as objects holding the texture name,
 * position and gzip-packed geometry. Restoring goes back through createMesh, so saved and fresh
 * decals get the same material setup.
 */
package com.pelmerio.hyperflight.app;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecalUtils {
    public static final String IMAGE_DIR = "textures/sticker/";

    /**
     * Returns the names of all sticker textures available.
     *
     * @param context the activity context.
     * @return the names or null if it couldn't load the list.
     */
    public static String[] getStickers(Context context) {
        // The resource is read and parsed again on every call; nothing is cached between calls.
        try {
            String response = FileUtils.readString(context, R.raw.sticker_textures);
            JSONArray array = new JSONArray(response);
            return JSONUtils.jsonArrayToStringArray(array);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the name of the sticker texture at the given index.
     *
     * @param context the activity context.
     * @param index   the index of wanted texture.
     * @return the name of the texture or null if it couldn't load the list.
     */
    public static String getStickerAt(Context context, int index) {
        try {
            String response = FileUtils.readString(context, R.raw.sticker_textures);
            // An index outside the array makes getString throw JSONException, so it yields null
            // just like an unreadable list.
            return new JSONArray(response).getString(index);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String packGeometry(Geometry geometry) {
        // Only vertices and UVs are stored, separated by one newline; normals are left out and
        // rebuilt on unpack.
        return StringUtils.gzCompress(geometry.vertices + "\n" + geometry.uvs);
    }

    private static void unpackGeometry(Geometry geometry, String data) {
        // The limit of -1 keeps trailing empty fields, so an empty UV string still gives a second
        // element and content[1] exists.
        String[] content = StringUtils.gzDecompress(data).split("\n", -1);
        geometry.vertices.fromString(content[0]);
        geometry.uvs.fromString(content[1]);
        // Normals were never stored, so they must be recomputed after the vertex data is replaced.
        geometry.computeVertexNormals();
    }

    public static JSONArray toJSONArray(ArrayList<Object3D> decalMeshes) {
        try {
            JSONArray array = new JSONArray();
            for (Object3D mesh : decalMeshes) {
                String name = mesh.getName();
                // createMesh names every decal "Decal-<id>", and this prefix picks out decals from
                // the other children in the list.
                if (name.startsWith("Decal")) {
                    JSONObject decal = new JSONObject();
                    decal.put("id", mesh.getTag().toString());
                    decal.put("pos", mesh.position.toJSONArray());
                    decal.put("geo", packGeometry(mesh.getGeometry()));
                    array.put(decal);
                }
            }
            // An empty result is reported as null, so callers can leave the field out entirely
            // when a piece has no decals.
            return array.length() > 0 ? array : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void fromJSONArray(PieceView pieceView, JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // The saved "id" is the texture name that toJSONArray took from the mesh tag, so
                // it is fed back in as the texture to look up.
                Mesh mesh = createMesh(pieceView.piece.helper, null, object.getString("id"));
                unpackGeometry(mesh.getGeometry(), object.getString("geo"));
                mesh.position.fromJSONArray(object.getJSONArray("pos"));
                pieceView.viewMesh.addChild(mesh);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Mesh createMesh(PieceHelper helper, Object3D parent, String textureName) {
        MeshLambertMaterial material = new MeshLambertMaterial();
        material.setTexture(helper.textureCache.get(textureName));
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        // The decal is drawn blended over the piece without writing depth, and the negative
        // polygon offset pulls its depth toward the camera so it wins the depth test against the
        // coplanar surface it sits on.
        material.setDepthWrite(false);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1.0f);
        material.setPolygonOffsetFactor(-8.0f);
        Mesh mesh = new Mesh(new DecalGeometry(), material);
        mesh.layers.unset(24);
        mesh.setName("Decal-" + mesh.id);
        // The texture name kept in the tag is what toJSONArray writes out as "id".
        mesh.setTag(textureName);
        if (parent != null) {
            parent.addChild(mesh);
        }
        return mesh;
    }
}
