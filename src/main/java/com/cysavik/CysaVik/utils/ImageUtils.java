/*
 * Turns conversation and contact avatars into image-loader URIs and shows or loads them through
 * the shared Universal Image Loader instance. Each lookup tries a local file first; for contacts
 * it then tries the system contacts provider. Otherwise it falls back to one of two drawable
 * resources, chosen by the cargandoLista flag. Asynchronous displays share one listener, which
 * fades each URI in only the first time and clears the memory cache after an out-of-memory
 * failure. The class also evicts cached entries by URI prefix and draws rounded-corner copies of
 * bitmaps.
 */
package com.cysavik.CysaVik.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageUtils {

	/**
	 * getInstance returns the library singleton. It must be initialised with a configuration
	 * before any display or load call here.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Every asynchronous display uses this one listener instance, so all views share its record of
	 * URIs already shown.
	 */
	private static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public static void displayImage(Conversacion conv, Contacto contacto, ImageView avatar) {
		displayImage(conv, contacto, avatar, false);
	}

	public static void displayImage(Conversacion conv, Contacto contacto, ImageView avatar, boolean cargandoLista) {
		// A private conversation, or no conversation, uses the contact avatar when a contact is
		// given. Any other case uses the conversation avatar; if both arguments are null, that
		// path ends in the drawable fallback.
		if ((conv == null || conv.isTipo(Conversacion.TIPO.PRIVADO)) && contacto != null) {
			displayImage(contacto, avatar, cargandoLista);
		} else {
			displayImage(conv, avatar, cargandoLista);
		}
	}

	public static void displayImage(Conversacion conv, ImageView avatar) {
		displayImage(conv, avatar, false);
	}

	public static void displayImage(Conversacion conv, ImageView avatar, boolean cargandoLista) {
		String uri = getConversacionUri(conv, cargandoLista);

		// With null options the loader uses its default display options.
		imageLoader.displayImage(uri, avatar, null, animateFirstListener);
	}

	public static void displayImage(File f, ImageView avatar) {
		String uri = "file://" + f.getAbsolutePath();

		imageLoader.displayImage(uri, avatar, null, animateFirstListener);
	}

	public static void displayImage(Contacto contacto, ImageView avatar) {
		displayImage(contacto, avatar, false);
	}

	public static void displayImage(Contacto contacto, ImageView avatar, boolean cargandoLista) {
		String uri = getContactUri(contacto, cargandoLista);
		imageLoader.displayImage(uri, avatar, null, animateFirstListener);
	}

	public static String getConversacionAvatarPath(Conversacion conv) {
		return getConversacionAvatarPath(conv, AppConstants.FILE_AVATAR);
	}

	public static String getConversacionAvatarPath(Conversacion conv, File directorio) {
		String res = null;
		if (directorio != null && conv != null && conv.getCodigo() != null) {
			// Takes the code before the first '@' and turns every '#' into '_'. For example, code
			// "ab#12@host" in directory d gives "d/ab_12.jpg".
			res = directorio.getAbsolutePath() + File.separator + conv.getCodigo().split("@")[0].replace("#", "_") + ".jpg";
		}

		return res;
	}

	private static String getConversacionUri(Conversacion conv) {
		return getConversacionUri(conv, false);
	}

	/**
	 * Uses the avatar file only if it exists on disk. A null path (no directory, conversation or
	 * code) and a missing file both fall back to the same drawable pair, chosen by cargandoLista.
	 */
	private static String getConversacionUri(Conversacion conv, boolean cargandoLista) {
		String uri;
		String fileAvatar = getConversacionAvatarPath(conv);
		if (fileAvatar != null) {
			File f = new File(fileAvatar);
			if (f.exists()) {
				uri = "file://" + fileAvatar;
			} else if (cargandoLista) {
				uri = "drawable://2130837707";
			} else {
				uri = "drawable://2130837706";
			}
		} else {
			if (cargandoLista) {
				uri = "drawable://2130837707";
			} else {
				uri = "drawable://2130837706";
			}
		}
		return uri;
	}

	public static String getContactUri(Contacto contacto) {
		return getContactUri(contacto, false, true);
	}

	public static String getContactUri(Contacto contacto, boolean cargandoLista) {
		return getContactUri(contacto, cargandoLista, true);
	}

	/**
	 * Resolution order: contacto.getAvatar() as a path; then "<id>.<avatar>.jpg" in
	 * AppConstants.FILE_AVATAR; then a contacts-provider URI built from the person id; then a
	 * drawable fallback. When buscarPorNombre is false, the provider step is skipped.
	 */
	public static String getContactUri(Contacto contacto, boolean cargandoLista, boolean buscarPorNombre) {
		String uri;
		if (contacto != null && contacto.getAvatar() != null) {
			// Buscamos un avatar personalizado si lo hay
			// / data / 1435699706175. 27682209 .jpg

			String pathFichero = null;
			File f = new File(contacto.getAvatar());
			if (f.exists()) {
				// exite contacto.getAvatar()
				pathFichero = f.getAbsolutePath();
			} else {
				// FILE_AVATAR

				String nombre = contacto.getId() + "." + contacto.getAvatar() + ".jpg";
				String rutaCompleta = AppConstants.FILE_AVATAR + File.separator + nombre;
				f = new File(rutaCompleta);
				if (f.exists()) {
					pathFichero = f.getAbsolutePath();
				}
			}

			if (pathFichero != null) {
				// Existe una imagen local
				uri = "file://" + pathFichero;
			} else {
				// Realizamos una busqueda por personId
				Uri ur = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacto.getPersonId());
				// This branch returns the provider URI without checking that a photo exists. The
				// branch with no avatar value does check, by opening the photo stream.
				if (ur == null || !buscarPorNombre) {
					if (cargandoLista) {
						uri = "drawable://2130837594";
					} else {
						uri = "drawable://2130837593";
					}
				} else {
					uri = ur.toString();
				}
			}
		} else {
			// With no contact, or with the provider lookup turned off, the method goes straight to
			// the drawable pair.
			if (contacto == null || !buscarPorNombre) {
				if (cargandoLista) {
					uri = "drawable://2130837594";
				} else {
					uri = "drawable://2130837593";
				}
			} else {
				uri = null;
				try {
					Uri ur = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacto.getPersonId());
					// A non-null stream shows the contact has a photo, and only then is the
					// provider URI used. Any exception is reported and leaves uri null, which
					// selects the drawable fallback.
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ChadApplication.INSTANCE.getContentResolver(), ur);
					if (input != null) {
						uri = ur.toString();
						input.close();
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				}
				if (uri == null) {
					if (cargandoLista) {
						uri = "drawable://2130837594";
					} else {
						uri = "drawable://2130837593";
					}
				}
			}
		}
		return uri;
	}

	public static Bitmap getImage(Conversacion conv, Contacto c) {
		return getImage(conv, c, null);
	}

	public static Bitmap getImage(Conversacion conv, Contacto c, ImageSize targetImageSize) {
		// Unlike displayImage, this method dereferences conv directly, so conv must not be null.
		if (conv.isTipo(Conversacion.TIPO.PRIVADO)) {
			return getImage(c, targetImageSize);
		} else {
			return getImageConv(conv, targetImageSize);
		}
	}

	public static Bitmap getImage(Contacto contacto, ImageSize targetImageSize) {
		String uri = getContactUri(contacto);

		// loadImageSync blocks the calling thread until the bitmap is decoded. The contact URI is
		// resolved with cargandoLista false and the provider lookup on.
		return imageLoader.loadImageSync(uri, targetImageSize);
	}

	public static Bitmap getImageConv(Conversacion conv) {
		return getImageConv(conv, null);
	}

	public static Bitmap getImageConv(Conversacion conv, ImageSize targetImageSize) {

		String uri = getConversacionUri(conv);

		return imageLoader.loadImageSync(uri, targetImageSize);
	}

	public static Bitmap getBestImage(File f, int defaultSize) {
		return getBestImage(f, defaultSize, false);
	}

	/**
	 * Tries smaller target sizes until one decodes. When alReves is true it first tries the
	 * natural size, then defaultSize, then 90%, 80% and 50% of it; for 200 that is 200, 180, 160
	 * and 100. A step whose size truncates to 0 is skipped, so defaultSize 1 makes only the 1x1
	 * attempt.
	 */
	public static Bitmap getBestImage(File f, int defaultSize, boolean alReves) {
		String uri = "file://" + f.getAbsolutePath();
		Bitmap bm = null;

		if (alReves) {
			bm = getImage(uri, null);
		}

		if (bm == null) {
			bm = getImage(uri, new ImageSize(defaultSize, defaultSize));
		}

		if (bm == null) {
			int finalSize = (int) (defaultSize * 0.9);
			if (finalSize > 0) {
				bm = getImage(uri, new ImageSize(finalSize, finalSize));
			}
		}

		if (bm == null) {
			int finalSize = (int) (defaultSize * 0.8);
			if (finalSize > 0) {
				bm = getImage(uri, new ImageSize(finalSize, finalSize));
			}
		}

		if (bm == null) {
			int finalSize = (int) (defaultSize * 0.5);
			if (finalSize > 0) {
				bm = getImage(uri, new ImageSize(finalSize, finalSize));
			}
		}

		return bm;
	}

	/**
	 * With no target size the loader decodes without a requested size limit.
	 */
	public static Bitmap getImage(File f) {
		return getImage("file://" + f.getAbsolutePath(), null);
	}

	public static Bitmap getImage(File f, int w, int h) {
		String uri = "file://" + f.getAbsolutePath();

		return getImage(uri, new ImageSize(w, h));
	}

	public static Bitmap getImage(String uri, ImageSize imageSize) {
		return imageLoader.loadImageSync(uri, imageSize);
	}

	public static Bitmap getImage(int id) {
		return getImage(id, null);
	}

	public static Bitmap getImage(int id, ImageSize imageSize) {
		String uri = "drawable://" + id;
		return imageLoader.loadImageSync(uri, imageSize);
	}

	public static void removeImage(Contacto contacto) {
		String uri = getContactUri(contacto);

		removeImage(uri);
	}

	public static void removeImageFile(String pathFile) {
		String uri = "file://" + pathFile;
		removeImage(uri);
	}

	public static void removeImage(String uri) {
		try {
			// leer la lista de imagenes en caché
			Collection<String> keys = imageLoader.getMemoryCache().keys();
			// Matches by prefix because the library's memory-cache keys add size details after the
			// URI, so one URI can have several cached entries.
			for (String key : keys) {
				if (key.startsWith(uri)) {
					imageLoader.getMemoryCache().remove(key);
				}
			}

		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "ImageUtils.removeImage: ");
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Records each URI that has faded in once. Entries are only added, so later displays of
		 * the same URI appear without animation.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				// The cast holds for every displayImage call here, because each one passes an
				// ImageView.
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason fail) {
			FailReason.FailType failType = fail.getType();
			// Clearing the whole memory cache frees bitmaps so that later loads can succeed. Other
			// failure types are ignored.
			if (failType.equals(FailReason.FailType.OUT_OF_MEMORY)) {
				imageLoader.clearMemoryCache();
			}
		}
	}

	/**
	 * Returns a new ARGB_8888 copy with corners of radius pixels dp, converted to screen pixels;
	 * 10 on a density-2.0 screen gives 20 px. A null input is returned as null. Out of memory
	 * returns null, and any other exception returns the original input.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels) {

		Bitmap output = input;

		if (input != null) {
			try {
				Bitmap rounded = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(rounded);

				// Under SRC_IN only the alpha of this colour matters, so its grey value never
				// shows.
				final int color = 0xff424242;
				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
				final RectF rectF = new RectF(rect);
				// The int cast truncates the converted radius to whole pixels before it is stored
				// as a float.
				final float roundPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(color);
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				// SRC_IN keeps the input bitmap only where the rounded rectangle was drawn, so the
				// corners outside it stay transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				canvas.drawBitmap(input, rect, rect, paint);
				output = rounded;

			} catch (OutOfMemoryError e) {
				C2WLog.e("CysaVik", "getRoundedCornerBitmap: " + e.getMessage());
				output = null;
			} catch (Exception e) {
				C2WLog.e("CysaVik", "getRoundedCornerBitmap: " + e.getMessage());
			}
		}

		return output;
	}

}
