/*
 * Turns a JSON scene file into engine objects. The root's metadata.type picks one of two results:
 * a single Geometry built from the root itself, or an Object3D tree built from the root's "object"
 * entry. Tree building goes through ObjectParser, which keeps the root so each node can look up
 * geometries, materials and base64 images by id, and caches what it has parsed so a shared id
 * yields one instance. Geometry parsing fans out into bones and keyframed animations, and material
 * parsing fans out into textures. Malformed JSON or a missing required key is printed and yields
 * null, but other runtime exceptions raised while parsing reach the caller.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONLoader {

    /**
     * Reads the named file through FileUtils with the Android context and dispatches on
     * metadata.type. A type other than "Geometry" or "Object" falls through to null, as does any
     * JSONException, so callers must check for null and cast the result to Geometry or Object3D.
     */
    public static Object load(Context context, String filename) {
        try {
            String jsonContent = FileUtils.readString(context, filename);
            JSONObject rootJson = new JSONObject(jsonContent);

            JSONObject metadataJson = rootJson.getJSONObject("metadata");
            String metadataType = metadataJson.getString("type");

            if (metadataType.equals("Geometry"))
                return parseGeometry(rootJson);
            else if (metadataType.equals("Object")) {
                ObjectParser objectParser = new ObjectParser(rootJson);
                return objectParser.parse(rootJson.getJSONObject("object"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same dispatch as the Context overload, but the text comes from a file on the file system, so
     * a new metadata type has to be added to both overloads.
     */
    public static Object load(File file) {
        try {
            String jsonContent = FileUtils.readString(file);
            JSONObject rootJson = new JSONObject(jsonContent);

            JSONObject metadataJson = rootJson.getJSONObject("metadata");
            String metadataType = metadataJson.getString("type");

            if (metadataType.equals("Geometry"))
                return parseGeometry(rootJson);
            else if (metadataType.equals("Object")) {
                ObjectParser objectParser = new ObjectParser(rootJson);
                return objectParser.parse(rootJson.getJSONObject("object"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends the values for the three corners a, b and c of one face, reading itemSize
     * consecutive numbers per corner starting at corner index times itemSize; with itemSize 3 and
     * a = 4 it reads positions 12, 13 and 14. A null or empty collection adds nothing, and so does
     * an itemSize outside 1 to 3.
     */
    private static void getFaceValues(JSONArray collection, FloatList array, int a, int b, int c, int itemSize) throws JSONException {
        if (collection == null || collection.length() == 0)
            return;

        switch (itemSize) {
            case 1:
                array.add((float) collection.getDouble(a), (float) collection.getDouble(b), (float) collection.getDouble(c));
                break;
            case 2:
                int a2 = a * itemSize;
                array.add((float) collection.getDouble(a2), (float) collection.getDouble(a2 + 1));
                int b2 = b * itemSize;
                array.add((float) collection.getDouble(b2), (float) collection.getDouble(b2 + 1));
                int c2 = c * itemSize;
                array.add((float) collection.getDouble(c2), (float) collection.getDouble(c2 + 1));
                break;
            case 3:
                int a3 = a * itemSize;
                array.add((float) collection.getDouble(a3), (float) collection.getDouble(a3 + 1), (float) collection.getDouble(a3 + 2));
                int b3 = b * itemSize;
                array.add((float) collection.getDouble(b3), (float) collection.getDouble(b3 + 1), (float) collection.getDouble(b3 + 2));
                int c3 = c * itemSize;
                array.add((float) collection.getDouble(c3), (float) collection.getDouble(c3 + 1), (float) collection.getDouble(c3 + 2));
                break;
        }
    }

    /**
     * Builds the geometry kind named by the optional type key, using a plain Geometry when the key
     * is absent or unrecognised, then fills the attribute lists shared by all kinds. Every
     * attribute and extra section is optional except the heightfield's own keys.
     */
    private static Geometry parseGeometry(JSONObject json) throws JSONException {
        JSONArray vertices = json.optJSONArray("vertices");
        JSONArray normals = json.optJSONArray("normals");
        JSONArray uvs = json.optJSONArray("uvs");
        JSONArray boneIndices = json.optJSONArray("boneIndices");

        // UVs may come as a list of UV layers; when the first element is itself an array, only
        // that first layer is loaded and any further layers are ignored.
        if (uvs != null && uvs.length() > 0 && uvs.get(0) instanceof JSONArray) uvs = uvs.getJSONArray(0);

        String type = json.optString("type", "Geometry");
        Geometry geometry;

        if (type.equals("IndexedGeometry")) {
            geometry = new IndexedGeometry();
            JSONArray indices = json.optJSONArray("indices");
            if (indices != null) ((IndexedGeometry)geometry).indices.fromJSONArray(indices);
        }
        else if (type.equals("HeightfieldGeometry")) {
            // data, width, depth and elementSize are read with throwing getters, so a heightfield
            // entry lacking any of them aborts the whole load with null.
            geometry = new HeightfieldGeometry(json.getJSONArray("data"), json.getInt("width"), json.getInt("depth"), (float) json.getDouble("elementSize"));
        }
        else {
            geometry = new Geometry();
        }

        if (vertices != null) geometry.vertices.fromJSONArray(vertices);
        if (normals != null) geometry.normals.fromJSONArray(normals);
        if (uvs != null) geometry.uvs.fromJSONArray(uvs);

        if (boneIndices != null) {
            // Bone indices default to one per vertex; with singleBoneIndex false the item size is
            // set to 2, and this has to happen before fromJSONArray reads the values.
            boolean singleBoneIndex = json.optBoolean("singleBoneIndex", true);
            if (!singleBoneIndex) geometry.boneIndices.setItemSize(2);
            geometry.boneIndices.fromJSONArray(boneIndices);
        }

        if (json.has("groups"))
            geometry.groups.fromJSONArray(json.getJSONArray("groups"));

        if (json.has("bones"))
            geometry.setBones(parseBones(json));

        if (json.has("animations"))
            geometry.setAnimations(parseAnimations(json));

        // userData is stored as the tag exactly as parsed, so it may be any JSON value, such as an
        // object, array, string or number.
        if (json.has("userData"))
            geometry.setTag(json.get("userData"));

        return geometry;
    }

    /**
     * Creates one Bone per entry of the bones array, in order. The keys parent, name, pos, scl and
     * rot are all required, and parent is narrowed to a short, so values outside the short range
     * wrap.
     */
    private static Bone[] parseBones(JSONObject json) throws JSONException {
        JSONArray bones = json.getJSONArray("bones");
        Bone[] boneArray = new Bone[bones.length()];

        for (int i = 0; i < bones.length(); i++) {
            JSONObject bone = bones.getJSONObject(i);
            Bone newBone = new Bone();

            newBone.setParentIndex((short) bone.getInt("parent"));
            newBone.setName(bone.getString("name"));
            newBone.position.fromJSONArray(bone.getJSONArray("pos"));
            newBone.scale.fromJSONArray(bone.getJSONArray("scl"));
            newBone.quaternion.fromJSONArray(bone.getJSONArray("rot"));

            boneArray[i] = newBone;
        }
        return boneArray;
    }

    /**
     * Every animation is set to loop and takes its duration from the length key; its per-object
     * tracks come from the hierarchy array.
     */
    private static Animation[] parseAnimations(JSONObject json) throws JSONException {
        JSONArray animations = json.getJSONArray("animations");
        Animation[] animationArray = new Animation[animations.length()];

        for (int i = 0; i < animations.length(); i++) {
            JSONObject animation = animations.getJSONObject(i);
            Animation newAnimation = new Animation();

            newAnimation.setLoop(true);
            newAnimation.setName(animation.getString("name"));
            newAnimation.setDuration((float) animation.getDouble("length"));
            newAnimation.setAnimationObjects(parseAnimationHierarchy(animation));

            animationArray[i] = newAnimation;
        }
        return animationArray;
    }

    /**
     * Each track's index is its position in the hierarchy array, so the order of entries in the
     * file decides which index a track gets.
     */
    private static AnimationObject[] parseAnimationHierarchy(JSONObject json) throws JSONException {
        JSONArray hierarchy = json.getJSONArray("hierarchy");
        AnimationObject[] hierarchyArray = new AnimationObject[hierarchy.length()];

        for (int i = 0; i < hierarchy.length(); i++) {
            JSONObject hierarchyObject = hierarchy.getJSONObject(i);
            AnimationObject animationObject = new AnimationObject();

            animationObject.setIndex(i);
            animationObject.setKeyframes(parseAnimationHierarchyKeys(hierarchyObject));

            hierarchyArray[i] = animationObject;
        }
        return hierarchyArray;
    }

    /**
     * time is required on every key; pos and rot are optional and stay at the keyframe's defaults
     * when absent, and no scale is read.
     */
    private static AnimationKeyframe[] parseAnimationHierarchyKeys(JSONObject json) throws JSONException {
        JSONArray hierarchyKeys = json.getJSONArray("keys");
        AnimationKeyframe[] keyframeArray = new AnimationKeyframe[hierarchyKeys.length()];

        for (int i = 0; i < hierarchyKeys.length(); i++) {
            JSONObject hierarchyKey = hierarchyKeys.getJSONObject(i);
            AnimationKeyframe keyframe = new AnimationKeyframe();

            keyframe.setTime((float) hierarchyKey.getDouble("time"));

            if (hierarchyKey.has("pos")) keyframe.position.fromJSONArray(hierarchyKey.getJSONArray("pos"));
            if (hierarchyKey.has("rot")) keyframe.quaternion.fromJSONArray(hierarchyKey.getJSONArray("rot"));

            keyframeArray[i] = keyframe;
        }
        return keyframeArray;
    }

    /**
     * The type key picks the concrete material and its type-specific settings. Then color and
     * opacity, required for every type, and the optional shared flags are applied, and texture
     * settings follow only for MeshMaterial instances. An unknown type throws
     * UnsupportedOperationException, which load does not catch.
     */
    private static Material parseMaterial(JSONObject json, JSONArray images) throws JSONException {
        String type = json.getString("type");
        Material material;

        switch (type) {
            case "LineMaterial":
                LineMaterial lineMaterial = new LineMaterial();
                lineMaterial.setLineWidth((float) json.getDouble("lineWidth"));
                lineMaterial.setDashSize((float) json.getDouble("dashSize"));
                lineMaterial.setGapSize((float) json.getDouble("gapSize"));
                lineMaterial.setDashedLine(json.getBoolean("dashedLine"));
                material = lineMaterial;
                break;
            case "MeshPhongMaterial":
                MeshPhongMaterial phongMaterial = new MeshPhongMaterial();
                phongMaterial.setShininess((float) json.getDouble("shininess"));
                phongMaterial.setSpecularColor(json.getInt("specularColor"));
                // The normal texture resolves its image against the same root images array as the
                // other textures.
                if (json.has("normalTexture")) phongMaterial.setNormalTexture(parseTexture(json.getJSONObject("normalTexture"), images));
                material = phongMaterial;
                break;
            case "MeshGouraudMaterial":
                MeshGouraudMaterial gouraudMaterial = new MeshGouraudMaterial();
                gouraudMaterial.setShininess((float) json.getDouble("shininess"));
                gouraudMaterial.setSpecularColor(json.getInt("specularColor"));
                material = gouraudMaterial;
                break;
            case "MeshLambertMaterial":
                material = new MeshLambertMaterial();
                break;
            case "MeshMaterial":
                material = new MeshMaterial();
                break;
            default:
                throw new UnsupportedOperationException("The material " + type + " is not yet supported");
        }

        material.setColor(json.getInt("color"));
        material.setOpacity((float) json.getDouble("opacity"));

        if (json.has("colors")) material.setColors(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("colors")));
        if (json.has("flatShading")) material.setFlatShading(json.getBoolean("flatShading"));
        // faceCulling and textureCombine are matched by enum constant name, so a value naming no
        // constant throws IllegalArgumentException.
        if (json.has("faceCulling")) material.setFaceCulling(Material.FaceCulling.valueOf(json.getString("faceCulling")));
        if (json.has("fog")) material.setFog(json.getBoolean("fog"));
        // Once polygonOffset is present, polygonOffsetFactor and polygonOffsetUnits become
        // required as well.
        if (json.has("polygonOffset")) {
            material.setPolygonOffset(json.getBoolean("polygonOffset"));
            material.setPolygonOffsetFactor((float) json.getDouble("polygonOffsetFactor"));
            material.setPolygonOffsetUnits((float) json.getDouble("polygonOffsetUnits"));
        }

        // Texture, reflectivity and tiling keys are read only for MeshMaterial instances and are
        // ignored for any other material.
        if (material instanceof MeshMaterial) {
            MeshMaterial meshMaterial = (MeshMaterial) material;
            if (json.has("texture")) meshMaterial.setTexture(parseTexture(json.getJSONObject("texture"), images));
            // reflectivity is required whenever an environment texture is given.
            if (json.has("environmentTexture")) {
                meshMaterial.setReflectivity((float) json.getDouble("reflectivity"));
                meshMaterial.setEnvironmentTexture(parseTexture(json.getJSONObject("environmentTexture"), images));
            }

            if (json.has("textureCombine")) meshMaterial.setTextureCombine(Material.TextureCombine.valueOf(json.getString("textureCombine")));
            if (json.has("tileRepeat")) meshMaterial.setTileRepeat(json.getBoolean("tileRepeat"));
            if (json.has("tileOffsetScale")) meshMaterial.setTileOffsetScale(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("tileOffsetScale")));
        }

        return material;
    }

    /**
     * source is an index into the root images array, whose entries are base64 image data decoded
     * here; offset, scale and flipY are required. format is matched by constant name, while wrap
     * modes and filters are looked up from integer codes through their valueOf(int).
     */
    private static Texture parseTexture(JSONObject json, JSONArray images) throws JSONException {
        int source = json.getInt("source");
        Texture texture = new Texture(ImageUtils.base64Decode(images.getString(source)));
        texture.offset.fromJSONArray(json.getJSONArray("offset"));
        texture.scale.fromJSONArray(json.getJSONArray("scale"));
        texture.setFlipY(json.getBoolean("flipY"));

        if (json.has("format")) texture.setFormat(Format.valueOf(json.getString("format")));
        if (json.has("wrapS")) texture.setWrapModeS(WrapMode.valueOf(json.getInt("wrapS")));
        if (json.has("wrapT")) texture.setWrapModeT(WrapMode.valueOf(json.getInt("wrapT")));
        if (json.has("minFilter")) texture.setMinFilter(Filter.valueOf(json.getInt("minFilter")));
        if (json.has("magFilter")) texture.setMagFilter(Filter.valueOf(json.getInt("magFilter")));

        return texture;
    }

    /**
     * Masks value with 1 shifted left by bit; for value 5 (binary 101), bit 2 gives true and bit 1
     * gives false.
     */
    private static boolean isBitSet(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    /**
     * Holds the whole document root while walking the object tree, since geometry and material ids
     * in a node are resolved against the root's geometries, materials and images sections.
     */
    private static class ObjectParser {

        private final JSONObject data;
        /**
         * Keyed by the numeric id, so every node referring to the same geometry or material gets
         * the one instance parsed first; the caches live as long as this parser, which serves a
         * single load.
         */
        private final SparseArray<Geometry> geometryCache = new SparseArray<>();
        private final SparseArray<Material> materialCache = new SparseArray<>();

        private ObjectParser(JSONObject data) {
            this.data = data;
        }

        /**
         * Resolves the node's geometry and material through the caches, creates the node by type,
         * applies name and transform, then parses the children recursively, depth first, all
         * sharing the same caches.
         */
        private Object3D parse(JSONObject json) throws JSONException {
            String type = json.getString("type");
            Geometry geometry = null;

            if (json.has("geometry")) {
                // Ids are stored as strings but must hold an integer; a non-numeric id throws
                // NumberFormatException, which escapes load. The lookup key is rebuilt from the
                // integer, so an id of "07" is looked up under "7".
                int uuid = Integer.parseInt(json.getString("geometry"));
                if (!geometryCache.containsKey(uuid)) {
                    geometry = parseGeometry(data.getJSONObject("geometries").getJSONObject(String.valueOf(uuid)));
                    geometryCache.put(uuid, geometry);
                }
                else {
                    geometry = geometryCache.get(uuid);
                }
            }

            Material material = null;
            if (json.has("material")) {
                int uuid = Integer.parseInt(json.getString("material"));
                if (!materialCache.containsKey(uuid)) {
                    // images is fetched before parseMaterial runs, so the root must have an images
                    // array even when no material uses a texture.
                    material = parseMaterial(data.getJSONObject("materials").getJSONObject(String.valueOf(uuid)), data.getJSONArray("images"));
                    materialCache.put(uuid, material);
                }
                else {
                    material = materialCache.get(uuid);
                }
            }

            Object3D object;
            switch (type) {
                case "Line":
                    // A Line node's material must be a LineMaterial, or the cast throws
                    // ClassCastException.
                    object = new Line(geometry, (LineMaterial)material);
                    break;
                case "Mesh":
                    object = new Mesh(geometry, material);
                    break;
                default:
                    // Any other type becomes a bare Object3D; a geometry or material it names is
                    // still parsed and cached but not attached to it.
                    object = new Object3D();
                    break;
            }

            if (json.has("name")) object.setName(json.getString("name"));

            // pos, scl and rot are required on every node, including bare Object3D nodes.
            object.position.fromJSONArray(json.getJSONArray("pos"));
            object.scale.fromJSONArray(json.getJSONArray("scl"));
            object.quaternion.fromJSONArray(json.getJSONArray("rot"));

            if (json.has("children")) {
                JSONArray childrenJson = json.getJSONArray("children");
                for (int i = 0; i < childrenJson.length(); i++) {
                    Object3D child = parse(childrenJson.getJSONObject(i));
                    object.addChild(child);
                }
            }

            return object;
        }
    }

}
