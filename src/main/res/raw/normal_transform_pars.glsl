// Surface normal and position in view space, and the shadow map.
VARYING vec3 vNormal;
VARYING vec3 vViewPosition;

#ifdef USE_SHADOW_MAP
VARYING vec4 vShadowCoord;
#ifdef VERTEX_SHADER
uniform mat4 shadowMatrix;
uniform vec3 shadowLightDirection;
#else
uniform sampler2D shadowMap;

// 1.0 where the shadow light reaches the surface, 0.0 in full shadow (3x3 samples).
float getShadow() {
    vec3 coord = vShadowCoord.xyz / vShadowCoord.w;
    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0 || coord.z > 1.0) return 1.0;
    float lit = 0.0;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            vec2 offset = vec2(float(x), float(y)) * SHADOW_MAP_INV_SIZE;
            lit += step(coord.z, texture(shadowMap, coord.xy + offset).r);
        }
    }
    return lit / 9.0;
}
#endif
#endif
