vec3 objectNormal = normal;
#ifdef BONE_COUNT
objectNormal = (skinMatrix * vec4(objectNormal, 0.0)).xyz;
#endif
#ifdef INSTANCED
objectNormal = applyQuaternion(objectNormal / instanceScale, instanceQuaternion);
#endif
vec3 transformedNormal = normalize((modelViewMatrix * vec4(objectNormal, 0.0)).xyz);
vNormal = transformedNormal;
vViewPosition = -mvPosition.xyz;
#ifdef USE_SHADOW_MAP
vShadowCoord = shadowMatrix * modelMatrix * vec4(transformed, 1.0);
// Depth bias, larger where the light grazes the surface.
float shadowCosTheta = abs(dot(normalize((modelMatrix * vec4(objectNormal, 0.0)).xyz), normalize(shadowLightDirection)));
vShadowCoord.z -= SHADOW_MAP_INV_SIZE * (0.5 + 2.0 * (1.0 - shadowCosTheta)) * vShadowCoord.w;
#endif
