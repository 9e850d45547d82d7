// Lines in the material or group colors, solid or dashed.
#include <position_transform_pars>
#include <color_pars>
#include <fog_pars>

#ifdef DASHED_LINE
// Distance along the line from its first vertex.
in float lineDistance;
out float vLineDistance;
#endif

void main() {
#include <position_transform_vert>
#include <color_vert>
#include <fog_vert>
#ifdef DASHED_LINE
    vLineDistance = lineDistance;
#endif
    gl_Position = projectionMatrix * mvPosition;
}
