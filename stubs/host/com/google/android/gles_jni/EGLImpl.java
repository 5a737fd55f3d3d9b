/*
 * Stand-in for the device's GPU driver under Robolectric. Robolectric never loads javax.* classes
 * into its sandbox, so EGLContext.getEGL() makes this class's instance outside it, from the test
 * class path, where this class comes before android-all's native-backed one. It answers the EGL10
 * calls that the game makes as a device with a few configs of different colour, depth and stencil
 * sizes would. Nothing is drawn; the calls that the game doesn't make are not supported.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /** The attributes that each config has, and the values of the device's configs. */
    private static final int[] ATTRIBUTES = {
            EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
            EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES,
            EGL_RENDERABLE_TYPE, EGL10.EGL_CONFIG_CAVEAT };
    /**
     * These five configs are fixed here, whereas Android's EGLImpl lists whatever configs the
     * device's driver reports.
     */
    private static final int[][] CONFIG_VALUES = {
            { 5, 6, 5, 0, 0, 0, 0, 0, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE },
            { 8, 8, 8, 8, 24, 8, 0, 0, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE },
            { 5, 6, 5, 0, 16, 0, 0, 0, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE },
            { 8, 8, 8, 0, 24, 0, 0, 0, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE },
            { 8, 8, 8, 8, 24, 8, 1, 4, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE } };

    private final EGLDisplay mDisplay = new EGLDisplayImpl(1);
    private final List<EGLConfig> mConfigs = new ArrayList<EGLConfig>();
    private final Set<Object> mLive = new HashSet<Object>();
    private boolean mInitialized = false;
    private int mError = EGL10.EGL_SUCCESS;
    private long mNextHandle = 100;

    public EGLImpl() {
        for (int i = 0; i < CONFIG_VALUES.length; i++) {
            mConfigs.add(new EGLConfigImpl(i + 1));
        }
    }

    private boolean fail(int error) {
        mError = error;
        return false;
    }

    private boolean ready(EGLDisplay display) {
        return mDisplay.equals(display) ? (mInitialized || fail(EGL10.EGL_NOT_INITIALIZED)) : fail(EGL10.EGL_BAD_DISPLAY);
    }

    @Override
    public int eglGetError() {
        int error = mError;
        mError = EGL10.EGL_SUCCESS;
        return error;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL10.EGL_DEFAULT_DISPLAY ? mDisplay : EGL10.EGL_NO_DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (!mDisplay.equals(display)) {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        mInitialized = true;
        if (majorMinor != null) {
            // The version is always 1.4 in this stub, whereas Android's reports what the driver
            // supports.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        if (!mDisplay.equals(display)) {
            return fail(EGL10.EGL_BAD_DISPLAY);
        }
        mInitialized = false;
        mLive.clear();
        return true;
    }

    /** Configs whose sizes are at least those asked for, whose type bits hold those asked for, and whose other attributes match exactly. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (!ready(display)) {
            return false;
        }
        int found = 0;
        for (int c = 0; c < CONFIG_VALUES.length; c++) {
            boolean matches = true;
            for (int i = 0; attribList != null && attribList[i] != EGL10.EGL_NONE; i += 2) {
                int index = indexOf(attribList[i]);
                if (index < 0) {
                    // Any attribute outside the ten in ATTRIBUTES fails here with
                    // EGL_BAD_ATTRIBUTE, such as EGL_SURFACE_TYPE, which a real driver accepts.
                    return fail(EGL10.EGL_BAD_ATTRIBUTE);
                }
                int have = CONFIG_VALUES[c][index];
                int want = attribList[i + 1];
                if (attribList[i] == EGL_RENDERABLE_TYPE) {
                    matches &= (have & want) == want;
                } else if (attribList[i] == EGL10.EGL_CONFIG_CAVEAT) {
                    matches &= have == want;
                } else {
                    matches &= have >= want;
                }
            }
            if (matches) {
                if (configs != null && found < configSize) {
                    // Matches come back in table order, not sorted by the EGL selection rules that
                    // a real eglChooseConfig applies.
                    configs[found] = mConfigs.get(c);
                }
                found++;
            }
        }
        numConfig[0] = configs == null ? found : Math.min(found, configSize);
        return true;
    }

    private static int indexOf(int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if (ATTRIBUTES[i] == attribute) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (!ready(display)) {
            return false;
        }
        int c = mConfigs.indexOf(config);
        if (c < 0) {
            return fail(EGL10.EGL_BAD_CONFIG);
        }
        int index = indexOf(attribute);
        if (index < 0) {
            return fail(EGL10.EGL_BAD_ATTRIBUTE);
        }
        value[0] = CONFIG_VALUES[c][index];
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        if (!ready(display)) {
            return EGL10.EGL_NO_CONTEXT;
        }
        if (!mConfigs.contains(config)) {
            fail(EGL10.EGL_BAD_CONFIG);
            return EGL10.EGL_NO_CONTEXT;
        }
        EGLContext context = new EGLContextImpl(mNextHandle++);
        mLive.add(context);
        return context;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        if (!ready(display)) {
            return EGL10.EGL_NO_SURFACE;
        }
        if (!mConfigs.contains(config)) {
            fail(EGL10.EGL_BAD_CONFIG);
            return EGL10.EGL_NO_SURFACE;
        }
        if (nativeWindow == null) {
            fail(EGL10.EGL_BAD_NATIVE_WINDOW);
            return EGL10.EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
        mLive.add(surface);
        return surface;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (!ready(display)) {
            return false;
        }
        boolean release = EGL10.EGL_NO_CONTEXT.equals(context) && EGL10.EGL_NO_SURFACE.equals(draw) && EGL10.EGL_NO_SURFACE.equals(read);
        if (!release && !mLive.contains(context)) {
            return fail(EGL10.EGL_BAD_CONTEXT);
        }
        if (!release && (!mLive.contains(draw) || !mLive.contains(read))) {
            return fail(EGL10.EGL_BAD_SURFACE);
        }
        // Only the handles are checked and nothing becomes current, unlike Android's, which binds
        // the context to the thread.
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        // Nothing is presented, whereas Android's posts the surface's buffer to the window.
        return ready(display) && (mLive.contains(surface) || fail(EGL10.EGL_BAD_SURFACE));
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return ready(display) && (mLive.remove(surface) || fail(EGL10.EGL_BAD_SURFACE));
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return ready(display) && (mLive.remove(context) || fail(EGL10.EGL_BAD_CONTEXT));
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not on this stand-in device");
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        // This and the other calls below throw in this stub, whereas Android's pass them to the
        // driver.
        throw unsupported();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        throw unsupported();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        throw unsupported();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        throw unsupported();
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        throw unsupported();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw unsupported();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw unsupported();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw unsupported();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw unsupported();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw unsupported();
    }

    @Override
    public boolean eglReleaseThread() {
        throw unsupported();
    }

    @Override
    public boolean eglWaitGL() {
        throw unsupported();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw unsupported();
    }
}
