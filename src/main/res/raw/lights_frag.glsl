#ifdef PHONG
vec3 lightDiffuse = vec3(0.0);
vec3 lightSpecular = vec3(0.0);
computeLights(-vViewPosition, normal, lightDiffuse, lightSpecular);
#else
#ifdef FACE_CULLING_NONE
vec3 lightDiffuse = gl_FrontFacing ? vLightFront : vLightBack;
#else
vec3 lightDiffuse = vLightFront;
#endif
#ifdef GOURAUD
#ifdef FACE_CULLING_NONE
vec3 lightSpecular = gl_FrontFacing ? vSpecularFront : vSpecularBack;
#else
vec3 lightSpecular = vSpecularFront;
#endif
#else
vec3 lightSpecular = vec3(0.0);
#endif
#endif
#ifdef USE_SHADOW_MAP
float lightShadow = getShadow();
lightDiffuse *= lightShadow;
lightSpecular *= lightShadow;
#endif
outputColor.rgb = outputColor.rgb * (ambientLightColor + lightDiffuse) + lightSpecular;
