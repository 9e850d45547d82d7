#ifdef USE_MAP
#ifdef TILE_OFFSET_SCALE_COUNT
#ifdef TILE_REPEAT
vec4 texelColor = texture(map, vTileOffsetScale.xy + fract(vUV) * vTileOffsetScale.zw);
#else
vec4 texelColor = texture(map, vTileOffsetScale.xy + vUV * vTileOffsetScale.zw);
#endif
#elif defined(TILE_REPEAT)
vec4 texelColor = texture(map, fract(vUV));
#else
vec4 texelColor = texture(map, vUV);
#endif
#ifdef USE_TEXTURE_COMBINE
if (textureCombine == TEXTURE_COMBINE_ADD) {
    outputColor = vec4(outputColor.rgb + texelColor.rgb, outputColor.a * texelColor.a);
} else if (textureCombine == TEXTURE_COMBINE_DIFFERENCE) {
    outputColor = vec4(abs(outputColor.rgb - texelColor.rgb), outputColor.a * texelColor.a);
} else if (textureCombine == TEXTURE_COMBINE_MIX) {
    outputColor.rgb = mix(outputColor.rgb, texelColor.rgb, texelColor.a);
} else {
    outputColor *= texelColor;
}
#else
outputColor *= texelColor;
#endif
#endif
