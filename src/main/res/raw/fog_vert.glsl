#ifdef FOG
// No fog while the scene has none (range not set).
vFogFactor = fogRange.y > 0.0 ? clamp(1.0 - (fogRange.y - length(mvPosition.xyz)) * fogRange.x, 0.0, 1.0) : 0.0;
#endif
