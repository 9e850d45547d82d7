/*
 * Describes engine pieces whose kind is decided by the model filename prefix: propeller engines,
 * main and tail rotors with blades, and jet engines. For the bladed kinds, loadModel reads the OBJ
 * file once into a hull mesh, a separate blade mesh and named markers, and records the blade size.
 * getGeometry and updateColliderShape then copy, resize and rotate one blade per configured count,
 * into the render mesh and the collider respectively. Jet engines get an exhaust particle emitter
 * that onCreateAnimation adds, animate moves and scales with throttle, and onDestroyAnimation
 * removes; each finds its emitter by the piece view tag. Tail rotors also turn the activation
 * buttons into collective input.
 */
package com.pelmerio.hyperflight.piece;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dphysics.objects.TailRotor;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.vehiclecontrol.ParticleSystems;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class contains all the information about the engine vehicle piece.
 *
 */
public class EnginePiece extends ConfigurablePiece implements AnimatablePiece,
        UpdateColliderShapeListener, ActivationButtonListener {
    /**
     * Fixed power override; 0 or less makes calculateEngineForce read the view's "power" setting
     * instead.
     */
    private int power = 0;
    /**
     * Blade length in units of 32, measured from the Blade marker in loadModel; it stays null
     * until then and for kinds without blades.
     */
    private Byte bladeSize;
    /**
     * Single blade mesh read from objects named Blade; getGeometry clones it once per blade.
     */
    private Geometry bladeGeometry;

    public EnginePiece(PieceHelper helper) {
        super(helper);
        maxNumberPerVehicle = 6;
    }

    /**
     * Calculates the force that the engine can produce to make the vehicle move.
     *
     * @param view The vehicle piece view.
     * @return The engine force.
     */
    public float calculateEngineForce(PieceView view) {
        float engineForce;

        // Example: with no override and the default setting of 250, the result is 250 × 746 × 16 =
        // 2,984,000.
        if (power > 0) {
            engineForce = power;
        } else {
            engineForce = view.config.getFloat("power", 250f);
        }

        engineForce *= 746f;
        engineForce *= 16f;

        return engineForce;
    }

    /**
     * Returns the default number of blades for this type of engine.
     *
     * @return The number of blades.
     */
    public byte getDefaultBladeCount() {
        Category category = getCategory();

        // Propellers default to 3 blades, main and tail rotors to 2, and every other kind to 0.
        return category == Category.PROPELLER_ENGINE ? 3 :
                category == Category.MAIN_ROTOR || category == Category.TAIL_ROTOR ? (byte) 2 : 0;
    }

    /**
     * Returns the scaled size of the blade.
     *
     * @param view Vehicle piece view.
     * @return The size of the blade
     */
    public int getScaledBladeSize(PieceView view) {
        ContentValues config = view.config;
        // The per-view setting wins; otherwise the size measured from the model is used, or 0 if
        // the model was never loaded. A size of 4 returns 128.
        int bladeSize = config.getInt("blade_size",
                this.bladeSize != null ? this.bladeSize : 0);
        return bladeSize * 32;
    }

    @Override
    public boolean isUsePieceSettings() {
        Category category = getCategory();
        return category == Category.PROPELLER_ENGINE
                || category == Category.MAIN_ROTOR
                || category == Category.TAIL_ROTOR;
    }

    public Category getCategory() {
        // The filename prefix decides the kind, so each constant's value(), except UNKNOWN, equals
        // its prefix. A null or unmatched name yields UNKNOWN.
        if (filename != null) {
            if (filename.startsWith("propeller_engine")) {
                return Category.PROPELLER_ENGINE;
            } else if (filename.startsWith("main_rotor")) {
                return Category.MAIN_ROTOR;
            } else if (filename.startsWith("tail_rotor")) {
                return Category.TAIL_ROTOR;
            } else if (filename.startsWith("jet_engine")) {
                return Category.JET_ENGINE;
            }
        }

        return Category.UNKNOWN;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public boolean onCreateAnimation(VehicleControl vehicleControl,
                                     PieceView pieceView) {
        // Only jet engines animate; other kinds create nothing and return false.
        if (getCategory() == Category.JET_ENGINE) {
            Marker exitMarker = getMarkerByName("Exit");
            // The emitter width is twice the Exit marker radius. Tagging the emitter with the view
            // is what lets animate and onDestroyAnimation find it among the shared local system's
            // emitters.
            ParticleEmitter emitter = ParticleSystems.createJetEngineParticleEmitter(exitMarker.getRadius() * 2f);
            emitter.setTag(pieceView);
            // Places the emitter at the Exit marker centre, moved into the mesh's position and
            // orientation.
            exitMarker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
            /* Sets the particle emitter direction according to the vehicle. */
            emitter.acceleration.set(0f, 0f, -1f).applyQuaternion(pieceView.viewMesh.quaternion);
            vehicleControl.particleSystems.getLocalParticleSystem().addEmitter(emitter);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyAnimation(VehicleControl vehicleControl,
                                   PieceView pieceView) {
        if (getCategory() == Category.JET_ENGINE) {
            ParticleSystem particleSystem = vehicleControl.particleSystems.getLocalParticleSystem();

            // Walks backwards and removes only the first emitter tagged with this view, then
            // stops.
            for (int i = particleSystem.getEmitterCount() - 1; i >= 0; i--) {
                ParticleEmitter emitter = particleSystem.getEmitterAt(i);

                if (emitter.getTag() == pieceView) {
                    particleSystem.removeEmitter(emitter);
                    return;
                }
            }
        }
    }

    @Override
    public void animate(float dt, VehicleControl vehicleControl,
                        PieceView pieceView) {
        ParticleSystem particleSystem = vehicleControl.particleSystems.getLocalParticleSystem();
        int emitterCount = particleSystem.getEmitterCount();

        for (int i = 0; i < emitterCount; i++) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);

            // Each emitter of this view is repositioned every frame so it follows the mesh. Its
            // velocity reuses the direction stored in acceleration at creation, scaled by clamped
            // throttle: throttle 0.4 gives speed 200, and any throttle above 1 is held at 500.
            if (emitter.getTag() == pieceView) {
                Marker exitMarker = pieceView.piece.getMarkerByName("Exit");
                exitMarker.getCenter(emitter.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                float throttle = Mathf.clamp01(vehicleControl.vehicle.getThrottle());
                emitter.velocity.copy(emitter.acceleration).multiply(throttle * 500f);
            }
        }
    }

    @Override
    public Geometry getGeometry() {
        // Makes sure cachedGeometry, bladeGeometry, markers and bladeSize are filled before they
        // are read.
        loadModel();

        Category category = getCategory();

        if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR
                || category == Category.TAIL_ROTOR) {
            // Blade count and size come from this piece's stored values. The blade_size fallback
            // unboxes the measured size, so it relies on loadModel having set it.
            int bladeCount = values.getInt("blade_count", getDefaultBladeCount());
            int bladeSize = values.getInt("blade_size", this.bladeSize);

            // Works on a copy so the cached hull stays free of blades; every bone index starts at
            // -1.
            Geometry geometry = cachedGeometry.clone();
            geometry.setBoneIndices(-1);

            Bone[] bones;

            if (category == Category.MAIN_ROTOR || category == Category.TAIL_ROTOR) {
                // Rotors always get six bones, one per possible blade, and the hull is reset to
                // group 0. Only the first bladeCount bones are placed on the Pivot marker centre
                // and tagged with copies of their starting position and rotation, so rotor models
                // need a Pivot marker.
                geometry.setGroups(0);
                Marker pivotMarker = null;

                for (Marker marker : markers) {
                    if (marker.name.equals("Pivot")) {
                        pivotMarker = marker;
                        break;
                    }
                }

                bones = new Bone[6];

                for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
                    Bone bone = new Bone();
                    bones[boneIndex] = bone;

                    if (boneIndex < bladeCount) {
                        pivotMarker.getCenter(bone.position);
                        // Stores the initial position and orientation.
                        bone.setTag(new Object[]{bone.position.clone(), bone.quaternion.clone()});
                    }
                }
            } else {
                /* Attach the engine model to the only bone. */
                bones = new Bone[]{new Bone()};

                // Propellers use one bone, which carries the hull elements of group 1 or more
                // together with every blade.
                for (int i = 0; i < geometry.groups.length(); i++) {
                    if (geometry.groups.get(i) >= 1) {
                        geometry.boneIndices.put(i, 0);
                    }
                }
            }

            for (int i = 0; i < bladeCount; i++) {
                // Blades are spread evenly: with 3 blades the turns are 0, 2π/3 and 4π/3.
                float turn = 2 * Mathf.PI * (i / (float) bladeCount);
                Geometry singleBladeGeometry = bladeGeometry.clone();

                if (category == Category.MAIN_ROTOR || category == Category.TAIL_ROTOR) {
                    /* Each rotor blade is attached to its own bone. */
                    singleBladeGeometry.setBoneIndices(-1);

                    // Blade i is bound to bone i, so each rotor blade can move on its own; its
                    // group-0 elements keep -1.
                    for (int j = 0; j < singleBladeGeometry.groups.length(); j++) {
                        if (singleBladeGeometry.groups.get(j) >= 1) {
                            singleBladeGeometry.boneIndices.put(j, i);
                        }
                    }
                } else {
                    singleBladeGeometry.setBoneIndices(0);
                }

                // Resizing happens before the turn, while the blade still lies in its modelled
                // direction.
                resizeBladeVertices(singleBladeGeometry.vertices.array(), bladeSize);

                // Propellers and tail rotors spin about Z, main rotors about Y.
                if (category == Category.PROPELLER_ENGINE || category == Category.TAIL_ROTOR) {
                    singleBladeGeometry.rotateZ(turn);
                } else {
                    singleBladeGeometry.rotateY(turn);
                }

                geometry.merge(singleBladeGeometry);
            }

            geometry.setBones(bones);

            return geometry;
        }

        return cachedGeometry;
    }

    /**
     * Rewrites vertices in place, from the model's measured blade size to newBladeSize (both in
     * units of 32), relative to the centre of the vertices' own bounding box. Propellers scale y
     * by the ratio of the two sizes. Tail rotors push vertices at or above the centre in y, and
     * main rotors those at or above it in z, out by the difference. Example: measured 4 (128) and
     * new 6 (192) give a ratio of 1.5 for a propeller and a 64-unit shift for a rotor.
     */
    private void resizeBladeVertices(float[] vertices, float newBladeSize) {
        Category category = getCategory();
        int oldBladeSize = bladeSize * 32;
        newBladeSize *= 32;

        // Equal sizes leave the vertices untouched.
        if (newBladeSize == oldBladeSize) return;
        float bladeSizeDiff = newBladeSize / oldBladeSize;
        Vector3 center = new Vector3();
        Box3.getCenter(vertices, center);

        for (int i = 0; i < vertices.length; i += 3) {
            float y = vertices[i + 1];
            float z = vertices[i + 2];

            if (category == Category.PROPELLER_ENGINE) {
                y *= bladeSizeDiff;
            } else if (category == Category.TAIL_ROTOR) {
                if (y >= center.y) {
                    y += newBladeSize - oldBladeSize;
                }
            } else if (category == Category.MAIN_ROTOR) {
                if (z >= center.z) {
                    z += newBladeSize - oldBladeSize;
                }
            }

            vertices[i + 1] = y;
            vertices[i + 2] = z;
        }
    }

    @Override
    protected void loadModel() {
        // Loads only once; later calls reuse the cached mesh.
        if (cachedGeometry != null) return;

        Category category = getCategory();

        if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR
                || category == Category.TAIL_ROTOR) {
            markers = new ArrayList<>();

            Geometry geometry = new Geometry();
            bladeGeometry = new Geometry();

            OBJLoader.load(helper.context, "models/model/" + filename,
                    new OBJLoader.OnObjectCreationListener() {
                        @Override
                        public Object3D onFinalizeObject(OBJParserState state,
                                                         RawObject object) {
                            // Objects are sorted by name: names starting with Marker become
                            // markers, names starting with Blade fill the blade mesh, and the
                            // object named exactly Model becomes the hull.
                            if (object.name.startsWith("Marker")) {
                                markers.add(new Marker(object.name, object.vertices));
                            } else if (object.name.startsWith("Blade")) {
                                /* A separate geometry for the blades. */
                                object.createGeometry(bladeGeometry);
                            } else if (object.name.equals("Model")) {
                                object.createGeometry(geometry);
                            }

                            return null;
                        }
                    });

            Marker bladeMarker = getMarkerByName("Blade");
            Box3 box = new Box3().setFromArray(bladeMarker.vertices);
            Vector3 size = box.getSize();
            // The longest side of the Blade marker's box in units of 32, truncated by the byte
            // cast: a side of 140 gives 4.
            bladeSize = (byte) (Mathf.max(size.x, size.y, size.z) / 32);

            cachedGeometry = geometry;
        } else {
            // Jet engines and unknown kinds use the base loader.
            super.loadModel();
        }
    }

    @Override
    public boolean updateColliderShape(PieceView pieceView) {
        Category category = getCategory();

        if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR
                || category == Category.TAIL_ROTOR) {
            // Count and size come from the view's config here, not from the piece values that
            // getGeometry uses.
            int bladeCount = pieceView.config.getInt("blade_count", getDefaultBladeCount());
            int bladeSize = pieceView.config.getInt("blade_size", this.bladeSize);
            Geometry geometry = new Geometry();
            QuickHull quickHull = new QuickHull();
            Marker bladeMarker = getMarkerByName("Blade");
            Shape[] singleBladeShapes = new Shape[bladeCount];
            // One matrix buffer is overwritten with each blade's rotation before it is applied.
            float[] matrix = Matrix4.getInstance();

            for (int i = 0; i < bladeCount; i++) {
                // Calculates the rotation based on the number of blades.
                float turn = 2 * Mathf.PI * ((float) i / bladeCount);
                float[] singleBladeVertices = bladeMarker.vertices.clone();

                // A size of 0 or less skips resizing.
                if (bladeSize > 0) {
                    resizeBladeVertices(singleBladeVertices, bladeSize);
                }

                if (category == Category.PROPELLER_ENGINE || category == Category.TAIL_ROTOR) {
                    Matrix4.makeRotationZ(matrix, turn);
                } else if (category == Category.MAIN_ROTOR) {
                    Matrix4.makeRotationY(matrix, turn);
                }

                Matrix4.applyToVector3Array(matrix, singleBladeVertices, 0, singleBladeVertices.length);
                // Each rotated blade becomes its own convex hull shape, and its hull mesh is added
                // to the combined collider geometry.
                quickHull.compute(singleBladeVertices);

                singleBladeShapes[i] = new PolyhedronShape(quickHull.getVertices(),
                        quickHull.getFaces(false));

                geometry.merge(quickHull.getGeometry(false));
            }

            // Shapes built from markers, if there are any, are placed after the blade shapes in
            // the array.
            Shape[] markerShapes = ColliderShape.createColliderShapesFromMarkers(pieceView, geometry);
            Shape[] shapes;

            if (markerShapes != null) {
                shapes = ArrayUtils.addAll(singleBladeShapes, markerShapes);
            } else {
                shapes = singleBladeShapes;
            }

            pieceView.colliderShape.setShapes(shapes);
            pieceView.colliderShape.setGeometry(geometry);

            // Returns true only for bladed kinds, after the view's collider shapes and geometry
            // have been replaced.
            return true;
        }

        return false;
    }

    @Override
    public View createPieceSettingsView(ViewGroup peekParent) {
        super.createPieceSettingsView(peekParent);

        LinearLayout LL_rotorOptions = pieceSettingsView.findViewById(R.id.LLMainRotorOptions);
        NumberPicker NP_bladeSize = pieceSettingsView.findViewById(R.id.NPBladeSize);

        // Main rotors show extra options and allow blade sizes 6 to 12; other kinds allow 3 to 6.
        if (getCategory() == Category.MAIN_ROTOR) {
            LL_rotorOptions.setVisibility(View.VISIBLE);

            NP_bladeSize.setMaxValue(12f);
            NP_bladeSize.setMinValue(6f);
        } else {
            LL_rotorOptions.setVisibility(View.GONE);

            NP_bladeSize.setMaxValue(6f);
            NP_bladeSize.setMinValue(3f);
        }

        return pieceSettingsView;
    }

    @Override
    public void reset() {
        super.reset();

        Category category = getCategory();

        if (category == Category.PROPELLER_ENGINE || category == Category.MAIN_ROTOR
                || category == Category.TAIL_ROTOR) {
            // Restores the default blade count and, once the model has been measured, the measured
            // blade size.
            values.put("blade_count", getDefaultBladeCount());

            if (bladeSize != null) {
                values.put("blade_size", bladeSize);
            }
        }
    }

    @Override
    public boolean isUseActivationButton() {
        return getCategory() == Category.TAIL_ROTOR;
    }

    @Override
    public void onButtonPress(VehicleControl vehicleControl, PieceView pieceView,
                              boolean rightPressed,
                              boolean leftPressed) {
        if (getCategory() == Category.TAIL_ROTOR) {
            // Right wins over left: right gives -1, left alone +1, neither 0. The value goes to
            // every tail rotor of the vehicle, not only the one for this piece.
            float collectiveInput = rightPressed ? -1f : leftPressed ? 1f : 0f;

            for (VehicleEngine engine : vehicleControl.vehicle.getEngines()) {
                if (engine instanceof TailRotor) {
                    ((TailRotor) engine).setCollectiveInput(collectiveInput);
                }
            }
        }
    }

    public enum Category {
        UNKNOWN, PROPELLER_ENGINE, MAIN_ROTOR, TAIL_ROTOR, JET_ENGINE;

        public String value() {
            // Lower-cases the constant name with a fixed locale; for example, TAIL_ROTOR gives
            // "tail_rotor".
            return name().toLowerCase(Locale.US);
        }
    }
}
