// Helper functions shared by shaders (vertex or fragment).

// Color int (0xRRGGBB, or 0xFFRRGGBB read as a negative int) stored in a float.
vec3 unpackColor(highp float value) {
    highp float c = value < 0.0 ? value + 16777216.0 : value;
    highp float r = floor(c / 65536.0);
    highp float g = floor((c - r * 65536.0) / 256.0);
    highp float b = c - r * 65536.0 - g * 256.0;
    return vec3(r, g, b) / 255.0;
}

float getGrayscale(vec3 color) {
    return dot(color, vec3(0.299, 0.587, 0.114));
}

// Hue in degrees (0-360), saturation and value in 0-1, as android.graphics.Color.RGBToHSV gives them.
vec3 hsv2rgb(vec3 hsv) {
    vec3 p = abs(fract(hsv.x / 360.0 + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
    return hsv.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), hsv.y);
}

// Depth buffer value (0-1) of a perspective camera to the view space z (negative in front of the camera).
float perspectiveDepthToViewZ(float depth, float near, float far) {
    return (near * far) / ((far - near) * depth - far);
}

// View space z to a depth linear in the distance: 0 at the near plane, 1 at the far plane.
float viewZToOrthographicDepth(float viewZ, float near, float far) {
    return (viewZ + near) / (near - far);
}

#ifdef FRAGMENT_SHADER
// Linear depth (0 at near, 1 at far) read from a perspective camera's depth texture.
float readDepth(sampler2D depthMap, vec2 coord, float near, float far) {
    float viewZ = perspectiveDepthToViewZ(texture(depthMap, coord).r, near, far);
    return viewZToOrthographicDepth(viewZ, near, far);
}
#endif
