// Texture coordinates of the color map (and of the normal map).
#if defined(USE_MAP) || defined(USE_NORMAL_MAP)
out vec2 vUV;
#endif
#ifdef USE_MAP
// Texture offset (xy) and scale (zw).
uniform vec4 uvOffsetScale;
#ifdef TILE_OFFSET_SCALE_COUNT
// Atlas tiles, offset (xy) and scale (zw), chosen by the vertex group.
uniform vec4 tileOffsetScale[TILE_OFFSET_SCALE_COUNT];
out vec4 vTileOffsetScale;
#endif
#endif
