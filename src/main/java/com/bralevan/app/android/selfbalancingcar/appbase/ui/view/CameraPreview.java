package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressLint("NewApi")
public class CameraPreview extends SurfaceView {

    private SurfaceHolder holder;
    private Camera camera;
    public Context context ;

    public CameraPreview(Context context) {
        super(context);
        // Opens the camera on construction. The surface callback then owns it, releases it when
        // the surface is destroyed and opens it again when the surface is created again.
        camera=Camera.open();
        // Turns the preview 90 degrees for a portrait screen.
        camera.setDisplayOrientation(90);
        holder = this.getHolder();
        holder.addCallback(new CameraSurfaceCallback(camera));
        // Old platform levels need push buffers for a camera preview; newer levels set this
        // automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    class CameraSurfaceCallback implements SurfaceHolder.Callback{
        private Camera camera;
        public CameraSurfaceCallback(Camera camera){
            this.camera=camera;
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is already gone when attaching the display failed.
            if (camera == null) return;
            camera.stopPreview();
            camera.release();
            camera=null;

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // A surface created again, e.g. when the page shows again, gets the camera back
                // that its destruction released.
                if (camera == null) {
                    camera = Camera.open();
                    if (camera != null) camera.setDisplayOrientation(90);
                }
                if(camera!=null)camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
                camera.release();
                // Cleared so that surfaceChanged skips starting a preview.
                camera=null;
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            if(camera!=null)   camera.startPreview();
        }

    }
}
