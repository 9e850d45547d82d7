// Quad (position -0.5 to 0.5) facing the camera, or turned around a direction, scaled and rotated.
// scaleRotation: width, height, rotation in radians.
uniform vec3 scaleRotation;
#ifdef USE_DIRECTION
// The quad's up axis, and the direction from the sprite to the camera, in world space.
uniform vec3 direction;
uniform vec3 cameraDirection;
#endif

#include <map_pars_vert>
#include <fog_pars>

void main() {
    float c = cos(scaleRotation.z);
    float s = sin(scaleRotation.z);
    vec2 corner = position.xy * scaleRotation.xy;
    corner = vec2(c * corner.x - s * corner.y, s * corner.x + c * corner.y);
#ifdef USE_DIRECTION
    vec3 side = normalize(cross(direction, cameraDirection));
    vec4 mvPosition = modelViewMatrix * vec4(side * corner.x + direction * corner.y, 1.0);
#else
    vec4 mvPosition = modelViewMatrix * vec4(0.0, 0.0, 0.0, 1.0);
    mvPosition.xy += corner;
#endif
    gl_Position = projectionMatrix * mvPosition;
#ifdef USE_MAP
    vUV = (position.xy + 0.5) * uvOffsetScale.zw + uvOffsetScale.xy;
#endif
#include <fog_vert>
}
