/*
 * Declares an empty final class with no members in the sound package.
 */
package com.pelmerio.bricks3dengine.sound;

public final class SoundPlayer$$ExternalSyntheticApiModelOutline0 {
}
