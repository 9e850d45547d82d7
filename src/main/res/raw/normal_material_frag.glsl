uniform float opacity;

#include <position_transform_pars>
#include <normal_transform_pars>

void main() {
#include <position_transform_frag>
    vec3 normal = normalize(vNormal);
#ifdef FACE_CULLING_NONE
    normal = gl_FrontFacing ? normal : -normal;
#endif
    outFragColor = vec4(normal * 0.5 + 0.5, opacity);
}
