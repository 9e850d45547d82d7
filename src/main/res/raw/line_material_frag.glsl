uniform float opacity;

#include <position_transform_pars>
#include <color_pars>
#include <fog_pars>

#ifdef DASHED_LINE
// Dash length and dash plus gap length.
uniform float dashSize;
uniform float totalSize;
in float vLineDistance;
#endif

void main() {
#include <position_transform_frag>
#ifdef DASHED_LINE
    if (mod(vLineDistance, totalSize) > dashSize) discard;
#endif
    vec4 outputColor = vec4(vColor, opacity);
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
