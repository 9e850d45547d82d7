// Instances of a mesh, each with its transform and color (or atlas tile offset), lit by the material's shading
// (LAMBERT, GOURAUD or PHONG). Instances switched off or out of the view frustum are not drawn.
#define INSTANCED

#include <position_transform_pars>
#include <normal_transform_pars>
#include <color_pars>
#include <map_pars_vert>
#include <envmap_pars>
#include <lights_pars>
#include <fog_pars>

// World space frustum planes (normal, constant) and the bounding radius of the mesh.
uniform vec4 frustumPlanes[6];
uniform float boundingRadius;

#ifdef USE_MAP
in vec2 instanceTileOffset;
#else
in vec3 instanceColor;
#endif

void main() {
#include <position_transform_vert>
#include <normal_transform_vert>
#include <color_vert>
#ifdef USE_MAP
#include <map_vert>
    vUV += instanceTileOffset;
#else
    vColor *= instanceColor;
#endif
#include <envmap_vert>
#include <lights_vert>
#include <fog_vert>
    gl_Position = projectionMatrix * mvPosition;

    vec3 instanceCenter = (modelMatrix * vec4(instancePosition.xyz, 1.0)).xyz;
    float modelScale = max(length(modelMatrix[0].xyz), max(length(modelMatrix[1].xyz), length(modelMatrix[2].xyz)));
    float instanceRadius = boundingRadius * modelScale * max(instanceScale.x, max(instanceScale.y, instanceScale.z));
    bool visible = instancePosition.w > 0.5;
    for (int i = 0; i < 6; i++) {
        if (dot(frustumPlanes[i].xyz, instanceCenter) + frustumPlanes[i].w < -instanceRadius) visible = false;
    }
    if (!visible) gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
}
