#define GOURAUD

uniform float opacity;
uniform vec3 emissiveColor;

#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_frag>
#include <envmap_pars>
#include <lights_pars>
#include <fog_pars>

void main() {
#include <position_transform_frag>
    vec4 outputColor = vec4(vColor, opacity);
#include <map_frag>
#include <lights_frag>
    outputColor.rgb += emissiveColor;
#include <envmap_frag>
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
