// Cube environment map reflected by the surface.
#ifdef USE_ENVIRONMENT_MAP
VARYING vec3 vReflect;
#ifdef FRAGMENT_SHADER
uniform samplerCube environmentMap;
uniform float reflectivity;
#endif
#endif
