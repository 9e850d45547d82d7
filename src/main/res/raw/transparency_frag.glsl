#ifdef ALPHA_TEST
if (outputColor.a < 0.5) discard;
#endif
#ifdef WEIGHTED_BLENDED_TRANSPARENCY
// Weighted blended order-independent transparency: premultiplied color, weighted by alpha and depth.
float transparencyWeight = clamp(pow(min(1.0, outputColor.a * 10.0) + 0.01, 3.0) * 3e3 * pow(1.0 - gl_FragCoord.z * 0.9, 3.0), 1e-2, 3e3);
outputColor = vec4(outputColor.rgb * outputColor.a, outputColor.a) * transparencyWeight;
#endif
