#include <position_transform_pars>

#ifdef USE_DEPTH_MAP
#include <utils>
uniform sampler2D depthMap;
uniform vec2 cameraNearFar;
in vec4 vDepthCoord;
#endif

void main() {
#include <position_transform_frag>
#ifdef USE_DEPTH_MAP
    vec3 depthCoord = vDepthCoord.xyz / vDepthCoord.w;
    float viewZ = perspectiveDepthToViewZ(depthCoord.z, cameraNearFar.x, cameraNearFar.y);
    float sceneViewZ = perspectiveDepthToViewZ(texture(depthMap, depthCoord.xy).r, cameraNearFar.x, cameraNearFar.y);
    if (sceneViewZ - viewZ > 1e-3 - 0.01 * sceneViewZ) discard;
#endif
    outFragColor = vec4(1.0);
}
