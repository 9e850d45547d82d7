/*
 * Reports which OpenGL ES features the device offers and caches the answers in static fields. The
 * GLES version comes from the activity manager's device configuration. Extension support is read
 * from the GL extension string, with a derivative-hint query as a fallback for standard
 * derivatives. supportsGLES3 is a public flag that shader compilation reads.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;
import android.opengl.GLES30;

public class GLCapabilities {

    private static int glesVersion;
    private static String extensions;
    public static boolean supportsGLES3;

    public static int getGLESVersion(Context context) {
        // Any cached value above zero is returned. The first call always stores 2 or 3, so a
        // failed lookup is not retried.
        if (glesVersion > 0) {
            return glesVersion;
        }

        glesVersion = 2;

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ConfigurationInfo configurationInfo = manager.getDeviceConfigurationInfo();
                // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 (3.0)
                // and 0x30002 (3.2) both give 3.
                if (configurationInfo.reqGlEsVersion >= 0x30000) {
                    glesVersion = 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return glesVersion;
    }

    public static boolean supportsExtension(String extension) {
        try {
            boolean supports = getExtensions().contains(extension);

            if (!supports && extension.equals("GL_OES_standard_derivatives")) {
                boolean[] bits = new boolean[1];
                GLES20.glGetBooleanv(GLES30.GL_FRAGMENT_SHADER_DERIVATIVE_HINT, bits, 0);
                supports = bits[0];
            }

            return supports;
        } catch (NullPointerException e) {
            return false;
        }
    }

    public static String getExtensions() {
        // Only a non-null string is cached, so a null result is queried again on the next call.
        if (extensions != null) {
            return extensions;
        }

        extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        return extensions;
    }
}
