// Vertex position: skinning, instancing and clipping planes.
#ifdef VERTEX_SHADER
#if defined(COLOR_COUNT) || defined(TILE_OFFSET_SCALE_COUNT)
// Index of the vertex's group in color[] and tileOffsetScale[].
in float group;
#endif

#ifdef BONE_COUNT
uniform mat4 skinnedMeshInverseMatrixId;
uniform mat4 boneMatrices[BONE_COUNT];
#ifdef SINGLE_BONE_INDEX
in float boneIndex;
#else
in vec2 boneIndex;
#endif

// Moves a vertex with its bones (a negative index is no bone); two bones weigh the same.
mat4 getSkinMatrix() {
#ifdef SINGLE_BONE_INDEX
    if (boneIndex < 0.0) return mat4(1.0);
    return skinnedMeshInverseMatrixId * boneMatrices[int(boneIndex + 0.5)];
#else
    mat4 boneMatrix = mat4(0.0);
    float boneCount = 0.0;
    if (boneIndex.x >= 0.0) {
        boneMatrix += boneMatrices[int(boneIndex.x + 0.5)];
        boneCount += 1.0;
    }
    if (boneIndex.y >= 0.0) {
        boneMatrix += boneMatrices[int(boneIndex.y + 0.5)];
        boneCount += 1.0;
    }
    if (boneCount == 0.0) return mat4(1.0);
    return skinnedMeshInverseMatrixId * (boneMatrix / boneCount);
#endif
}
#endif

#ifdef INSTANCED
// Per instance: position (w: 1 shown, 0 hidden), rotation and scale.
in vec4 instancePosition;
in vec4 instanceQuaternion;
in vec3 instanceScale;

vec3 applyQuaternion(vec3 v, vec4 q) {
    return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v);
}
#endif
#endif

#ifdef CLIPPING_PLANE_COUNT
VARYING highp vec3 vClipPosition;
#ifdef FRAGMENT_SHADER
// Planes (normal, constant) in model space; the side the normal points to is kept.
uniform highp vec4 clippingPlanes[CLIPPING_PLANE_COUNT];
#endif
#endif
