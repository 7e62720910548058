package taldelin.wedmingo.view.dookdik

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import com.google.gson.Gson
import taldelin.wedmingo.models.DookdikMeta
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The dookdik view of one event, made from the event's meta.json at metaPath.
 *
 * The AR engine and camera that would draw the listed images over the camera picture are a device
 * part and are not here: this is a plain stand-in that only reads the meta and clears the
 * surface to a colour with OpenGL ES 2.
 */
class GLView(context: Context, metaPath: String) : GLSurfaceView(context) {

    private val meta: DookdikMeta? = Gson().fromJson(File(metaPath).readText(), DookdikMeta::class.java)

    init {
        Log.d(TAG, "meta.json updated at ${meta?.updated} with ${meta?.images?.size ?: 0} images")
        setEGLContextClientVersion(2)
        setRenderer(ClearRenderer())
    }

    private class ClearRenderer : GLSurfaceView.Renderer {

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    companion object {
        private val TAG: String = GLView::class.java.simpleName
    }
}
