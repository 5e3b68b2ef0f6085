// Stand-in for org.webrtc.EglBase (io.github.webrtc-sdk:android, Android native code): no EGL
// context is made; its Context is the handle shared by the renderers, codecs and capture helper.
package org.webrtc;

public class EglBase {

    public static final class Context {
        private Context() {
        }
    }

    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
