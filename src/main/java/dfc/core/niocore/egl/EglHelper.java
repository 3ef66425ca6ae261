/*
 * Probes the GPU once for compressed texture support. start initializes the default EGL display
 * and picks an OpenGL ES 2.0 config. createSurface makes a context and window surface on the
 * holder, makes them current and reads the GL extension string. finish releases them all. The
 * result goes to a static field, and any failure along the way leaves it at TextureNone.
 */
package dfc.core.niocore.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

/**
 * Opens EGL on the game surface once, to learn which compressed texture formats the GPU takes.
 */
public class EglHelper {
    /**
     * TextureNone stands for neither format found, or a probe that could not run.
     */
    public enum TexturesTypes {
        TexturePvrtc, TextureAtitc, TextureNone
    }

    /**
     * Shared by all instances and readable from any thread. Only createSurface writes it.
     */
    private static volatile TexturesTypes texturesTypes = TexturesTypes.TextureNone;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public static TexturesTypes getTexturesTypes() {
        return texturesTypes;
    }

    /**
     * Asks for ES 2.0 with at least a 16-bit depth buffer. With multisampling it also asks for one
     * sample buffer with 4 samples. A failure leaves the display as EGL_NO_DISPLAY or the config
     * null, and either makes createSurface return early.
     */
    public void start(boolean multisampling) {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // eglInitialize writes the major version to index 0 and the minor version to index 1,
            // through the two offsets.
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                display = EGL14.EGL_NO_DISPLAY;
                return;
            }
            int[] attribs = multisampling
                    ? new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_DEPTH_SIZE, 16,
                            EGL14.EGL_SAMPLE_BUFFERS, 1, EGL14.EGL_SAMPLES, 4, EGL14.EGL_NONE}
                    : new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_DEPTH_SIZE, 16,
                            EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one config; count reports how many matched, and 0 means none did.
            if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                config = configs[0];
            }
        } catch (Throwable e) {
            e.printStackTrace();
            display = EGL14.EGL_NO_DISPLAY;
        }
    }

    public void createSurface(SurfaceHolder holder) {
        // Reset first, so every early return and every exception leaves TextureNone, never an
        // earlier surface's result.
        texturesTypes = TexturesTypes.TextureNone;
        if (display == EGL14.EGL_NO_DISPLAY || config == null) {
            return;
        }
        try {
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, config, holder.getSurface(),
                    new int[] {EGL14.EGL_NONE}, 0);
            // glGetString needs a current context, so the probe stops unless making the context
            // current succeeds.
            if (context == null || surface == null
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return;
            }
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (extensions == null) {
                return;
            }
            // PVRTC is checked first and wins when both kinds are listed. Either of the two ATC
            // extension names gives TextureAtitc.
            if (extensions.contains("GL_IMG_texture_compression_pvrtc")) {
                texturesTypes = TexturesTypes.TexturePvrtc;
            } else if (extensions.contains("GL_ATI_texture_compression_atitc")
                    || extensions.contains("GL_AMD_compressed_ATC_texture")) {
                texturesTypes = TexturesTypes.TextureAtitc;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            texturesTypes = TexturesTypes.TextureNone;
        }
    }

    /**
     * Releases the current binding and destroys the surface and context if they were made, then
     * terminates the display. The fields are reset even when a call throws, so start can run
     * again.
     */
    public void finish() {
        try {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        surface = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
        display = EGL14.EGL_NO_DISPLAY;
    }
}
