vec3 transformed = position;
#ifdef BONE_COUNT
mat4 skinMatrix = getSkinMatrix();
transformed = (skinMatrix * vec4(transformed, 1.0)).xyz;
#endif
#ifdef CLIPPING_PLANE_COUNT
vClipPosition = transformed;
#endif
#ifdef INSTANCED
transformed = applyQuaternion(transformed * instanceScale, instanceQuaternion) + instancePosition.xyz;
#endif
vec4 mvPosition = modelViewMatrix * vec4(transformed, 1.0);
