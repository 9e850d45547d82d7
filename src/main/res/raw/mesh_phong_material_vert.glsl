// Mesh lit per fragment (diffuse and specular), with the mesh material's colors and maps and a normal map.
#define PHONG

#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_vert>
#include <envmap_pars>
#include <lights_pars>
#include <fog_pars>

#ifdef USE_NORMAL_MAP
in vec3 tangent;
out vec3 vTangent;
#endif

void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
#include <color_vert>
#include <map_vert>
#include <envmap_vert>
#include <lights_vert>
#include <fog_vert>
#ifdef USE_NORMAL_MAP
    vTangent = (modelViewMatrix * vec4(tangent, 0.0)).xyz;
#endif
    gl_Position = projectionMatrix * mvPosition;
}
