#define PHONG

uniform float opacity;
uniform vec3 emissiveColor;

#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_frag>
#include <envmap_pars>
#include <lights_pars>
#include <fog_pars>

#ifdef USE_NORMAL_MAP
uniform sampler2D normalMap;
in vec3 vTangent;
#endif

void main() {
#include <position_transform_frag>
    vec4 outputColor = vec4(vColor, opacity);
#include <map_frag>
#include <normal_transform_frag>
#ifdef USE_NORMAL_MAP
    // Tangent space normal map; left out where the geometry has no tangents.
    vec3 surfaceTangent = vTangent - normal * dot(vTangent, normal);
    if (dot(surfaceTangent, surfaceTangent) > 0.0) {
        surfaceTangent = normalize(surfaceTangent);
        mat3 tbn = mat3(surfaceTangent, cross(normal, surfaceTangent), normal);
        normal = normalize(tbn * (texture(normalMap, vUV).xyz * 2.0 - 1.0));
    }
#endif
#include <lights_frag>
    outputColor.rgb += emissiveColor;
#include <envmap_frag>
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
