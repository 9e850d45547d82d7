uniform vec3 color;
uniform float opacity;
#ifdef USE_MAP
uniform sampler2D map;
#endif

#include <fog_pars>

void main() {
    vec4 outputColor = vec4(color, opacity);
#ifdef USE_MAP
    outputColor *= texture(map, vec2(gl_PointCoord.x, 1.0 - gl_PointCoord.y));
#endif
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
