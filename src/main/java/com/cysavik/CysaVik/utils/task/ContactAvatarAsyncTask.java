/*
 * Runs a background step that resolves a contact and an ImageView, then draws the contact's avatar
 * on the UI thread with ImageUtils.displayImage. The contact comes either from a numeric id looked
 * up through the application or from a Contacto passed directly. The background step only stores
 * the two fields, and onPostExecute reads them, so nothing is shown unless both were set.
 */
package com.cysavik.CysaVik.utils.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.ImageUtils;

public class ContactAvatarAsyncTask extends AsyncTask<Object, Integer, Bitmap> {

    private static final String TAG = "CysaVik-" + ContactAvatarAsyncTask.class.getSimpleName();
    private Contacto contact;
    private ImageView imgAvatar;
    /**
     * Avatar side in pixels is 48 density-independent units times the screen density, so 96 at
     * density 2.0; it is computed once, when the class loads.
     */
    public static int AVATAR_HEIGHT = (int) (48f * ChadApplication.INSTANCE.getResources().getDisplayMetrics().density);
    public static int AVATAR_WIDTH = AVATAR_HEIGHT;

    @Override
    protected Bitmap doInBackground(Object... datos) {
        // datos[0] may be an Integer id or a Contacto, and any other type leaves contact
        // unchanged; datos must hold at least two entries or the indexing below throws.
        if (datos[0] instanceof Integer) {
            int contactId = (Integer) datos[0];
            contact = ChadApplication.INSTANCE.getContacto(contactId);
        } else if (datos[0] instanceof Contacto) {
            contact = (Contacto)datos[0];
        }

        if (datos[1] instanceof ImageView) {
            imgAvatar = (ImageView)datos[1];
        }

        if (contact != null && imgAvatar == null) {
            return null;
        }
        // No bitmap is produced on any path, so onPostExecute receives null and loads the image
        // itself.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmapAvatar) {
        try {
            super.onPostExecute(bitmapAvatar);
            if (contact != null && imgAvatar != null ) {
                ImageUtils.displayImage(contact, imgAvatar);
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }
    }
}
