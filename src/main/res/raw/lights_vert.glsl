#ifndef PHONG
vec3 lightDiffuse = vec3(0.0);
vec3 lightSpecular = vec3(0.0);
computeLights(mvPosition.xyz, transformedNormal, lightDiffuse, lightSpecular);
vLightFront = lightDiffuse;
#ifdef GOURAUD
vSpecularFront = lightSpecular;
#endif
#ifdef FACE_CULLING_NONE
lightDiffuse = vec3(0.0);
lightSpecular = vec3(0.0);
computeLights(mvPosition.xyz, -transformedNormal, lightDiffuse, lightSpecular);
vLightBack = lightDiffuse;
#ifdef GOURAUD
vSpecularBack = lightSpecular;
#endif
#endif
#endif
