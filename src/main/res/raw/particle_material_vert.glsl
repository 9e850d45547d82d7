// Particles moving from their emitted position, with size, color and opacity over their life at 4 stops. Drawn as
// points, or INSTANCED as quads (position -0.5 to 0.5) around each particle's offset.
uniform vec3 color;
uniform vec3 externalForces;
// Viewport height times the projection's y scale (points only).
uniform float scale;

in vec3 acceleration;
// xyz: velocity, w: sprite rotation in radians.
in vec4 velocity;
// Packed RGB colors.
in vec4 colors;
in vec4 size;
// x: maximum age (0 for a dead particle), y: age, z: sprite index, w: 4 opacities (0-10) packed 4 bits each.
in vec4 parameters;
#ifdef INSTANCED
in vec3 offset;
out vec2 vUV;
#endif

out vec4 vColor;
out float vSprite;
out float vAngle;

#include <utils>
#include <fog_pars>

float valueOverLife(vec4 values, float t) {
    float stop = t * 3.0;
    if (stop < 1.0) return mix(values.x, values.y, stop);
    if (stop < 2.0) return mix(values.y, values.z, stop - 1.0);
    return mix(values.z, values.w, stop - 2.0);
}

vec3 colorOverLife(vec4 values, float t) {
    float stop = t * 3.0;
    if (stop < 1.0) return mix(unpackColor(values.x), unpackColor(values.y), stop);
    if (stop < 2.0) return mix(unpackColor(values.y), unpackColor(values.z), stop - 1.0);
    return mix(unpackColor(values.z), unpackColor(values.w), stop - 2.0);
}

void main() {
    float maxAge = parameters.x;
    float age = parameters.y;
    float t = maxAge > 0.0 ? clamp(age / maxAge, 0.0, 1.0) : 0.0;
#ifdef INSTANCED
    vec3 particlePosition = offset;
#else
    vec3 particlePosition = position;
#endif
    particlePosition += velocity.xyz * age + 0.5 * (acceleration + externalForces) * age * age;
    vec4 mvPosition = modelViewMatrix * vec4(particlePosition, 1.0);
    float particleSize = valueOverLife(size, t);
#ifdef INSTANCED
    mvPosition.xy += position.xy * particleSize;
    vUV = vec2(position.x + 0.5, 0.5 - position.y);
    gl_Position = projectionMatrix * mvPosition;
#else
    gl_Position = projectionMatrix * mvPosition;
    gl_PointSize = particleSize * scale * 0.5 / gl_Position.w;
#endif
    if (maxAge <= 0.0) gl_Position = vec4(2.0, 2.0, 2.0, 1.0);

    float packedOpacity = parameters.w;
    vec4 opacities = mod(floor(packedOpacity / vec4(4096.0, 256.0, 16.0, 1.0)), 16.0) / 10.0;
    vColor = vec4(colorOverLife(colors, t) * color, valueOverLife(opacities, t));
    vSprite = parameters.z;
    vAngle = velocity.w;
#include <fog_vert>
}
