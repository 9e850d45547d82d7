// Linear fog. fogRange: (1 / (end - start), end) of the scene's fog.
#ifdef FOG
VARYING float vFogFactor;
#ifdef VERTEX_SHADER
uniform vec2 fogRange;
#else
uniform vec3 fogColor;
#endif
#endif
