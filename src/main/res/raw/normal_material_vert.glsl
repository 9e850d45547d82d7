// View space normals as colors (for effects that need the scene's normals).
#include <position_transform_pars>
#include <normal_transform_pars>

void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
    gl_Position = projectionMatrix * mvPosition;
#ifdef INSTANCED
    if (instancePosition.w < 0.5) gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
#endif
}
