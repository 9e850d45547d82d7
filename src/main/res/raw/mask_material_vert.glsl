// Silhouette of an object (white), e.g. for shadow maps. With USE_DEPTH_MAP only the parts not hidden behind the
// depth map's surfaces are drawn.
#include <position_transform_pars>

#ifdef USE_DEPTH_MAP
// World space to the depth map's texture space.
uniform mat4 textureMatrix;
out vec4 vDepthCoord;
#endif

void main() {
#include <position_transform_vert>
    gl_Position = projectionMatrix * mvPosition;
#ifdef USE_DEPTH_MAP
    vDepthCoord = textureMatrix * modelMatrix * vec4(transformed, 1.0);
#endif
#ifdef INSTANCED
    if (instancePosition.w < 0.5) gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
#endif
}
