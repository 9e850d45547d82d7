#ifdef FLAT_SHADING
vec3 normal = normalize(cross(dFdx(vViewPosition), dFdy(vViewPosition)));
#else
vec3 normal = normalize(vNormal);
#ifdef FACE_CULLING_NONE
normal = gl_FrontFacing ? normal : -normal;
#endif
#endif
#if defined(USE_SHADOW_MAP) && !defined(LAMBERT) && !defined(GOURAUD) && !defined(PHONG)
// Without lights the shadow is a translucent black layer over the color.
float shadowOpacity = 0.5 * (1.0 - getShadow());
outputColor = vec4(outputColor.rgb * (1.0 - shadowOpacity), shadowOpacity + outputColor.a * (1.0 - shadowOpacity));
#endif
