/*
 * Runs a particle simulation in which every emitter owns a contiguous slice of shared per-particle
 * buffers: vertex positions on the geometry, and velocity, acceleration, sizes, colors and
 * parameters on the material. addEmitter grows every buffer by the emitter's particle count and
 * removeEmitter cuts that slice out and shifts the offsets of later emitters. Each update ages the
 * living particles, then re-randomizes a fraction of each active emitter's slice to spawn new
 * particles, and only marks for upload the buffers that actually changed. Named pools keep
 * pre-added, inactive emitter clones that triggerEmitter reactivates and update hands back once
 * they have run long enough.
 */
package com.pelmerio.bricks3dengine.particle;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Points;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.TextureArray;

import java.util.ArrayList;

public class ParticleSystem {
    protected final ParticleMaterial material;
    /**
     * Holds the same vector object as the material, so writes through this field reach the
     * material directly.
     */
    public final Vector3 externalForces;

    private int particleCount;
    private final ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    private final Geometry geometry;
    private final Object3D object;
    private final Context context;

    /**
     * Maps a pool name to a stack of idle emitters that addPool created for it.
     */
    private final ArrayAssoc<Stack<ParticleEmitter>> pool = new ArrayAssoc<>();
    private Object tag;

    /**
     * Scratch vectors that resetParticle reuses for every attribute, so no vectors are allocated
     * per spawned particle.
     */
    private final Vector3 oldAttrValue = new Vector3();
    private final Vector3 newAttrValue = new Vector3();
    /**
     * Set by resetParticle and cleared at the start of each update, so that update flags only the
     * buffers written during that frame.
     */
    private boolean attrVerticesChanged = false;
    private boolean attrVelocityChanged = false;
    private boolean attrAccelerationChanged = false;
    private boolean attrSizesChanged = false;
    private boolean attrColorsChanged = false;

    public ParticleSystem(Context context) {
        this(context, false);
    }

    public ParticleSystem(Context context, boolean instanced) {
        this.context = context;

        // Additive blending with depth writes off lets overlapping particles brighten each other
        // without hiding the ones drawn behind them.
        material = new ParticleMaterial(instanced);
        externalForces = material.externalForces;
        material.setBlending(Material.Blending.ADDITIVE);
        material.setTransparent(true);
        material.setDepthWrite(false);

        // Instanced mode draws one four-vertex quad per particle as a triangle strip, with the
        // corners at plus or minus 0.5; otherwise each particle is a single point.
        if (instanced) {
            Geometry triangle = new Geometry();
            triangle.setVertices(
                    -0.5f, 0.5f, 0,
                    -0.5f, -0.5f, 0,
                    0.5f, 0.5f, 0,
                    0.5f, -0.5f, 0
            );
            geometry = new InstancedGeometry(triangle, false);
            Mesh mesh = new Mesh((InstancedGeometry) geometry, material);
            object = mesh;
            mesh.setDrawMode(Object3D.DrawMode.TRIANGLE_STRIP);
        } else {
            // Point vertices are rewritten whenever particles respawn, so this buffer is marked
            // dynamic.
            geometry = new Geometry();
            geometry.vertices.setDynamic(true);
            object = new Points(geometry, material);
        }

        object.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        object.setRenderOrder(1);
    }

    /**
     * Switches between normal and additive blending, where additive is the constructor default.
     */
    public void setNormalBlending(boolean enabled) {
        material.setBlending(enabled ? Material.Blending.NORMAL : Material.Blending.ADDITIVE);
    }

