// Lights in view space. LAMBERT (diffuse) and GOURAUD (diffuse and specular) light each vertex, PHONG each fragment.
// Directions point from the surface to the light; point and spot positions have 1 / distance in w.
#if defined(PHONG) && defined(FRAGMENT_SHADER) || !defined(PHONG) && defined(VERTEX_SHADER)
#ifdef DIRECTIONAL_LIGHT_COUNT
uniform vec3 directionalLightColor[DIRECTIONAL_LIGHT_COUNT];
uniform vec3 directionalLightDirection[DIRECTIONAL_LIGHT_COUNT];
#endif
#ifdef POINT_LIGHT_COUNT
uniform vec3 pointLightColor[POINT_LIGHT_COUNT];
uniform vec4 pointLightPosition[POINT_LIGHT_COUNT];
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
uniform vec3 hemisphereLightUpperColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightLowerColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightDirection[HEMISPHERE_LIGHT_COUNT];
#endif
#ifdef SPOT_LIGHT_COUNT
uniform vec3 spotLightColor[SPOT_LIGHT_COUNT];
uniform vec4 spotLightPosition[SPOT_LIGHT_COUNT];
uniform vec3 spotLightDirection[SPOT_LIGHT_COUNT];
// Cosines of the cone angle and of the angle where the penumbra starts.
uniform vec2 spotLightConePenumbra[SPOT_LIGHT_COUNT];
#endif
#if defined(GOURAUD) || defined(PHONG)
uniform vec3 specularColor;
uniform float shininess;
#endif

void addLight(vec3 lightDirection, vec3 lightColor, vec3 surfaceNormal, vec3 viewDirection, inout vec3 diffuse, inout vec3 specular) {
    float dotNL = dot(surfaceNormal, lightDirection);
    if (dotNL <= 0.0) return;
    diffuse += lightColor * dotNL;
#if defined(GOURAUD) || defined(PHONG)
    vec3 halfDirection = normalize(lightDirection + viewDirection);
    specular += lightColor * specularColor * pow(max(dot(surfaceNormal, halfDirection), 0.0), shininess);
#endif
}

void computeLights(vec3 surfacePosition, vec3 surfaceNormal, inout vec3 diffuse, inout vec3 specular) {
    vec3 viewDirection = normalize(-surfacePosition);
#ifdef DIRECTIONAL_LIGHT_COUNT
    for (int i = 0; i < DIRECTIONAL_LIGHT_COUNT; i++) {
        addLight(directionalLightDirection[i], directionalLightColor[i], surfaceNormal, viewDirection, diffuse, specular);
    }
#endif
#ifdef POINT_LIGHT_COUNT
    for (int i = 0; i < POINT_LIGHT_COUNT; i++) {
        vec3 lightVector = pointLightPosition[i].xyz - surfacePosition;
        float lightDistance = length(lightVector);
        float attenuation = clamp(1.0 - lightDistance * pointLightPosition[i].w, 0.0, 1.0);
        addLight(lightVector / max(lightDistance, 1e-4), pointLightColor[i] * attenuation, surfaceNormal, viewDirection, diffuse, specular);
    }
#endif
#ifdef SPOT_LIGHT_COUNT
    for (int i = 0; i < SPOT_LIGHT_COUNT; i++) {
        vec3 lightVector = spotLightPosition[i].xyz - surfacePosition;
        float lightDistance = length(lightVector);
        vec3 lightDirection = lightVector / max(lightDistance, 1e-4);
        vec2 cone = spotLightConePenumbra[i];
        float spot = clamp((dot(lightDirection, spotLightDirection[i]) - cone.x) / max(cone.y - cone.x, 1e-4), 0.0, 1.0);
        float attenuation = clamp(1.0 - lightDistance * spotLightPosition[i].w, 0.0, 1.0);
        addLight(lightDirection, spotLightColor[i] * spot * attenuation, surfaceNormal, viewDirection, diffuse, specular);
    }
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
    for (int i = 0; i < HEMISPHERE_LIGHT_COUNT; i++) {
        float upperWeight = 0.5 * dot(surfaceNormal, hemisphereLightDirection[i]) + 0.5;
        diffuse += mix(hemisphereLightLowerColor[i], hemisphereLightUpperColor[i], upperWeight);
    }
#endif
}
#endif

#ifndef PHONG
VARYING vec3 vLightFront;
#ifdef FACE_CULLING_NONE
VARYING vec3 vLightBack;
#endif
#ifdef GOURAUD
VARYING vec3 vSpecularFront;
#ifdef FACE_CULLING_NONE
VARYING vec3 vSpecularBack;
#endif
#endif
#endif

#ifdef FRAGMENT_SHADER
uniform vec3 ambientLightColor;
#endif
