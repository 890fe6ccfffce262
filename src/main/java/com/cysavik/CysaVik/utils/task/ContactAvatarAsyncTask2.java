/*
 * Loads a contact's avatar bitmap off the UI thread at a fixed square size and sets it on an
 * ImageView once it is ready. The constructor captures the contact and a weak reference to the
 * view, so the task does not keep the view alive and skips it if it has been collected by the time
 * the result arrives. A cancelled task or a null bitmap leaves the view untouched.
 */
package com.cysavik.CysaVik.utils.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;

public class ContactAvatarAsyncTask2 extends AsyncTask<Object, Integer, Bitmap> {

    private static final String TAG = "CysaVik-" + ContactAvatarAsyncTask.class.getSimpleName();
    private Contacto contact;
    private final WeakReference<ImageView> imageViewReference;
    public static int AVATAR_HEIGHT = (int) (48f * ChadApplication.INSTANCE.getResources().getDisplayMetrics().density);
    public static int AVATAR_WIDTH = AVATAR_HEIGHT;

    public ContactAvatarAsyncTask2 (ImageView imageView, Contacto newcont) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        contact = newcont;
    }

    @Override
    protected Bitmap doInBackground(Object... datos) {
        // Requests the image at AVATAR_WIDTH by AVATAR_HEIGHT; with no contact the result is null
        // and onPostExecute returns early.
        return (contact != null && imageViewReference != null ? ImageUtils.getImage(contact, new ImageSize(AVATAR_WIDTH, AVATAR_HEIGHT)) : null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            if (isCancelled() || bitmap == null) {
                return;
            }

            super.onPostExecute(bitmap);
            if (imageViewReference != null) {
                // get() returns null once the view has been garbage collected, which skips the
                // update.
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // Caps the view's size at the bitmap's own dimensions, for example 96 by 96 at
                    // density 2.0.
                    imageView.setMaxWidth(bitmap.getWidth());
                    imageView.setMaxHeight(bitmap.getHeight());
                }
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }
    }
}