    /**
     * Writes fresh random attributes for one particle in this emitter's style. Strides are 3
     * floats for position and acceleration and 4 for velocity (w holds the angle), sizes and
     * colors. Each value is compared with the stored one and written, with its dirty flag set,
     * only when it differs, unless forceUpdate is true.
     */
    private void resetParticle(ParticleEmitter emitter, int particleIndex, boolean forceUpdate) {
        float[] vertexArray = this.geometry.vertices.array();
        int i3 = particleIndex * 3;
        oldAttrValue.fromArray(vertexArray, i3);
        switch (emitter.positionDistribution) {
            case BOX:
                ParticleUtils.randomVector3(emitter.position, emitter.positionSpread, newAttrValue);
                break;

            case SPHERE:
                ParticleUtils.randomVector3OnSphere(emitter.position,
                        emitter.radius, emitter.positionSpread.x, newAttrValue);
                break;

            case DISC:
                ParticleUtils.randomVector3OnDisc(emitter.position, emitter.discDirection,
                        emitter.radius, emitter.positionSpread.x, newAttrValue);
                break;
        }
        // The position has to be computed first, because the SPHERE and DISC velocity and
        // acceleration modes aim their vectors using the particle position relative to
        // emitter.position.
        if (forceUpdate || !oldAttrValue.isAlmostEquals(newAttrValue)) {
            this.geometry.vertices.set(particleIndex, newAttrValue.x, newAttrValue.y, newAttrValue.z);
            attrVerticesChanged = true;
        }
        float positionX = newAttrValue.x;
        float positionY = newAttrValue.y;
        float positionZ = newAttrValue.z;

        // Velocity has a stride of 4, so the read starts at particleIndex * 4 even though only x,
        // y and z are compared here.
        oldAttrValue.fromArray(material.velocity.array(), particleIndex * 4);
        switch (emitter.velocityDistribution) {
            case BOX:
                ParticleUtils.randomVector3(emitter.velocity, emitter.velocitySpread, newAttrValue);
                break;

            case SPHERE:
                // In the SPHERE and DISC modes only the x components of the velocity and its
                // spread are passed, as a scalar speed and spread.
                ParticleUtils.randomDirectionVector3OnSphere(positionX, positionY, positionZ, emitter.position,
                        emitter.velocity.x, emitter.velocitySpread.x, newAttrValue);
                break;

            case DISC:
                ParticleUtils.randomDirectionVector3OnDisc(positionX, positionY, positionZ, emitter.position,
                        emitter.discDirection, emitter.velocity.x, emitter.velocitySpread.x, newAttrValue);
                break;
        }
        if (forceUpdate || !oldAttrValue.isAlmostEquals(newAttrValue)) {
            material.velocity.set(particleIndex, newAttrValue.x, newAttrValue.y, newAttrValue.z);
            attrVelocityChanged = true;
        }
        // The velocity w component stores the particle's starting angle, and it is compared
        // exactly rather than within a tolerance.
        float velocityWNew = ParticleUtils.randomFloat(emitter.angle, emitter.angleSpread);
        if (forceUpdate || material.velocity.getW(particleIndex) != velocityWNew) {
            material.velocity.setW(particleIndex, velocityWNew);
            attrVelocityChanged = true;
        }

        oldAttrValue.fromArray(material.acceleration.array(), i3);
        switch (emitter.accelerationDistribution) {
            case BOX:
                ParticleUtils.randomVector3(emitter.acceleration, emitter.accelerationSpread, newAttrValue);
                break;

            case SPHERE:
                ParticleUtils.randomDirectionVector3OnSphere(positionX, positionY, positionZ, emitter.position,
                        emitter.acceleration.x, emitter.accelerationSpread.x, newAttrValue);
                break;

            case DISC:
                ParticleUtils.randomDirectionVector3OnDisc(positionX, positionY, positionZ, emitter.position,
                        emitter.discDirection, emitter.acceleration.x, emitter.accelerationSpread.x, newAttrValue);
                break;
        }
        if (forceUpdate || !oldAttrValue.isAlmostEquals(newAttrValue)) {
            material.acceleration.set(particleIndex, newAttrValue.x, newAttrValue.y, newAttrValue.z);
            attrAccelerationChanged = true;
        }

        // Each of the four size components is randomized on its own using the same spread; if any
        // one of them moves, all four are rewritten.
        float oldSizeX = material.sizes.getX(particleIndex);
        float oldSizeY = material.sizes.getY(particleIndex);
        float oldSizeZ = material.sizes.getZ(particleIndex);
        float oldSizeW = material.sizes.getW(particleIndex);
        float newSizeX = ParticleUtils.randomFloat(emitter.size[0], emitter.sizeSpread);
        float newSizeY = ParticleUtils.randomFloat(emitter.size[1], emitter.sizeSpread);
        float newSizeZ = ParticleUtils.randomFloat(emitter.size[2], emitter.sizeSpread);
        float newSizeW = ParticleUtils.randomFloat(emitter.size[3], emitter.sizeSpread);
        if ( forceUpdate ||
                !Mathf.isAlmostEquals(oldSizeX, newSizeX) ||
                !Mathf.isAlmostEquals(oldSizeY, newSizeY) ||
                !Mathf.isAlmostEquals(oldSizeZ, newSizeZ) ||
                !Mathf.isAlmostEquals(oldSizeW, newSizeW)) {
            material.sizes.set(particleIndex, newSizeX, newSizeY, newSizeZ, newSizeW);
            attrSizesChanged = true;
        }

        float oldColorX = material.colors.getX(particleIndex);
        float oldColorY = material.colors.getY(particleIndex);
        float oldColorZ = material.colors.getZ(particleIndex);
        float oldColorW = material.colors.getW(particleIndex);
        float newColorX = ParticleUtils.randomColor(emitter.color[0], emitter.colorSpread);
        float newColorY = ParticleUtils.randomColor(emitter.color[1], emitter.colorSpread);
        float newColorZ = ParticleUtils.randomColor(emitter.color[2], emitter.colorSpread);
        float newColorW = ParticleUtils.randomColor(emitter.color[3], emitter.colorSpread);
        if ( forceUpdate ||
                !Mathf.isAlmostEquals(oldColorX, newColorX) ||
                !Mathf.isAlmostEquals(oldColorY, newColorY) ||
                !Mathf.isAlmostEquals(oldColorZ, newColorZ) ||
                !Mathf.isAlmostEquals(oldColorW, newColorW)) {
            material.colors.set(particleIndex, newColorX, newColorY, newColorZ, newColorW);
            attrColorsChanged = true;
        }
    }

