/*
 * Serializes either a single geometry or a whole object tree into one JSON document and writes it
 * to a file. For an object tree, parseObject walks the nodes depth-first and records each
 * referenced geometry and material once by id in two SparseArrays. After the walk, those entries
 * are serialized into "geometries" and "materials" maps keyed by the id as a string. Textures met
 * while processing materials are deduplicated into one shared bitmap list, and a texture's list
 * index becomes its "source". That is why the top-level "images" array of base64 PNGs is built
 * only after every material is done.
 */
package com.pelmerio.bricks3dengine.exporters;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONExporter {

    /**
     * Written into every metadata block as "version".
     */
    private static final int VERSION = 2;

    /**
     * Each bone becomes one object in input order, so a bone's position in the resulting array is
     * its index; "parent" stores the index exactly as the Bone reports it.
     */
    private static JSONArray processBones(Bone[] bones) throws JSONException {
        JSONArray result = new JSONArray();
        for (Bone bone : bones) {
            JSONObject json = new JSONObject();
            json.put("name", bone.getName());
            json.put("parent", bone.getParentIndex());
            json.put("pos", bone.position.toJSONArray());
            json.put("scl", bone.scale.toJSONArray());
            json.put("rot", bone.quaternion.toJSONArray());
            result.put(json);
        }
        return result;
    }

    /**
     * A keyframe carries only time, position and rotation; unlike bones, no scale is written for
     * it.
     */
    private static JSONArray processAnimationKeyframes(AnimationKeyframe[] animationKeyframes) throws JSONException {
        JSONArray result = new JSONArray();
        for (AnimationKeyframe animationKeyframe : animationKeyframes) {
            JSONObject json = new JSONObject();
            json.put("time", Float.valueOf(animationKeyframe.getTime()));
            json.put("pos", animationKeyframe.position.toJSONArray());
            json.put("rot", animationKeyframe.quaternion.toJSONArray());
            result.put(json);
        }
        return result;
    }

    /**
     * One entry per animation object, in input order, each wrapping its keyframes under "keys".
     */
    private static JSONArray processAnimationObjects(AnimationObject[] animationObjects) throws JSONException {
        JSONArray result = new JSONArray();
        for (AnimationObject animationObject : animationObjects) {
            JSONObject json = new JSONObject();
            json.put("keys", processAnimationKeyframes(animationObject.getKeyframes()));
            result.put(json);
        }
        return result;
    }

    /**
     * The animation's duration is written under the key "length".
     */
    private static JSONArray processAnimations(Animation[] animations) throws JSONException {
        JSONArray result = new JSONArray();
        for (Animation animation : animations) {
            JSONObject json = new JSONObject();
            json.put("name", animation.getName());
            json.put("length", Float.valueOf(animation.getDuration()));
            json.put("hierarchy", processAnimationObjects(animation.getAnimationObjects()));
            result.put(json);
        }
        return result;
    }

    /**
     * Builds the header that sits beside the payload. For a Geometry it holds the lengths of each
     * buffer, for an Object3D only type "Object", and for any other object only the version.
     */
    private static JSONObject getMetadata(Object object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", VERSION);

        if (object instanceof Geometry geometry) {
            json.put("type", "Geometry");
            json.put("vertices", geometry.vertices.length());
            json.put("normals", geometry.normals.length());
            json.put("uvs", geometry.uvs.length());
            json.put("groups", geometry.groups.length());

            // An index count appears only for IndexedGeometry; plain geometries have no indices
            // buffer.
            if (geometry instanceof IndexedGeometry indexedGeometry) {
                json.put("indices", indexedGeometry.indices.length());
            }

            // Bone and animation counts are written only for skinned geometry, detected by a
            // non-empty boneIndices buffer; null animations are counted as 0.
            if (!geometry.boneIndices.isEmpty()) {
                json.put("bones", geometry.getBones().length);
                json.put("animations", geometry.getAnimations() != null
                        ? geometry.getAnimations().length : 0);
                json.put("boneIndices", geometry.boneIndices.length());
            }
        } else if (object instanceof Object3D) {
            json.put("type", "Object");
        }
        return json;
    }

    private static JSONObject processGeometry(Geometry geometry) throws JSONException {
        JSONObject json = new JSONObject();
        processGeometry(geometry, json);
        return json;
    }

    /**
     * Writes into the given object instead of a new one, so export(Geometry) can put metadata and
     * payload side by side. When "metadata" is already present, "type" is skipped because the
     * metadata carries its own. The heightfield test runs first so a HeightfieldGeometry gets its
     * own name even if it also is an IndexedGeometry.
     */
    private static void processGeometry(Geometry geometry, JSONObject json) throws JSONException {
        if (!json.has("metadata")) {
            String type;
            if (geometry instanceof HeightfieldGeometry) {
                type = "HeightfieldGeometry";
            } else if (geometry instanceof IndexedGeometry) {
                type = "IndexedGeometry";
            } else {
                type = "Geometry";
            }
            json.put("type", type);
        }

        // A heightfield is written only as grid width, depth, element size and height data; none
        // of the buffer, bone, animation or userData keys below are written for it.
        if (geometry instanceof HeightfieldGeometry heightfieldGeometry) {
            json.put("width", heightfieldGeometry.getWidth());
            json.put("depth", heightfieldGeometry.getDepth());
            json.put("elementSize", Float.valueOf(heightfieldGeometry.getElementSize()));
            json.put("data", heightfieldGeometry.getHeightMapAsJSONArray());
        } else {
            // Empty buffers are omitted entirely rather than written as empty arrays.
            if (!geometry.vertices.isEmpty()) {
                json.put("vertices", geometry.vertices.toJSONArray());
            }
            if (!geometry.uvs.isEmpty()) {
                json.put("uvs", geometry.uvs.toJSONArray());
            }
            if (!geometry.normals.isEmpty()) {
                json.put("normals", geometry.normals.toJSONArray());
            }
            if (!geometry.groups.isEmpty()) {
                json.put("groups", geometry.groups.toJSONArray());
            }
            // Unlike the other buffers, indices are written for every IndexedGeometry, even when
            // empty.
            if (geometry instanceof IndexedGeometry indexedGeometry) {
                json.put("indices", indexedGeometry.indices.toJSONArray());
            }
            if (!geometry.boneIndices.isEmpty()) {
                json.put("boneIndices", geometry.boneIndices.toJSONArray());
                // "singleBoneIndex" appears only as false, when each vertex has more than one bone
                // index (item size 4, for example); a missing key means one index per vertex.
                if (geometry.boneIndices.getItemSize() > 1) {
                    json.put("singleBoneIndex", false);
                }
            }
            if (geometry.getBones() != null) {
                json.put("bones", processBones(geometry.getBones()));
            }
            if (geometry.getAnimations() != null) {
                json.put("animations", processAnimations(geometry.getAnimations()));
            }
            if (geometry.getTag() != null) {
                json.put("userData", geometry.getTag());
            }
        }
    }

    /**
     * Every property equal to its default (RGBA8, LINEAR_MIPMAP_LINEAR, LINEAR, CLAMP_TO_EDGE) is
     * left out, so a reader must supply those defaults when the key is missing.
     */
    private static JSONObject processTexture(Texture texture, ArrayList<Bitmap> imageCache) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("offset", texture.offset.toJSONArray());
        json.put("scale", texture.scale.toJSONArray());
        json.put("flipY", texture.isFlipY());

        if (texture.getFormat() != Format.RGBA8) {
            json.put("format", texture.getFormat().name());
        }

        if (texture.getMinFilter() != Filter.LINEAR_MIPMAP_LINEAR) {
            json.put("minFilter", texture.getMinFilter().value);
        }

        if (texture.getMagFilter() != Filter.LINEAR) {
            json.put("magFilter", texture.getMagFilter().value);
        }

        if (texture.getWrapModeS() != WrapMode.CLAMP_TO_EDGE) {
            json.put("wrapS", texture.getWrapModeS().value);
        }

        if (texture.getWrapModeT() != WrapMode.CLAMP_TO_EDGE) {
            json.put("wrapT", texture.getWrapModeT().value);
        }

        // The texture's bitmap is compared pixel by pixel against the cache with Bitmap.sameAs,
        // and the first match's index is reused. With no match, the bitmap is appended: with two
        // cached images, a new distinct one gets index 2 and the cache grows to 3.
        int image = -1;
        Bitmap bitmap = texture.getImageLoader().load();

        for (int i = 0, l = imageCache.size(); i < l; i++) {
            if (imageCache.get(i).sameAs(bitmap)) {
                image = i;
                break;
            }
        }

        if (image == -1) {
            image = imageCache.size();
            imageCache.add(bitmap);
        }

        // Index into the top-level "images" array that export(Object3D) builds from the same
        // cache, in the same order.
        json.put("source", image);

        return json;
    }

    /**
     * The type is the material's runtime class name, and color and opacity are always written;
     * most other keys appear only when they differ from a default. imageCache is shared across all
     * materials of one export, so a picture used by several materials is stored once.
     */
    private static JSONObject processMaterial(Material material, ArrayList<Bitmap> imageCache) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", material.getClass().getSimpleName());
        json.put("color", material.getColor());
        json.put("opacity", Float.valueOf(material.getOpacity()));

        float[] colors = material.getColors();

        if (colors != null) {
            json.put("colors", JSONUtils.objectArrayToJSONArray(colors));
        }

        if (material.isPolygonOffset()) {
            json.put("polygonOffset", true);
            json.put("polygonOffsetFactor", Float.valueOf(material.getPolygonOffsetFactor()));
            json.put("polygonOffsetUnits", Float.valueOf(material.getPolygonOffsetUnits()));
        }

        // Mesh materials add texture data; Phong and Gouraud both add specular color and
        // shininess, but only Phong can add a normal texture.
        if (material instanceof MeshMaterial meshMaterial) {
            Texture texture = meshMaterial.getTexture();

            if (texture != null) {
                json.put("texture", processTexture(texture, imageCache));
            }

            if (meshMaterial.isTileRepeat()) {
                json.put("tileRepeat", true);
            }

            float[] tileOffsetScale = meshMaterial.getTileOffsetScale();

            if (tileOffsetScale != null) {
                json.put("tileOffsetScale", JSONUtils.objectArrayToJSONArray(tileOffsetScale));
            }

            Texture environmentTexture = meshMaterial.getEnvironmentTexture();

            // Reflectivity is written only together with an environment texture.
            if (environmentTexture != null) {
                json.put("reflectivity", meshMaterial.getReflectivity());
                json.put("environmentTexture", processTexture(environmentTexture, imageCache));
            }

            if (meshMaterial.getTextureCombine() != Material.TextureCombine.MULTIPLY) {
                json.put("textureCombine", meshMaterial.getTextureCombine().name());
            }

            if (material instanceof MeshPhongMaterial phongMaterial) {
                json.put("specularColor", phongMaterial.getSpecularColor());
                json.put("shininess", Float.valueOf(phongMaterial.getShininess()));

                Texture normalTexture = phongMaterial.getNormalTexture();

                if (normalTexture != null) {
                    json.put("normalTexture", processTexture(normalTexture, imageCache));
                }
            } else if (material instanceof MeshGouraudMaterial gouraudMaterial) {
                json.put("specularColor", gouraudMaterial.getSpecularColor());
                json.put("shininess", Float.valueOf(gouraudMaterial.getShininess()));
            }
        } else if (material instanceof LineMaterial lineMaterial) {
            json.put("lineWidth", Float.valueOf(lineMaterial.getLineWidth()));
            json.put("dashSize", Float.valueOf(lineMaterial.getDashSize()));
            json.put("gapSize", Float.valueOf(lineMaterial.getGapSize()));
            json.put("dashedLine", lineMaterial.isDashedLine());
        }

        // flatShading and fog are written only when true, and faceCulling only when it is not
        // BACK.
        if (material.isFlatShading()) {
            json.put("flatShading", material.isFlatShading());
        }

        if (material.getFaceCulling() != Material.FaceCulling.BACK) {
            json.put("faceCulling", material.getFaceCulling().name());
        }

        if (material.isFog()) {
            json.put("fog", material.isFog());
        }

        return json;
    }

    /**
     * Builds the JSON for one node and, recursively, its children, while filling the shared
     * geometry and material maps. Geometry and material are stored only as ids that point into
     * those maps.
     */
    private static JSONObject parseObject(
            Object3D object,
            SparseArray<Geometry> geometries,
            SparseArray<Material> materials) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", object.getClass().getSimpleName());

        // Empty names are omitted.
        String name = object.getName();
        if (!name.isEmpty()) {
            json.put("name", name);
        }

        json.put("pos", object.position.toJSONArray());
        json.put("scl", object.scale.toJSONArray());
        json.put("rot", object.quaternion.toJSONArray());

        Geometry geometry = object.getGeometry();

        // The first encounter of an id stores the geometry, so one geometry shared by many nodes
        // is serialized only once.
        if (geometry != null) {
            json.put("geometry", geometry.id);
            if (!geometries.containsKey(geometry.id)) {
                geometries.put(geometry.id, geometry);
            }
        }

        Material material = object.getMaterial();

        if (material != null) {
            json.put("material", material.id);
            if (!materials.containsKey(material.id)) {
                materials.put(material.id, material);
            }
        }

        List<Object3D> children = object.getChildren();

        // Iteration holds the children list's monitor, so code that also synchronizes on this list
        // cannot change it during the walk.
        synchronized (children) {
            if (!children.isEmpty()) {
                JSONArray jsonChildren = new JSONArray();
                for (Object3D child : children) {
                    jsonChildren.put(parseObject(child, geometries, materials));
                }
                json.put("children", jsonChildren);
            }
        }
        return json;
    }

    /**
     * Writes metadata and geometry fields into one top-level object; returns the file write's
     * result, or false on a JSONException.
     */
    public static boolean export(Geometry geometry, File file) {
        try {
            JSONObject json = new JSONObject();
            // Metadata must be put before processGeometry so that the "type" key is skipped there.
            json.put("metadata", getMetadata(geometry));
            processGeometry(geometry, json);
            // An existing regular file at the path is removed before writing; the delete's result
            // is not checked.
            if (file.isFile()) {
                file.delete();
            }
            return FileUtils.writeString(file, json.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Order matters: the tree walk fills the geometry and material maps, material processing fills
     * imageCache, and only then can the images array be encoded.
     */
    public static boolean export(Object3D object, File file) {
        try {
            JSONObject json = new JSONObject();

            json.put("metadata", getMetadata(object));

            SparseArray<Geometry> geometries = new SparseArray<>();
            SparseArray<Material> materials = new SparseArray<>();

            json.put("object", parseObject(object, geometries, materials));

            JSONObject jsonGeometries = new JSONObject();

            // Walks the SparseArray by position; keyAt gives the geometry id used as the map key
            // and as the value the nodes reference.
            for (int i = 0; i < geometries.size(); i++) {
                Geometry geometry = geometries.valueAt(i);
                JSONObject jsonGeometry = processGeometry(geometry);
                jsonGeometries.put(String.valueOf(geometries.keyAt(i)), jsonGeometry);
            }

            json.put("geometries", jsonGeometries);

            JSONObject jsonMaterials = new JSONObject();
            ArrayList<Bitmap> imageCache = new ArrayList<>();

            for (int i = 0; i < materials.size(); i++) {
                Material material = materials.valueAt(i);
                JSONObject jsonMaterial = processMaterial(material, imageCache);
                jsonMaterials.put(String.valueOf(materials.keyAt(i)), jsonMaterial);
            }

            // The "images" key is omitted when no material had a texture.
            if (!imageCache.isEmpty()) {
                JSONArray jsonImages = new JSONArray();
                for (Bitmap image : imageCache) {
                    // Each cached bitmap becomes a base64 PNG string at the same position,
                    // matching the textures' "source" indices.
                    String base64 = ImageUtils.base64Encode(image, Bitmap.CompressFormat.PNG, 90);
                    jsonImages.put(base64);
                }
                json.put("images", jsonImages);
            }

            json.put("materials", jsonMaterials);

            if (file.isFile()) {
                file.delete();
            }

            return FileUtils.writeString(file, json.toString());
        } catch (JSONException e) {
            return false;
        }
    }

}
