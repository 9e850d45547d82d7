#ifdef USE_ENVIRONMENT_MAP
vec3 worldPosition = (modelMatrix * vec4(transformed, 1.0)).xyz;
vec3 worldNormal = normalize((modelMatrix * vec4(objectNormal, 0.0)).xyz);
vReflect = reflect(normalize(worldPosition - cameraPosition), worldNormal);
#endif
