#if defined(USE_MAP) || defined(USE_NORMAL_MAP)
in vec2 vUV;
#endif
#ifdef USE_MAP
uniform sampler2D map;
#ifdef USE_TEXTURE_COMBINE
// How the texture combines with the color: TEXTURE_COMBINE_MULTIPLY, _ADD, _DIFFERENCE or _MIX.
uniform int textureCombine;
#endif
#ifdef TILE_OFFSET_SCALE_COUNT
in vec4 vTileOffsetScale;
#endif
#endif
