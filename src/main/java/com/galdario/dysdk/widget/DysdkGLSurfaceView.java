/*
 * Draws nothing. Its renderer only copies the GPU renderer and vendor strings into static fields
 * when the GL surface is created. Both fields stay null until that first onSurfaceCreated, which
 * runs on the GL thread, so readers must handle null. RENDERMODE_WHEN_DIRTY avoids rendering
 * continuous empty frames.
 */
package com.galdario.dysdk.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * 读取GPU渲染器和厂商信息，手机号登录时上报
 */
public class DysdkGLSurfaceView extends GLSurfaceView {

    public static String renderer;
    public static String vendor;

    public DysdkGLSurfaceView(Context context) {
        super(context);
        setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer = gl.glGetString(GL10.GL_RENDERER);
                vendor = gl.glGetString(GL10.GL_VENDOR);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
