#ifdef USE_ENVIRONMENT_MAP
outputColor.rgb = mix(outputColor.rgb, texture(environmentMap, vReflect).rgb, reflectivity);
#endif
