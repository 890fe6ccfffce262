package com.cysavik.CysaVik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Utilidades de la app; hideMediaFolder viene del SDK.
 */
public class AppUtils extends com.cysavik.c2wsdk.utils.AppUtils {

	/** Quita el .nomedia de la carpeta para que la galeria vuelva a mostrar su contenido. */
	public static void showMediaFolder(File folder) {
		File nomedia = new File(folder, ".nomedia");
		// The result of delete is ignored; if it fails, the folder stays hidden from the gallery.
		if (nomedia.exists()) nomedia.delete();
	}

	/**
	 * Llama al numero: con direct la llamada sale directamente (ACTION_CALL), si no se abre el
	 * marcador con el numero puesto.
	 */
	public static void callToNumber(Activity activity, String phone, boolean direct) {
		// The phone goes into the tel: URI unencoded. ACTION_CALL needs the CALL_PHONE permission;
		// ACTION_DIAL does not.
		Intent intent = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		activity.startActivity(intent);
	}

	/** Reproduce el audio raw resId solo si el telefono tiene el sonido activado (modo normal). */
	public static void playResourceAudioIfAudioEnabled(Context ctx, int resId) {
		try {
			AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			// Silent and vibrate modes play nothing.
			if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
			// create returns null when the resource cannot be played.
			MediaPlayer mp = MediaPlayer.create(ctx, resId);
			if (mp == null) return;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Releasing on completion frees the player, since nothing else keeps a
					// reference to it.
					player.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			C2WLog.e("AppUtils", "playResourceAudioIfAudioEnabled: " + e.toString());
		}
	}

}
