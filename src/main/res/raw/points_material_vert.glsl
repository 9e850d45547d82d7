// Points of one size or of a size per vertex, in world units.
uniform float size;
// Viewport height times the projection's y scale.
uniform float scale;
uniform bool useSizes;
in float sizes;

#include <fog_pars>

void main() {
    vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);
    gl_Position = projectionMatrix * mvPosition;
    gl_PointSize = (useSizes ? sizes : size) * scale * 0.5 / gl_Position.w;
#include <fog_vert>
}
