// Mesh lit per vertex (diffuse and specular), with the mesh material's colors and maps.
#define GOURAUD

#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_vert>
#include <envmap_pars>
#include <lights_pars>
#include <fog_pars>

void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
#include <color_vert>
#include <map_vert>
#include <envmap_vert>
#include <lights_vert>
#include <fog_vert>
    gl_Position = projectionMatrix * mvPosition;
}
