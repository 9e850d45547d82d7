// Unlit mesh: material or group colors, texture map, environment map, fog.
#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_vert>
#include <envmap_pars>
#include <fog_pars>

void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
#include <color_vert>
#include <map_vert>
#include <envmap_vert>
#include <fog_vert>
    gl_Position = projectionMatrix * mvPosition;
}
