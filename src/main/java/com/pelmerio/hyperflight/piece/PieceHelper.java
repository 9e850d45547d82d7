/*
 * Loads a catalog of piece definitions from a raw JSON resource when constructed, turning each
 * entry's "class" string into a Piece subclass and applying its type-specific fields. The catalog
 * is then queried by id, index or mirror counterpart and handed to a list adapter. The helper also
 * owns shared rendering resources: a reflection cube texture built on first use and an LRU cache
 * that creates sticker textures when first asked for. Static helpers do editor placement.
 * snapToClosestObject casts a ray from a piece's "Snapping" marker onto a nearby piece, and falls
 * back to snapToClosestPoint, which pairs snapping points; mirrorX reflects a placed piece across
 * a plane of constant x.
 */
package com.pelmerio.hyperflight.piece;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceHelper {
    /**
     * Sticker textures keyed by sticker name; on a miss, LruCache calls create and stores the
     * result. Without a sizeOf override each entry counts as one, so at most MAX_CACHE_SIZE
     * textures stay cached.
     */
    public final LruCache<String, Texture> textureCache = new LruCache<String, Texture>(MAX_CACHE_SIZE) {

        @Override
        protected Texture create(String key) {
            // NEAREST sampling takes the single closest texel instead of blending neighbours when
            // the sticker is magnified.
            Texture texture = new Texture(PieceHelper.this.context, "textures/sticker/" + key + ".png");
            texture.setFilter(Filter.NEAREST);
            return texture;
        }
    };
    /**
     * Catalog in JSON order; getPieceAt, getAdapter and the lookup methods all read this list.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    /**
     * SCALE is the size of one grid cell in world units and INV_SCALE its reciprocal; BEVEL_SIZE
     * is the step that getGridSize and getBevelSize work in.
     */
    public final static float INV_SCALE = 1f / 32f;
    public final static short SCALE = 32;
    public final static short HALF_SCALE = 16;
    public final static short BEVEL_SIZE = 8;
    public final static short MERGE_ANGLE = 35;
    public final static short MAX_CACHE_SIZE = 100;

    private CubeTexture cubeReflectionTexture;
    protected byte curveSegments = 12;
    public final Context context;
    public final Scene scene;

    public PieceHelper(Context context, Scene scene) {
        this.context = context;
        this.scene = scene;
        try {
            // A JSONException in any entry ends the loop, so pieces parsed before the bad entry
            // stay in the catalog and later ones are dropped.
            JSONArray jsonArray = new JSONArray(FileUtils.readString(context, R.raw.pieces));
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                pieces.add(parsePiece(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "class" and "dimension" are required, because getString and getJSONArray throw when they are
     * missing; the other keys are optional.
     */
    private Piece parsePiece(JSONObject jsonObject) throws JSONException {
        Piece piece = getPieceInstanceByClassName(jsonObject.getString("class"));
        // An entry without "id" gets -1, so getPieceById(-1) returns the first such entry.
        piece.setId((short) jsonObject.optInt("id", -1));
        piece.setDimension(jsonObject.getJSONArray("dimension"));
        if (jsonObject.has("filename"))
            piece.setFilename(jsonObject.getString("filename"));
        if (jsonObject.has("colors"))
            piece.setColors(JSONUtils.jsonArrayToObjectArray(jsonObject.getJSONArray("colors")));
        // Enum.valueOf throws IllegalArgumentException for an unknown name, and the constructor's
        // catch does not handle that.
        if (jsonObject.has("colliderType"))
            piece.setColliderType(Piece.ColliderType.valueOf(jsonObject.getString("colliderType")));

        // Checked apart from the else-if chain below, so it applies even when one of those
        // subtypes also matches.
        if (piece instanceof ScalablePiece)
            ((ScalablePiece) piece).setMirrorX(jsonObject.optBoolean("mirrorX", false));
        // Only the first matching branch of this chain runs for a given piece.
        if (piece instanceof BaseWingPiece) {
            BaseWingPiece wingPiece = (BaseWingPiece) piece;
            if (jsonObject.has("minRatio"))
                wingPiece.setMinRatio((float) jsonObject.getDouble("minRatio"));
            if (jsonObject.has("maxRatio"))
                wingPiece.setMaxRatio((float) jsonObject.getDouble("maxRatio"));
        } else if (piece instanceof EnginePiece) {
            EnginePiece enginePiece = (EnginePiece) piece;
            if (jsonObject.has("power"))
                enginePiece.setPower(jsonObject.getInt("power"));
        } else if (piece instanceof LandingGearPiece) {
            LandingGearPiece landingGearPiece = (LandingGearPiece) piece;
            if (jsonObject.has("retractable"))
                landingGearPiece.setRetractable(jsonObject.getBoolean("retractable"));
            if (jsonObject.has("animationId"))
                landingGearPiece.setAnimationId((byte) jsonObject.getInt("animationId"));
        }
        return piece;
    }

    /**
     * Any name not listed, including a misspelt one, yields a plain Piece rather than an error.
     */
    private Piece getPieceInstanceByClassName(String className) {
        return switch (className) {
            case "Bomb" -> new BombPiece(this);
            case "Box" -> new BoxPiece(this);
            case "Round" -> new RoundPiece(this);
            case "DiagonalBox" -> new DiagonalBoxPiece(this);
            case "StripedBox" -> new StripedBoxPiece(this);
            case "Slope" -> new SlopePiece(this);
            case "SlopeWedge" -> new SlopeWedgePiece(this);
            case "Cockpit" -> new CockpitPiece(this);
            case "Engine" -> new EnginePiece(this);
            case "LandingGear" -> new LandingGearPiece(this);
            case "Missile" -> new MissilePiece(this);
            case "MachineGun" -> new MachineGunPiece(this);
            case "RocketPod" -> new RocketPodPiece(this);
            case "Wing" -> new WingPiece(this);
            case "HorizontalStabilizer" -> new HorizontalStabilizerPiece(this);
            case "VerticalStabilizer" -> new VerticalStabilizerPiece(this);
            case "Camera" -> new CameraPiece(this);
            case "BeaconLight" -> new BeaconLightPiece(this);
            case "Pipe" -> new PipePiece(this);
            case "PipeElbow" -> new PipeElbowPiece(this);
            case "PipeTee" -> new PipeTeePiece(this);
            case "Curved" -> new CurvedPiece(this);
            case "CurvedCorner" -> new CurvedCornerPiece(this);
            case "CurvedCone" -> new CurvedConePiece(this);
            case "CurvedSide" -> new CurvedSidePiece(this);
            case "CurvedWedge" -> new CurvedWedgePiece(this);
            case "SlopeWedgeDouble" -> new SlopeWedgeDoublePiece(this);
            case "CurvedWedgeDouble" -> new CurvedWedgeDoublePiece(this);
            case "SlopePlate" -> new SlopePlatePiece(this);
            case "SlopeFront" -> new SlopeFrontPiece(this);
            case "SlopeSide" -> new SlopeSidePiece(this);
            case "SlopeTaper" -> new SlopeTaperPiece(this);
            default -> new Piece(this);
        };
    }

    /**
     * Gives the snapping step per axis from how far the box extends past whole cells. The smallest
     * multiple of 8 (8, 16, 24, 32) equal to |min| or |max| modulo 32 wins, and a result of 24 is
     * folded to 8. Examples: an extent of 40 leaves 8 and gives 8; 48 gives 16; 56 leaves 24 and
     * gives 8; 64 leaves 0, matches nothing, and keeps 32.
     */
    public static Vector3 getGridSize(Box3 box) {
        byte[] axisIndices = {0, 1, 2};
        Vector3 gridSize = new Vector3(SCALE);
        Vector3 min = box.min.clone().abs().round();
        Vector3 max = box.max.clone().abs().round();

        for (byte axisIndex : axisIndices) {
            int increment = BEVEL_SIZE;
            while (increment <= SCALE) {
                if (Mathf.isAlmostEquals(min.getValueAt(axisIndex) % SCALE, increment) ||
                        Mathf.isAlmostEquals(max.getValueAt(axisIndex) % SCALE, increment)) {
                    // increment % 16 is zero for 16 and 32, so those keep their own value and only
                    // 8 and 24 map to 8.
                    gridSize.setValueAt(axisIndex, increment % HALF_SCALE > 0 ? increment % HALF_SCALE : increment);
                    break;
                }
                increment += BEVEL_SIZE;
            }
        }
        return gridSize;
    }

    protected CubeTexture getCubeReflectionTexture() {
        // Built once and then shared by every caller.
        if (cubeReflectionTexture != null) return cubeReflectionTexture;
        cubeReflectionTexture = new CompressedCubeTexture();
        cubeReflectionTexture.setImagePositiveX(context, "textures/cube_reflection/px.pkm");
        cubeReflectionTexture.setImageNegativeX(context, "textures/cube_reflection/nx.pkm");
        cubeReflectionTexture.setImagePositiveY(context, "textures/cube_reflection/py.pkm");
        cubeReflectionTexture.setImageNegativeY(context, "textures/cube_reflection/ny.pkm");
        cubeReflectionTexture.setImagePositiveZ(context, "textures/cube_reflection/pz.pkm");
        cubeReflectionTexture.setImageNegativeZ(context, "textures/cube_reflection/nz.pkm");
        return cubeReflectionTexture;
    }

    /**
     * Scene objects that represent pieces carry their PieceView as the tag.
     */
    public static boolean isPiece(Object3D object) {
        return object != null && object.getTag() != null && object.getTag() instanceof PieceView;
    }

    /**
     * Linear search that returns the first piece with that id, or null if none has it.
     */
    public Piece getPieceById(int id) {
        for (Piece piece : pieces)
            if (piece.id == id)
                return piece;
        return null;
    }

    /**
     * Finds the first catalog entry of exactly the same class with the opposite mirrorX flag. A
     * non-scalable piece, or one without a counterpart, is returned unchanged.
     */
    public Piece getMirrorPieceFor(Piece piece) {
        if (!(piece instanceof ScalablePiece)) return piece;
        for (Piece p : pieces) {
            if (p instanceof ScalablePiece &&
                    piece.getClass() == p.getClass() &&
                    ((ScalablePiece) piece).mirrorX != ((ScalablePiece) p).mirrorX) {
                return p;
            }
        }
        return piece;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
     */
    public Piece getPieceAt(int index) {
        return pieces.get(index);
    }

    public int getCount() {
        return pieces.size();
    }

    public PieceAdapter getAdapter() {
        return new PieceAdapter(context, pieces);
    }

    /**
     * Null when the helper was built with any other kind of Context.
     */
    public VehicleCreatorActivity getActivity() {
        if (context instanceof VehicleCreatorActivity) return (VehicleCreatorActivity) context;
        return null;
    }

    /**
     * Maps raw colour entries onto defaults. A null source gives a one-element array holding
     * defaultColors[0], and any entry that is neither Integer nor String also becomes
     * defaultColors[0].
     */
    public static int[] parseColors(Object[] sourceColors, int[] defaultColors) {
        if (sourceColors == null) return new int[]{defaultColors[0]};

        int[] colors = new int[sourceColors.length];
        for (int i = 0; i < sourceColors.length; i++) {
            // An Integer is an index into defaultColors; an index past the end keeps
            // defaultColors[0]. Example with 3 defaults: 2 gives defaultColors[2] and 5 gives
            // defaultColors[0].
            int color = defaultColors[0];
            if (sourceColors[i] instanceof Integer) {
                int index = (int) sourceColors[i];
                if (index < defaultColors.length)
                    color = defaultColors[index];
            } else if (sourceColors[i] instanceof String) {
                String value = sourceColors[i].toString().trim();
                // A String at position i takes defaultColors[i] when such a default exists;
                // Color.parseColor runs only past the end of the defaults and throws
                // IllegalArgumentException on text it cannot parse.
                color = i < defaultColors.length ? defaultColors[i] : Color.parseColor(value);
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * Pieces without a "Snapping" marker go to point-pair snapping instead. Marker snapping either
     * rotates and moves the collider onto a nearby surface, or calls resetRotation when there is
     * no candidate, no hit or a collision.
     */
    public static void snapToClosestObject(VehicleCreatorActivity activity, PieceView piecePreview) {
        if (piecePreview == null) return;

        Marker snappingMarker = piecePreview.piece.getMarkerByName("Snapping");
        if (snappingMarker == null) {
            snapToClosestPoint(activity, piecePreview);
            return;
        }

        // Captured only on the first call, so later snaps do not overwrite the rotation saved
        // before any snapping.
        if (piecePreview.originQuaternion == null)
            piecePreview.originQuaternion = piecePreview.colliderMesh.quaternion.clone();

        PieceView closestPiece = null;
        float minDistance = Float.MAX_VALUE;

        // Picks the nearest other piece whose centre lies within both radii plus two cells.
        // Example: radii 20 and 30 give a cutoff of 20 + 30 + 64 = 114.
        for (Object3D object3D : activity.objects) {
            if (!isPiece(object3D)) continue;
            PieceView piece = (PieceView) object3D.getTag();
            if (piecePreview == piece) continue;

            float distance = piecePreview.colliderMesh.position.distanceTo(piece.colliderMesh.position);
            if (distance < minDistance && distance <= piecePreview.getRadius() + piece.getRadius() + SCALE * 2) {
                minDistance = distance;
                closestPiece = piece;
            }
        }

        if (closestPiece == null) {
            piecePreview.resetRotation();
            return;
        }

        // The ray starts at the marker centre, placed into world space by the preview's pose, and
        // runs along the marker direction rotated the same way. Its reach is 16 * 0.75 = 12 units.
        Vector3 direction = snappingMarker.getDirection();
        Raycaster raycaster = new Raycaster();
        snappingMarker.getCenter(raycaster.origin).transform(piecePreview.colliderMesh.position, piecePreview.colliderMesh.quaternion);
        raycaster.direction.copy(direction).applyQuaternion(piecePreview.colliderMesh.quaternion);
        raycaster.setFar(HALF_SCALE * 0.75f);

        RaycastHit hit = raycaster.intersectObject(closestPiece.viewMesh);
        if (!hit.hasHit) {
            piecePreview.resetRotation();
            return;
        }

        // The ray direction was already copied, so this can turn the marker direction into its
        // reversed world-space form; it is rotated once here and not twice.
        direction.negate().applyQuaternion(piecePreview.colliderMesh.quaternion);
        // The hit normal is rotated by the hit piece's rotation so that both vectors are in world
        // space before the two are aligned.
        Vector3 normal = hit.normal.clone().applyQuaternion(closestPiece.colliderMesh.quaternion);

        // Pivot whose rotation turns the reversed marker direction onto the surface normal, placed
        // at the hit point.
        Object3D source = new Object3D();
        source.position.copy(raycaster.origin);
        Transform.worldPointToLocal(source.position, source.quaternion, piecePreview.colliderMesh.position, piecePreview.colliderMesh.position);
        source.quaternion.setFromUnitVectors(direction, normal);
        source.position.copy(hit.point);

        // The collider is parented to the pivot only long enough to read its world position and
        // rotation. Those are written back as its own pose, and then the original parent is
        // restored; updateMatrix must run before the reads.
        Object3D parent = piecePreview.colliderMesh.getParent();
        piecePreview.colliderMesh.setParent(source);
        source.updateMatrix();
        piecePreview.colliderMesh.getWorldPosition(piecePreview.colliderMesh.position);
        piecePreview.colliderMesh.getWorldQuaternion(piecePreview.colliderMesh.quaternion);
        piecePreview.colliderMesh.setParent(parent);

        // A collision undoes the snap through resetRotation; otherwise the visible mesh is synced
        // to the collider.
        if (activity.simpleCollisionDetector.detectCollision(piecePreview.colliderMesh))
            piecePreview.resetRotation();
        else
            piecePreview.updateViewMeshTransform();
    }

    /**
     * Reflects across the plane x = axisX using x' = 2 * axisX - x. Example: axisX 10 and x 25
     * give -5. Decals are mirrored in world space before the pose changes, and are converted back
     * into the collider's local space after the new rotation is set.
     */
    public static PieceView mirrorX(PieceView pieceView, float axisX) {
        ArrayList<Object3D> decals = pieceView.getDecals();
        if (!decals.isEmpty()) {
            // Each decal vertex is taken to world space with the collider's current pose, mirrored
            // in x and written back.
            Vector3 vertex = new Vector3();
            for (Object3D decal : decals) {
                Geometry geometry = decal.getGeometry();
                for (int i = 0; i < geometry.vertices.count(); i++) {
                    vertex.fromArrayBuffer(geometry.vertices, i);
                    vertex.transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                    vertex.x = (vertex.x - axisX) * -1f + axisX;
                    geometry.vertices.set(i, vertex.x, vertex.y, vertex.z);
                }
                // The geometry helpers are called after every vertex is mirrored, and normals are
                // recomputed from the new positions.
                geometry.flipArrayBuffers();
                geometry.computeVertexNormals();
            }
        }

        pieceView.colliderMesh.position.x = (pieceView.colliderMesh.position.x - axisX) * -1f + axisX;

        // Axes handed to Transform.mirrorQuaternion; some piece families replace them below.
        Vector3 keepX = Vector3.up;
        Vector3 keepY = Vector3.forward;
        Vector3 keepZ = Vector3.right;

        if (pieceView.piece instanceof SlopePiece || pieceView.piece instanceof CurvedPiece || pieceView.piece instanceof PipeElbowPiece ||
                pieceView.piece instanceof LandingGearPiece && pieceView.piece.filename.startsWith("landing_gear3")) {
            keepY = Vector3.back;
        } else if (pieceView.piece instanceof SlopeWedgePiece || pieceView.piece instanceof CurvedWedgePiece ||
                pieceView.piece instanceof CurvedCornerPiece) {
            keepY = Vector3.right;
            keepZ = Vector3.left;

            // swap the x and z scale
            float[] scale = pieceView.config.getFloatArray("scl");
            // Wedge-like pieces also swap their x and z scale in the config and rebuild from it
            // before the rotation is mirrored.
            float temp = scale[0];
            scale[0] = scale[2];
            scale[2] = temp;
            pieceView.config.put("scl", scale);
            pieceView.update(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, pieceView.config);
        } else if (pieceView.piece instanceof SlopeSidePiece || pieceView.piece instanceof CurvedSidePiece) {
            // Side pieces are swapped for their catalog counterpart with the opposite mirrorX and
            // rebuilt.
            pieceView.piece = pieceView.piece.helper.getMirrorPieceFor(pieceView.piece);
            pieceView.update(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, pieceView.config);
        } else if (pieceView.piece instanceof WingPiece || pieceView.piece instanceof HorizontalStabilizerPiece ||
                pieceView.piece instanceof PipeTeePiece) {
            keepX = Vector3.down;
        }

        Transform.mirrorQuaternion(pieceView.colliderMesh.quaternion, keepX, keepY, keepZ);

        // Runs after the quaternion is mirrored, so the decals are expressed relative to the final
        // pose.
        if (!decals.isEmpty()) {
            for (Object3D decal : decals) {
                Transform.geometryToLocalSpace(pieceView.colliderMesh, decal.getGeometry());
            }
        }

        return pieceView;
    }

    /**
     * Moves the geometry so its minimum corner lands at minus half the given size on each axis.
     */
    public static void alignGeometryToCorner(Geometry geometry, short w, short h, short d) {
        Box3 box = geometry.computeBoundingBox();
        // Example: min x of -8 with w 32 gives tx = 8 - 16 = -8, which moves min x to -16. w / 2
        // is integer division, so an odd size rounds down.
        float tx = Math.abs(box.min.x) - w / 2;
        float ty = Math.abs(box.min.y) - h / 2;
        float tz = Math.abs(box.min.z) - d / 2;
        geometry.translate(Mathf.round(tx, 5), Mathf.round(ty, 5), Mathf.round(tz, 5));
    }

    /**
     * Moves origin so that originPosition lands on targetPosition with the two normals facing each
     * other; target only supplies the up direction, through its rotation.
     */
    public static void alignOriginObjectToTarget(Object3D origin, Object3D target, Vector3 originPosition, Vector3 targetPosition,
                                                 Vector3 originNormal, Vector3 targetNormal) {
        Vector3 up = Vector3.up.clone().applyQuaternion(target.quaternion);
        // Undoes the frame that looks along the origin normal, and then applies one that looks
        // against the target normal, so the faces end up opposed.
        Quaternion originQuaternion = new Quaternion().lookAt(originNormal, up).inverse();
        Quaternion targetQuaternion = new Quaternion().lookAt(targetNormal.clone().negate(), up);
        // Same pivot technique as snapToClosestObject: pivot at targetPosition, collider parented
        // briefly, world pose read back, parent restored.
        Object3D source = new Object3D();
        source.position.copy(originPosition);
        Transform.worldPointToLocal(source.position, source.quaternion, origin.position);
        source.quaternion.copy(originQuaternion).premultiply(targetQuaternion);
        source.position.copy(targetPosition);
        Object3D parent = origin.getParent();
        origin.setParent(source);
        source.updateMatrix();
        origin.getWorldPosition(origin.position);
        origin.getWorldQuaternion(origin.quaternion);
        origin.setParent(parent);
    }

    /**
     * getSnappingPoints returns the preview's point and normal pairs and fills pieceClasses with
     * the classes it can attach to. With no points or no classes, nothing happens.
     */
    private static void snapToClosestPoint(VehicleCreatorActivity activity, PieceView piecePreview) {
        ArrayList<Class> pieceClasses = new ArrayList<>();
        ArrayList<Pair<Vector3, Vector3>> pointsA = piecePreview.piece.getSnappingPoints(piecePreview, pieceClasses);
        if (pointsA == null || pieceClasses.isEmpty())
            return;

        for (Object3D object3D : activity.objects) {
            if (!isPiece(object3D)) continue;

            PieceView pieceView = (PieceView) object3D.getTag();
            if (pieceView == piecePreview) continue;
            // Only pieces whose exact class was listed by the preview are considered, in
            // activity.objects order.
            if (!pieceClasses.contains(pieceView.piece.getClass())) continue;

            ArrayList<Pair<Vector3, Vector3>> pointsB = pieceView.piece.getSnappingPoints(pieceView, null);
            for (Pair<Vector3, Vector3> positionNormalA : pointsA) {
                Pair<Vector3, Vector3> positionNormalB = null;
                float minDistance = Float.MAX_VALUE;
                // For each preview point, the closest point on the other piece within 16 units is
                // chosen.
                for (Pair<Vector3, Vector3> positionNormalB2 : pointsB) {
                    float distance = positionNormalA.first.distanceTo(positionNormalB2.first);
                    if (distance <= HALF_SCALE && distance < minDistance) {
                        minDistance = distance;
                        positionNormalB = positionNormalB2;
                    }
                }

                if (positionNormalB == null)
                    continue;

                Object3D target = new Object3D();
                // Up reference for the alignment: the other piece's rotated forward axis crossed
                // with its snapping normal.
                Vector3 up = Vector3.forward.clone().applyQuaternion(pieceView.colliderMesh.quaternion);
                up.cross(positionNormalB.second);
                target.quaternion.setFromUnitVectors(Vector3.up, up);
                // Saved so that a colliding snap can be undone.
                Vector3 tempOldPosition = piecePreview.colliderMesh.position.clone();
                Quaternion tempOldQuaternion = piecePreview.colliderMesh.quaternion.clone();
                alignOriginObjectToTarget(piecePreview.colliderMesh, target, positionNormalA.first, positionNormalB.first,
                        positionNormalA.second, positionNormalB.second);

                if (activity.simpleCollisionDetector.detectCollision(piecePreview.colliderMesh, true)) {
                    piecePreview.colliderMesh.position.copy(tempOldPosition);
                    piecePreview.colliderMesh.quaternion.copy(tempOldQuaternion);
                }

                // Returns after the first matched pair even when a collision restored the old
                // pose, so at most one snap happens per call.
                piecePreview.updateViewMeshTransform();
                return;
            }
        }
    }

    /**
     * Full bevel of 8 only when both sides are at least one cell; otherwise 4. Example: 32 by 16
     * gives 4.
     */
    public short getBevelSize(short width, short length) {
        return width >= SCALE && length >= SCALE ? BEVEL_SIZE : (short) (BEVEL_SIZE / 2);
    }

}
