// Material color, or with COLOR_COUNT one color per vertex group.
VARYING vec3 vColor;
#ifdef VERTEX_SHADER
#ifdef COLOR_COUNT
uniform vec3 color[COLOR_COUNT];
#else
uniform vec3 color;
#endif
#endif
