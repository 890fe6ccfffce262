/*
 * Launches an installed app named by the link. If that app has no launch intent, it opens a
 * fallback URL in its place.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cysavik.c2wsdk.beans.Campana;

public class OtherAppStrategy extends WebParserStrategy{

	@Override
	public boolean apply() throws Exception {
		String pkg = null;
		String url = null;
		try{
			if (getUrl() != null) {
				//nos puede enviar un package name con una url posterior
				//que se abre en caso de que no tenga instalado el packageName
				String[] separ = getUrl().split("<separatedC2W>");
				pkg = separ[0];
				if (separ.length>1) {
					url = separ[1];
				}
			}
			if (pkg != null) {
				PackageManager manager = activity.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(pkg);
				if (i == null) {
					// Throwing here sends a missing launch intent into the same fallback path as
					// an unknown package.
					throw new PackageManager.NameNotFoundException();
				}
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				activity.startActivity(i);
			}
		}catch (PackageManager.NameNotFoundException e) {
			// With no fallback URL, a missing app does nothing.
			if (url != null) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(browserIntent);
			}
		}catch (Exception e) {
		}
		
		// Any other error is swallowed, so the result is true whatever happened.
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.OTHER_APP;
	}

}