    /**
     * Ages the particles in the index range from attributeOffset up to the exclusive end passed as
     * particleCount. The x parameter is maxAge while a particle lives and 0 once it is dead, and y
     * is its age.
     */
    private void updateParticles(ParticleEmitter emitter, int attributeOffset, int particleCount, float deltaTime) {
        float opacity = ParticleUtils.packOpacity(emitter.opacity);
        // Particles that are already dead are skipped, so they keep age 0 until update respawns
        // them.
        for (int i = particleCount - 1; i >= attributeOffset; i--) {
            boolean alive = material.parameters.getX(i) > 0;
            if (alive) {
                float age = material.parameters.getY(i);
                age += deltaTime;
                boolean dead = age > emitter.maxAge;
                if (dead) {
                    age = 0;
                    alive = false;
                }
                // Sprite and opacity are rewritten for every living particle each frame, so
                // changes to the emitter's sprite or opacity show up on particles already in
                // flight.
                material.parameters.set(i, alive ? emitter.maxAge : 0, age, emitter.sprite.ordinal(), opacity);
            }
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Runs once per frame: it ages every emitter's particles, handles pool release and duration
     * expiry, then spawns new particles for the emitters that are still active.
     */
    public synchronized void update(float deltaTime) {
        // The flags are cleared here so that only the writes made in this call trigger uploads at
        // the end.
        attrVerticesChanged = false;
        attrVelocityChanged = false;
        attrAccelerationChanged = false;
        attrSizesChanged = false;
        attrColorsChanged = false;
        for (ParticleEmitter emitter : emitters) {
            // This is fractional; for example 60 particles per second with multiplier 1 at
            // deltaTime 0.016 gives 0.96 particles for this frame.
            float particlesPerFrame = emitter.particlesPerSecond * emitter.activeMultiplier * deltaTime;
            int startIndex = emitter.attributeOffset;
            int endIndex = startIndex + emitter.particleCount;

            updateParticles(emitter, startIndex, endIndex, deltaTime);

            // Pooled emitters count their time since being triggered, and their particles keep
            // aging even on the frame they are released.
            if (emitter.usePool) {
                emitter.elapsedTime += deltaTime;
                // Waiting for the larger of maxAge and duration lets the emitter finish its run,
                // and when duration is shorter it also lets the first particles reach maxAge
                // before the emitter can be triggered again.
                boolean shouldRelease = emitter.elapsedTime >= Math.max(emitter.maxAge, emitter.duration);
                if (shouldRelease) {
                    releaseIntoPool(emitter);
                    continue;
                }
            }

            // Resetting age here means an inactive emitter starts a full new duration when it
            // becomes alive again.
            if (!emitter.alive) {
                emitter.age = 0;
                continue;
            }

            // A duration of zero or less means the emitter never expires by age; otherwise, past
            // its duration it is handed to reset and spawns nothing this frame.
            if (emitter.duration > 0) {
                if (emitter.age > emitter.duration) {
                    emitter.reset(false);
                    continue;
                }
            }

            // activationIndex is a float, so fractions carry over between frames. With offset 10
            // and index 10.5, adding 0.96 gives end (int)10.96 = 10 and nothing spawns; on the
            // next frame the index is 11.46, end is (int)12.42 = 12, and one particle spawns.
            int particleStartIndex = (int) emitter.activationIndex;
            int particleEndIndex = (int) Math.min(particleStartIndex + particlesPerFrame, endIndex);
            int floorParticleCount = particleEndIndex - particleStartIndex;
            // Spreads the starting ages of particles spawned together across the frame: with 4
            // spawns and deltaTime 0.016 they start at ages 0, 0.004, 0.008 and 0.012.
            float particleTimeOffset = floorParticleCount > 0 ? deltaTime / floorParticleCount : 0;

            for (int i = particleStartIndex; i < particleEndIndex; i++) {
                int particleIndex = i;
                boolean alive = material.parameters.getX(particleIndex) > 0;
                // A particle is respawned only if it is dead, but a single-particle emitter
                // respawns its one particle at every spawn step even while it is alive.
                if (!alive || emitter.particleCount == 1) {
                    resetParticle(emitter, particleIndex, false);
                    material.parameters.set(particleIndex, emitter.maxAge, (i - particleStartIndex) * particleTimeOffset);
                }
            }

            // The index wraps only after it passes endIndex. When it lands exactly on endIndex,
            // the next frame spawns nothing, and then it moves past and wraps.
            emitter.activationIndex += particlesPerFrame;
            if (emitter.activationIndex > endIndex) {
                emitter.activationIndex = startIndex;
            }
            emitter.age += deltaTime;
        }

        // Parameters are always uploaded because the ages change on every frame.
        material.parameters.setNeedsUpdate(true);
        if (attrVerticesChanged) geometry.vertices.setNeedsUpdate(true);
        if (attrVelocityChanged) material.velocity.setNeedsUpdate(true);
        if (attrAccelerationChanged) material.acceleration.setNeedsUpdate(true);
        if (attrSizesChanged) material.sizes.setNeedsUpdate(true);
        if (attrColorsChanged) material.colors.setNeedsUpdate(true);
    }

    /**
     * An emitter that is already added is ignored. Otherwise its slice begins at the current
     * particleCount, and every buffer grows by the emitter's particle count times that buffer's
     * stride, using zero-filled arrays.
     */
    public synchronized void addEmitter(ParticleEmitter emitter) {
        if (emitters.contains(emitter)) return;

        // The name indexConstructor holds positions at 3 floats per particle; the name attributes
        // holds sizes at 4 floats per particle.
        int startIndex = particleCount;
        float[] indexConstructor = new float[emitter.particleCount * 3];
        float[] acceleration = new float[emitter.particleCount * 3];
        float[] velocity = new float[emitter.particleCount * 4];
        float[] colors = new float[emitter.particleCount * 4];
        float[] attributes = new float[emitter.particleCount * 4];
        float[] parameters = new float[emitter.particleCount * 4];

        particleCount += emitter.particleCount;
        int endIndex = particleCount;

        // The emitter records this system as its parent and sets its offset and activation index,
        // so spawning starts at the first particle of its own slice.
        emitter.calculateParticlesPerSecond();
        emitter.parent = this;
        emitter.attributeOffset = startIndex;
        emitter.activationIndex = startIndex;

        // Each buffer is replaced by its old contents followed by the new zero-filled slice, so
        // existing emitters keep their offsets.
        geometry.vertices.put(ArrayUtils.addAll(geometry.vertices.array(), indexConstructor));
        material.acceleration.put(ArrayUtils.addAll(material.acceleration.array(), acceleration));
        material.velocity.put(ArrayUtils.addAll(material.velocity.array(), velocity));
        material.colors.put(ArrayUtils.addAll(material.colors.array(), colors));
        material.sizes.put(ArrayUtils.addAll(material.sizes.array(), attributes));
        material.parameters.put(ArrayUtils.addAll(material.parameters.array(), parameters));

        int spriteIndex = emitter.sprite.ordinal();
        // Each sprite's image is loaded only once, into the texture array slot given by its enum
        // ordinal, from a resource named after the enum constant. For example, SPARK uses
        // "particle_system_sprite_SPARK" and is stored single-channel as R8.
        TextureArray textureArray = (TextureArray) material.getTexture();
        if (!textureArray.contains(spriteIndex)) {
            int id = ImageUtils.getImageResourceId(context, "particle_system_sprite_" + emitter.sprite.name());
            Texture texture = new Texture(context, id);
            texture.setFlipY(false);
            texture.setFormat(Format.R8);
            textureArray.set(spriteIndex, texture);
        }
        float opacity = ParticleUtils.packOpacity(emitter.opacity);
        // forceUpdate writes every attribute, even when a random value happens to match the zero
        // fill. The x parameter of 0 makes every new particle start dead until update spawns it.
        for (int i = startIndex; i < endIndex; i++) {
            resetParticle(emitter, i, true);
            material.parameters.set(i, 0, 0, spriteIndex, opacity);
        }

        geometry.vertices.setNeedsUpdate(true);
        material.acceleration.setNeedsUpdate(true);
        material.velocity.setNeedsUpdate(true);
        material.colors.setNeedsUpdate(true);
        material.sizes.setNeedsUpdate(true);
        material.parameters.setNeedsUpdate(true);

        emitters.add(emitter);
    }

    /**
     * Unknown emitters are ignored. Otherwise the emitter's slice is cut from all six buffers, and
     * all six are marked for upload.
     */
    public synchronized void removeEmitter(ParticleEmitter emitter) {
        if (!emitters.contains(emitter)) return;

        geometry.vertices.remove(emitter.attributeOffset, emitter.particleCount);
        material.acceleration.remove(emitter.attributeOffset, emitter.particleCount);
        material.velocity.remove(emitter.attributeOffset, emitter.particleCount);
        material.colors.remove(emitter.attributeOffset, emitter.particleCount);
        material.sizes.remove(emitter.attributeOffset, emitter.particleCount);
        material.parameters.remove(emitter.attributeOffset, emitter.particleCount);

        geometry.vertices.setNeedsUpdate(true);
        material.acceleration.setNeedsUpdate(true);
        material.velocity.setNeedsUpdate(true);
        material.colors.setNeedsUpdate(true);
        material.sizes.setNeedsUpdate(true);
        material.parameters.setNeedsUpdate(true);

        // These are captured before onRemove and the list removal. Emitters at or beyond the end
        // of the removed slice then shift down: with A at 0 (100 particles), B at 100 (50) and C
        // at 150, removing B gives a threshold of 150 and moves C to 100, while A stays put.
        int removedParticles = emitter.particleCount;
        int updateThreshold = emitter.attributeOffset + emitter.particleCount;
        emitter.onRemove();
        emitters.remove(emitter);
        particleCount -= removedParticles;

        // activationIndex moves by the same amount so it stays inside the shifted slice.
        for (int i = 0; i < emitters.size(); i++) {
            ParticleEmitter otherEmitter = emitters.get(i);
            if (otherEmitter.attributeOffset >= updateThreshold) {
                otherEmitter.attributeOffset -= removedParticles;
                otherEmitter.activationIndex -= removedParticles;
            }
        }
    }

    public ParticleEmitter getEmitterAt(int index) {
        if (index >=0 && index < emitters.size()) return emitters.get(index);
        return null;
    }

    public int getEmitterCount() {
        return emitters.size();
    }

    public Object3D getObject() {
        return object;
    }

    /**
     * Matches emitters by their name field rather than by identity.
     */
    public synchronized boolean hasEmitter(String name) {
        for (ParticleEmitter emitter : emitters) {
            if (emitter.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Replaces any existing pool with this name by an empty one. Each clone gets its own buffer
     * slice through addEmitter and is released at once, so it starts inactive. The name is set on
     * the template before cloning because releaseIntoPool finds the stack through each clone's
     * name.
     */
    public synchronized void addPool(String name, int count, ParticleEmitter emitter) {
        pool.put(name, new Stack<>());
        emitter.name = name;
        for (int i = 0; i < count; i++) {
            ParticleEmitter clone = emitter.clone();
            addEmitter(clone);
            releaseIntoPool(clone);
        }
    }

    /**
     * Clears usePool, alive and elapsedTime so the emitter neither spawns nor counts time until it
     * is triggered again. The contains check keeps an emitter from being stacked twice.
     */
    private synchronized void releaseIntoPool(ParticleEmitter emitter) {
        emitter.usePool = false;
        emitter.alive = false;
        emitter.elapsedTime = 0;
        Stack<ParticleEmitter> pool = this.pool.get(emitter.name);
        if (!pool.contains(emitter)) pool.push(emitter);
    }

    /**
     * Takes an idle emitter from the named pool, optionally moves it to position, and starts its
     * pooled timer. It returns false with nothing started when the name has no pool or the pop
     * yields null.
     */
    public synchronized boolean triggerEmitter(String name, Vector3 position, Callback<ParticleEmitter> callback) {
        ParticleEmitter emitter = pool.containsKey(name) ? pool.get(name).pop() : null;
        if (emitter == null) return false;
        if (position != null) emitter.position.copy(position);
        emitter.elapsedTime = 0;
        emitter.usePool = true;
        // The callback receives the emitter before it is marked alive, so it can adjust the
        // emitter before any particle spawns.
        if (callback != null) callback.call(emitter);
        emitter.alive = true;
        return true;
    }

    public synchronized boolean triggerEmitter(String name) {
        return triggerEmitter(name, null);
    }

    public synchronized boolean triggerEmitter(String name, Vector3 position) {
        return triggerEmitter(name, position, null);
    }

    /**
     * Detaches the render object, releases the geometry and material, and forgets every emitter;
     * the system is not meant to be used after this.
     */
    public void onDestroy() {
        object.remove();
        geometry.onDestroy();
        material.onDestroy();
        emitters.clear();
    }

    /**
     * Each constant's ordinal selects its texture array slot and is written into the particle
     * parameters, and its name forms the image resource name, so reordering or renaming constants
     * changes both.
     */
    public enum Sprite {
        CIRCLE,
        SMOKE,
        CLOUD,
        STAR,
        SNOWFLAKE,
        RAINDROP,
        DEBRIS,
        SPARK,
        LINE
    }
}
