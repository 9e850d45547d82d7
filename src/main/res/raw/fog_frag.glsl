#ifdef FOG
outputColor.rgb = mix(outputColor.rgb, fogColor, vFogFactor);
#endif
