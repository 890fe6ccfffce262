/*
 * Downloads one file through DownloadUtils and, when an expected value is given, checks its MD5.
 * For group avatars it also refreshes cached images and broadcasts the avatar change. execute
 * leaves the outcome in fileDownloaded, which postExecute turns into a success flag.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.utils.FileUtils;
import com.cysavik.CysaVik.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class WSDownloadFileCommand extends Command {
	private File fileDownloaded;
	private String tipo;
	private String nombre;
	private Boolean groupAvatar;
	private Boolean groupMedia;
	private Boolean force;
	private Integer mId;
	private Handler handler;
	private String md5Value;

	/**
	 * Parameters are positional: indices 0 to 5 are required and must have the cast types shown,
	 * index 6 is an optional Handler and index 7 an optional expected MD5 string.
	 */
	public WSDownloadFileCommand(Context context, Object... params) {
		super(context);
		this.tipo = (String)params[0];
		this.nombre = (String)params[1];
		this.groupAvatar = (Boolean)params[2];
		this.groupMedia = (Boolean)params[3];
		this.force = (Boolean)params[4];
		this.mId = (Integer)params[5];
		if (params.length > 6)
			this.handler = (Handler) params[6];
		if (params.length > 7)
			this.md5Value = (String) params[7];
	}

	@Override
	public void preExecute() {

	}

	@Override
	public void execute() {
		fileDownloaded = DownloadUtils.dFile(tipo, nombre, null, groupAvatar, groupMedia, force, handler);
		if (fileDownloaded != null && fileDownloaded.getPath() != null && md5Value != null) {
			try (FileInputStream fis = new FileInputStream(fileDownloaded)) {
		        // Hex.encodeHex yields lowercase hex and equals is case-sensitive, so the expected
		        // value must be lowercase to match.
		        String fMd5File = new String(Hex.encodeHex(DigestUtils.md5(fis)));
		        if (fMd5File != null && !fMd5File.equals(md5Value)) {
		        	// On a mismatch the file is deleted and the reference cleared, so the avatar
		        	// and scan steps are skipped and postExecute returns false.
		        	fileDownloaded.delete();
		        	fileDownloaded = null; 
		        	ConnectorManager.notificarTexto("MD5 no coincide al descargar fichero: md5 calculado: " +fMd5File+ " <> md5 original: "+ md5Value);
		        }
			}
			catch(Exception ex) {
				ConnectorManager.notificarExcepcion(ex);
			}
		}
		if (fileDownloaded != null && groupAvatar) {
			if (fileDownloaded != null && fileDownloaded.exists() && fileDownloaded.length() > 100000)
				getApplication().updateSizeAvatar(fileDownloaded);
			ImageUtils.removeImageFile(fileDownloaded.getAbsolutePath());
			// Derives the group code from the file name; for example "12_34.jpg" becomes "12#34"
			// before the group domain suffix is appended.
			String codigoConv = nombre.replace("_", "#");
			codigoConv = codigoConv.replace(".jpg", "")+"@groups.messaging.example";

			Intent i = new Intent(IntentConstants.CONTACT_AVATAR_APP_UPDATED);
			i.putExtra("codigo", codigoConv);
			sendBroadcast(i);
		}
		
		if (fileDownloaded != null && fileDownloaded.getPath() != null)
			FileUtils.scanFile(getApplicationContext(), fileDownloaded);

	}

	@Override
	public Object postExecute() {
		// True only when a file reference survived the checks and the file is still on disk.
		return (fileDownloaded != null && fileDownloaded.exists()) ? true : false;
	}

}
