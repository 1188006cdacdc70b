package com.veltelin.abcco40.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;

import com.veltelin.abcco40.R;

import java.io.File;

public class ChequeViewer extends Activity {

    /**
     * Always recycles a non-null input, so callers must not reuse bmp. Returns null for null
     * input, or when the width is under 1920 or the height is under 1080.
     */
    public Bitmap cropCheque(final Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap resizedBitmap = null;
        Bitmap croppedBitmap;

        if(bmp.getWidth()>= 1920 && bmp.getHeight() >= 1080) {
            Matrix matrix = new Matrix();
            // The image is scaled to exactly 1920x1080, so the crop below gets a fixed 840x90
            // strip at x=160, y=700.
            matrix.postScale(1920f / width, 1080f / height);

            // create the new Bitmap object
            resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);

            // cut out a strip near the bottom of the scaled image
            croppedBitmap =  Bitmap.createBitmap(resizedBitmap, 160, resizedBitmap.getHeight()-380, resizedBitmap.getWidth()-1080, 90);
        } else {
            croppedBitmap = null;
        }

        // cleanup
        if (resizedBitmap != null) {
            resizedBitmap.recycle();
        }
        bmp.recycle();

        return croppedBitmap;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cheque_view);
        //get the file out of the intent
        File imgFile = (File) getIntent().getSerializableExtra("file");
        //if the file exists and is not empty
        if (imgFile != null && imgFile.length() > 0) {
            //get the bitmap by path
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());

            //find the image view on the UI
            //load the bitmap into it

            try {
                ImageView viewer = (ImageView) findViewById(R.id.img);
                // setImageBitmap(null) clears the view when cropCheque returns null.
                viewer.setImageBitmap(cropCheque(bitmap));
            } catch (java.lang.IllegalArgumentException  igae) {
                this.finish();
            }
        }
    }

}
