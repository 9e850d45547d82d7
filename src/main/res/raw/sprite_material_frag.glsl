uniform vec3 color;
uniform float opacity;

#include <map_pars_frag>
#include <fog_pars>

void main() {
    vec4 outputColor = vec4(color, opacity);
#include <map_frag>
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
