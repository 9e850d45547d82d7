// Sprites of a texture array (one channel: the sprite's alpha).
uniform sampler2DArray map;
uniform float opacity;

in vec4 vColor;
in float vSprite;
in float vAngle;
#ifdef INSTANCED
in vec2 vUV;
#endif

#include <fog_pars>

void main() {
#ifdef INSTANCED
    vec2 spriteCoord = vUV - 0.5;
#else
    vec2 spriteCoord = gl_PointCoord - 0.5;
#endif
    float c = cos(vAngle);
    float s = sin(vAngle);
    spriteCoord = vec2(c * spriteCoord.x - s * spriteCoord.y, s * spriteCoord.x + c * spriteCoord.y) + 0.5;
    float alpha = texture(map, vec3(spriteCoord, floor(vSprite + 0.5))).r;
    vec4 outputColor = vec4(vColor.rgb, vColor.a * alpha * opacity);
#include <fog_frag>
#include <transparency_frag>
    outFragColor = outputColor;
}
