#ifdef USE_MAP
vUV = uv * uvOffsetScale.zw + uvOffsetScale.xy;
#ifdef TILE_OFFSET_SCALE_COUNT
vTileOffsetScale = tileOffsetScale[int(group + 0.5)];
#endif
#elif defined(USE_NORMAL_MAP)
vUV = uv;
#endif
