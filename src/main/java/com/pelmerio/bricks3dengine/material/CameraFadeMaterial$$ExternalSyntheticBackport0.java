/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelmerio.bricks3dengine.material;

public final class CameraFadeMaterial$$ExternalSyntheticBackport0 {
}
