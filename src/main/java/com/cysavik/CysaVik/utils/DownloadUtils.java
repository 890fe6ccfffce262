/*
 * Moves media files between the app and its server: multipart uploads that report progress,
 * downloads with retries, and lookups for local paths and remote URLs. Uploads turn a Bundle of
 * extras into a controller query string and return the server's reply text, or "ERROR". Downloads
 * take the public dFile or dContactAvatar entry points, then the private retry loop, then one of
 * two HTTP download methods, and they read the integer status codes declared at the top of the
 * class. After that, a file may be checked against an expected MD5 and moved from a temporary
 * name. Local file paths are checked with isInsideDir so a name cannot point outside its media
 * folder.
 */
package com.cysavik.CysaVik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.TransferFileStatus;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.URLConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownloadUtils 
{
	private static final String 	TAG = "CysaVik-DownloadUtils";
	/**
	 * Status codes returned by the private download methods; the retry loop in dFile only retries
	 * on ERROR_SERVER, and callers treat ERROR_FILE_EXISTS as success because the file is already
	 * on disk.
	 */
	private static int ERROR_SERVER = -1;
	private static int ERROR_FILE_EXISTS = -2;
	private static int ERROR_FILE_NOT_FOUND = -3;
	private static int OK = 0;
	
	/**
	 * Only MAX_RETRIES_3G is read by the retry loop below, which caps a download at three
	 * attempts.
	 */
	public static int MAX_RETRIES_3G = 3;
	public static int MAX_RETRIES_WIFI = 10;
	
	@SuppressWarnings("deprecation")
	public static String uploadFile(final ChadApplication chadApp, Bundle extras, final Handler handler) 
	{
		String nombre = extras.getString("body");
		String path = extras.getString("path");
		String thumbPath = extras.getString("thumbPath");
		
		String md5File = extras.getString("md5File");
		String md5Thumb = extras.getString("md5Thumb");
		
		String params = "?cmd=uploadFile";
        
        boolean audioFile = extras.getBoolean("audioFile", false);
        if (audioFile)
        {
        	params = "?cmd=uploadAudioFile";
        }
        
        // A boolean true gives groupMedia=1; otherwise a string extra under the same key, if
        // present, is passed through as it stands.
        boolean groupMedia = extras.getBoolean("groupMedia", false);
        if (groupMedia)
        	params = params + "&groupMedia=1";
        else
        {
        	String groupMedia2 = extras.getString("groupMedia");
        	if (groupMedia2 != null)
        		params = params + "&groupMedia=" + groupMedia2;
        }
        
        // The avatar flags append imageGroup and groupMedia after any groupMedia added above, so
        // the query can carry the key twice; for example groupMedia=true with profileAvatar gives
        // "&groupMedia=1&imageGroup=1&groupMedia=0".
        boolean avatarGroup = extras.getBoolean("groupAvatar", false);
        if (avatarGroup)
        {
        	params = params + "&imageGroup=1";
        	params = params + "&groupMedia=1";
        }
        
        boolean avatarProfile = extras.getBoolean("profileAvatar", false);
        if (avatarProfile)
        {
        	params = params + "&imageGroup=1";
        	params = params + "&groupMedia=0";
        }
        
        // User fields are added only when a user is set; userId is left out while it holds the -1
        // sentinel, and phone and sequential id go through formatNullStringBase64.
        if(chadApp.getUser_2() != null)
		{
        	if(chadApp.getUser_2().getUserId() != -1)
				params = params + "&userId=" + chadApp.getUser_2().getUserId();
        	params = String.format("%s&userPhone=%s", params, StringUtils.formatNullStringBase64(chadApp.getUser_2().getUserPhone() ));
			params = String.format("%s&sequentialId=%s", params, StringUtils.formatNullStringBase64(chadApp.getUser_2().getSequentialId()));
		}
        params = String.format("%s&fileName=%s", params, nombre);
        
        if (md5File != null)
        	params = String.format("%s&md5File=%s", params, md5File);
        
        if (md5Thumb != null)
        	params = String.format("%s&md5Thumb=%s", params, md5Thumb);
        
        String respuesta = "";
        // For example, with no flags and no user the URL is URL_APP_SERVER +
        // "/controller?cmd=uploadFile&fileName=<body>".
        String url = String.format("%s/%s%s", URLConstants.URL_APP_SERVER, "controller", params);
        
        HttpParams httpparams = new BasicHttpParams();
		httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		httpparams.setParameter("fileName", nombre);
		HttpClient httpClient = new DefaultHttpClient(httpparams); 
        HttpPost post = new HttpPost(url);
        
        try 
		{        	
        	CustomMultiPartEntity builder = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() 
        	{
				
				@Override
				public void transferred(long num, long totalSize) 
				{
					// Progress callback from the entity as bytes are written; for example 512 of
					// 2048 bytes gives 25. Float division by a zero total does not throw, so a
					// zero size cannot crash this callback.
					int percentage = (int)(((float)num / totalSize) * 100);
					Log.e("UploadTrace", "SUBIDO " + num + ", TOTAl: " + totalSize + ", %: " + percentage);
					if (handler != null)
					{
						// Each progress step posts a TransferFileStatus, tagged with the file
						// name, to the caller's handler so the UI thread can show it.
						Message statusMsg = new Message(); 
						statusMsg.obj = new TransferFileStatus(num, totalSize, nombre); 
						handler.sendMessage(statusMsg);
					}
				}
			});  
    			    
			// The main file goes under the part name "audio" or "image", depending on the
			// audioFile flag chosen above for the command.
			if (path != null)
			{
				if (audioFile)
				{
					FileBody bodyAudio = new FileBody(new File(path));
					builder.addPart("audio", bodyAudio);
				}
				else
				{
					FileBody bodyImage = new FileBody(new File(path));
					builder.addPart("image", bodyImage);
				}
			}
			
			if (thumbPath != null)
			{
				FileBody bodyThumbImage = new FileBody(new File(thumbPath));
				builder.addPart("image.thumb", bodyThumbImage);
			}	
			// The total must be set before the post so the listener gets a real size to divide by.
			builder.setTotalSize(builder.getContentLength());
			post.setEntity(builder);
			HttpResponse response = httpClient.execute(post);
			HttpEntity entity = response.getEntity();
			respuesta = EntityUtils.toString(entity);
		} 
		catch (SSLException e) 
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error uploading file: ", false);
			respuesta = "ERROR";
		} 
		catch (Exception e) 
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error uploading file: ");
			respuesta = "ERROR";
		}
				
		return respuesta;
	}
	
	public static String uploadFileNeedtest(final ChadApplication chadApp, Bundle extras, final Handler handler) 
	{
		String nombre = extras.getString("body");
		String path = extras.getString("path");
		String thumbPath = extras.getString("thumbPath");
		
		String tipo = extras.getString("tipo");
		
		RequestParams params = new RequestParams();
		params.add("cmd", "uploadFile");
        
        boolean groupMedia = extras.getBoolean("groupMedia", false);
        if (groupMedia)
        	params.add("groupMedia", "1");
        
        boolean avatarGroup = extras.getBoolean("groupAvatar", false);
        if (avatarGroup)
        {
        	params.add("imageGroup", "1");
        	params.add("groupMedia", "1");
        }
        
        boolean avatarProfile = extras.getBoolean("profileAvatar", false);
        if (avatarProfile)
        {
        	params.add("imageGroup", "1");
        	params.add("groupMedia", "0");
        }
        
        if(chadApp.getUser_2() != null)
		{
        	if(chadApp.getUser_2().getUserId() != -1)
        	{
        		params.add("userId", String.valueOf(chadApp.getUser_2().getUserId()));
        	}
        	params.add("userPhone", StringUtils.formatNullStringBase64(chadApp.getUser_2().getUserPhone() ));
        	params.add("sequentialId", StringUtils.formatNullStringBase64(chadApp.getUser_2().getSequentialId()));
		}
		
        // Makes sure the name carries an extension: tipo "1" adds ".jpg" and any other tipo adds
        // ".mp4", so "clip" with tipo "2" becomes "clip.mp4". Names that already end in .jpg or
        // .mp4 are kept.
        if (!nombre.endsWith(".jpg") && !nombre.endsWith(".mp4"))
        {
        	nombre = nombre + (tipo.equals("1")?".jpg":".mp4");
        }
        params.add("fileName", nombre);
        
        String respuesta = "";
        // The URL embeds the text form of params as built so far, before the file parts below are
        // added.
        String url = String.format("%s/%s?%s", URLConstants.URL_APP_SERVER, "controller", params);
		try 
		{        	
			if (path != null)
			{
				// File parts are added after the URL is built, so they go only in the POST body.
				params.put("image", new File(path));
			}
			
			if (thumbPath != null)
			{
				params.put("image.thumb", new File(thumbPath));
			}	
			// The post runs on this thread, so the server's reply (or "ERROR") is known on return
			String[] reply = { "ERROR" };
			AsyncHttpResponseHandler responseHandler = createHTTPResponseHandler(reply);
			
			AsyncHttpClient mAsyncHttpClient = new SyncHttpClient();
			mAsyncHttpClient.post(url, params, responseHandler);
			
	        respuesta = reply[0];
			
		} 
		catch (Exception e) 
		{
			C2WLog.e(TAG + ConnectorManager.class.toString() , "Error: " + e.getMessage());
			respuesta = "ERROR";
		}
				
		return respuesta;
	}
	
	/**
	 * The handler logs progress and puts the server's reply into reply[0].
	 */
	public static AsyncHttpResponseHandler createHTTPResponseHandler(final String[] reply)
	{
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				Log.e("UploadTrace", "UPLOADED: " + bytesWritten + ", LENGTH: " + totalSize);
			}

			@Override
			public void onSuccess(final String response) {
				super.onSuccess(response);
				reply[0] = response;
			}

			// On failure reply[0] is left unchanged, so the caller keeps its initial "ERROR".
			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
			}
			
			@Override
			public void onFinish() 
			{
				super.onFinish();
			}
		};
		
		return responseHandler;
	}

	/**
	 * Downloads a URL into fileName with Apache HttpClient and no progress reporting, and returns
	 * OK or one of the error codes.
	 */
	private static int donwloadFile(String fileUrl, String fileName, boolean overwrite) 
	{ 
		File file = null;
		int returnFlag = 0;

		FileOutputStream fos = null;
		
		try
        {
            file = new File(fileName);
 
            // Without overwrite, an existing file or a failed createNewFile stops the download
            // with ERROR_FILE_EXISTS, and no request is sent.
            if (!overwrite && file.exists()) return ERROR_FILE_EXISTS;
            if (!overwrite && !file.createNewFile()) return ERROR_FILE_EXISTS;
            
            DefaultHttpClient httpClient = null;
            HttpParams params = new BasicHttpParams();
    		// Connect and read timeouts are both 60 seconds; a timeout raises an exception, which
    		// ends as ERROR_SERVER and may be retried by dFile.
    		HttpConnectionParams.setConnectionTimeout(params, 60000);
    		HttpConnectionParams.setSoTimeout(	params, 60000);
    		httpClient = new DefaultHttpClient(params);
            HttpGet get = new HttpGet(fileUrl);
            // These headers ask proxies and caches not to serve a stored copy.
            get.setHeader("Pragma", "no-cache");
            get.setHeader("Expires", "-1");
            get.setHeader("Cache-Control", "must-revalidate, no-cache, post-check=0, pre-check=0");
            
            HttpResponse httpResponse = null;
            httpResponse = httpClient.execute(get);
            // Any status other than 200 removes the empty file made above and returns
            // ERROR_FILE_NOT_FOUND, which dFile does not retry.
            if(httpResponse==null || httpResponse.getStatusLine().getStatusCode() != 200)
            {
            	ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "fichero no existe: " + fileUrl);
            	if (	file != null && 
						file.exists() && 
						file.isDirectory() == false
					)
				{					
				    file.delete();
				}
            	return ERROR_FILE_NOT_FOUND;
            }
            HttpEntity entity = httpResponse.getEntity();
            // A 200 reply with no entity leaves the file as created, and the method still returns
            // OK.
            if (entity != null) 
            {
            	fos = new FileOutputStream(file);
                entity.writeTo(fos);
            }
        } 
		catch (Exception ex) 
		{
			// On an exception the partial file is deleted so a later attempt without overwrite is
			// not stopped by ERROR_FILE_EXISTS.
			if (	file != null && 
					file.isDirectory() == false
				)
			{					
				Log.e(TAG, "Intentant esborrar");
			    file.delete();
			}
			
			if (file.exists())
			{
				Log.e(TAG, "No s'ha pogut esborrar");
			}
            Log.e(TAG, "Error donwloading file" + ex.getMessage());
            returnFlag = ERROR_SERVER;
        }
		finally
		{
			if (fos != null)
			{
				try 
				{
					fos.close();
				} 
				catch (IOException e) 
				{
					ConnectorManager.notificarExcepcion(e);
				}
			}
			// A return in finally runs after the stream is closed, so an error flag set in the
			// catch block is what the caller gets.
			if (returnFlag != 0) return returnFlag;
		}

		return OK;
	}

	/**
	 * Same contract as donwloadFile, but it uses HttpURLConnection and copies in 4 KB blocks,
	 * posting a TransferFileStatus after each block.
	 */
	private static int donwloadFileWithProgress(String fileUrl, String fileName, boolean overwrite, Handler handler, String nombreWriteProgress) 
	{
		File file = null;

		try
        {
            file = new File(fileName);
 
            if (!overwrite && file.exists()) return ERROR_FILE_EXISTS;
            if (!overwrite && !file.createNewFile()) return ERROR_FILE_EXISTS;
            
            try
            {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
				
				urlConnection.addRequestProperty("Pragma", "no-cache");
				urlConnection.addRequestProperty("Expires", "-1");
				urlConnection.addRequestProperty("Cache-Control", "must-revalidate, no-cache, post-check=0, pre-check=0");
                int responseCode = urlConnection.getResponseCode();
                
                if (responseCode == 200) 
                {
                	// getContentLength gives -1 when the server sends no length; the progress
                	// message passes it on unchanged as the total.
                	int file_size = urlConnection.getContentLength();

                	urlConnection.connect();

                	InputStream is = urlConnection.getInputStream();
                	FileOutputStream fout = new FileOutputStream(file.getAbsolutePath());

                	byte[] buffer = new byte[4096];
                	int bufferLength = 0;
                	int total = 0;
                	while ( (bufferLength = is.read(buffer)) != -1 ) 
                	{
                		fout.write(buffer, 0, bufferLength);
                		// total is cumulative, so after blocks of 4096 and 1000 bytes the handler
                		// sees 4096 and then 5096.
                		total += bufferLength;
                		if (handler != null)
                		{
	            			Message statusMsg = new Message(); 
							statusMsg.obj = new TransferFileStatus(total, file_size, nombreWriteProgress); 
							handler.sendMessage(statusMsg);
	            		}
                	}
                	fout.close();
                	is.close();
                }
                else
                {
                	urlConnection.disconnect();
                	file.delete();
                	return ERROR_FILE_NOT_FOUND;
                }
    			urlConnection.disconnect();
            }
            catch (Exception e) 
            {
				C2WLog.i("tmessages", e.getMessage());
				// The exception is logged and thrown again so the outer catch deletes the partial
				// file and returns ERROR_SERVER.
				throw e;
			} 
            
        } 
		catch (Exception ex) 
		{
			if (	file != null && 
					file.isDirectory() == false
				)
			{					
				Log.e(TAG, "Intentant esborrar");
			    file.delete();
			}
			
			if (file.exists())
			{
				Log.e(TAG, "No s'ha pogut esborrar");
			}
            Log.e(TAG, "Error donwloading file" + ex.getMessage());
            return ERROR_SERVER;
        }
		return OK;
	}
	
	/**
	 * Downloads a contact's avatar, checks it, and installs it; the local and remote name is
	 * "<contact id>.<avatarName>.jpg", and avatarName also serves as the expected MD5. Returns the
	 * installed file, or null.
	 */
	public static File dContactAvatar(Contacto co, String avatarName)
	{
		File 	f = null;
		File 	imfFileFinish = null;
		try 
		{
			String nombre = co.getId() + "." + avatarName + ".jpg";
			String url = URLConstants.URL_UPLOADS + File.separator + "avatar" + File.separator+ nombre;
			String filePath = AppConstants.FILE_AVATAR.getAbsolutePath() + File.separator + nombre;
			// Refuses an avatar name whose path would resolve outside the avatar folder.
			if (!isInsideDir(AppConstants.FILE_AVATAR, new File(filePath)))
				throw new IllegalArgumentException("Invalid avatar name: " + avatarName);
			String filePathTmp = filePath + ".tmp";
			// The download goes to a ".tmp" file first, so a bad or partial file never replaces
			// the current avatar.
			int response = dFile(url, filePathTmp, false, null, nombre);
			
			// ERROR_FILE_EXISTS counts here because a temporary file left from an earlier attempt
			// is still checked by its hash.
			if (OK == response || ERROR_FILE_EXISTS == response)
			{
				f = new File(filePathTmp);
				f = validateMD5(f, avatarName);
				if (f != null)
				{
					//Eliminan el avatar old, si existia
					String avatarOld = co.getAvatar();
					// The old avatar path is built from the contact's current avatar value and is
					// deleted only if it exists and lies inside the avatar folder.
					String nombreOld = co.getId() + "." + avatarOld + ".jpg";
					String filePathOld = AppConstants.FILE_AVATAR + File.separator + nombreOld;
					
					File f_old = new File(filePathOld);
					if (f_old.exists() && isInsideDir(AppConstants.FILE_AVATAR, f_old))
						f_old.delete();
					
					// movemos el fichero de temp a definitivo
					imfFileFinish = new File(filePath);
					// The checked temporary file is copied to its final name and then removed.
					FileUtils.copyFile(f, imfFileFinish);
					//elimina tmp
					f.delete();
				}
			}
		}
		catch (Exception ex)
		{				
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ex, "DownloadUtils.dContactAvatar: " + avatarName);
			
			try
			{
				if (f.exists())
				{
					f.delete();
				}
			}
			catch (Exception e){}
			
			imfFileFinish = null;
		}
		
		return imfFileFinish;
	}

	/**
	 * Retry loop: response starts at -1, equal to ERROR_SERVER, so at least one attempt runs, and
	 * it repeats only while the result stays ERROR_SERVER, up to MAX_RETRIES_3G times. A handler
	 * chooses the progress-reporting download.
	 */
	private static int dFile(String url, String filePath, boolean override, Handler handler, String nombre) 
	{
		int response = -1;
		int rep = 0;
		while (response == ERROR_SERVER && rep < MAX_RETRIES_3G)
		{
			if (handler != null)
				response = donwloadFileWithProgress(url, filePath, override, handler, nombre);
			else
				response = donwloadFile(url, filePath, override);			
			rep++;
		}
		return response;
	}

	/**
	 * Returns f when its MD5, as lowercase hex, equals md5 with case ignored; on a mismatch the
	 * file is deleted and null is returned, and a missing file also gives null.
	 */
	private static File validateMD5(File f, String md5)
	{
		try
		{
			if (f.exists())
			{
				FileInputStream fis = new FileInputStream(f);
				// DigestUtils.md5 reads the whole stream; Hex.encodeHex turns the 16-byte digest
				// into 32 hex characters.
				String fMd5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
				if (fMd5.equalsIgnoreCase(md5) == false)
				{
					f.delete();
					f = null;
				}
			}
			else
				f = null;
		}
		catch (Exception ex)
		{				
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ex, "DownloadUtils.validateMD5: " + f.getAbsolutePath() + ", MD5: " + md5);
			
			try
			{
				if (f.exists())
				{
					f.delete();
				}
			}
			catch (Exception e){}
			
			f = null;
		}

		return f;
	}

	/**
	 * Audio uses tipo "6", so the URL comes from the voice-note bases and the file goes to the
	 * audio folder; the result is checked against md5.
	 */
	public static File dAudioFile(String audioFile, String md5, boolean audioGroup, boolean override)
	{
		File f = dFile("6", audioFile, 
				md5, false, audioGroup, override, false, null);
		
		return f;	
	}

	public static File dThumbFile(String imgThumbFile, boolean audioGroup, boolean override)
	{
		// Thumbnails pass elThumb true, so they always go to the thumbnail folder whatever the
		// tipo, and no MD5 check is made.
		return dFile(null, imgThumbFile, null, false, audioGroup, override, true, null);
	}

	public static File dThumbFile(String imgThumbFile, boolean audioGroup, boolean override, Handler handler)
	{
		return dFile(null, imgThumbFile, null, false, audioGroup, false, true, handler);
	}
	
	public static File dFile(String tipo, String nombreFile, String md5, 
							boolean audioAvatar, boolean audioGroup, boolean override, Handler handler) 
	{
		return dFile(tipo, nombreFile, md5, 
				audioAvatar, audioGroup, override, false, handler);
	}

	/**
	 * Works out the URL and local path, downloads with retries, and returns the local file when
	 * the download succeeded or the file already existed. If md5 is given the file must match it;
	 * otherwise it only has to exist. Any exception gives null.
	 */
	public static File dFile(String tipo, String nombreFile, String md5, 
			boolean audioAvatar, boolean audioGroup, boolean override, boolean elThumb, Handler handler) 
	{
		File 	f = null;
		try 
		{
			// the name with extension is built but not used; the file is requested as nombreFile
			if ("1".equals(tipo))
	        {
	        	if (nombreFile.endsWith("jpg") == false)
	        	{
	        		String nombreJpg = nombreFile + ".jpg";
	        	}
	        	
	        }
	        else if ("2".equals(tipo))
	        {
	        	if (nombreFile.endsWith("mp4") == false)
	        	{
	        		String nombreMp4 = nombreFile + ".mp4";
	        	}
	        }
	        
			String url = getFileUrlString(nombreFile, tipo, audioGroup, audioAvatar);
			String filePath = getFilePathString(nombreFile, tipo, elThumb, audioAvatar);

			int response = dFile(url, filePath, override, handler, nombreFile);
			
			if (OK == response || ERROR_FILE_EXISTS == response)
			{
				//diferencia entre imagen que ya existe y no tiene que descargarla
				f = new File(filePath);
				if (md5 != null)
					f = validateMD5(f, md5);
				else if (f.exists() == false)
					f = null;
			}
		} 
		catch (Exception ex) 
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ex, "DownloadUtils.dImage: " + nombreFile);
			
			try
			{
				if (f.exists())
				{
					f.delete();
				}
			}
			catch (Exception e){}
			
			f = null;
		}
		
		return f;
	}

	/**
	 * Chooses the folder in this order: thumbnail if elThumb, then tipo "1" (avatar or image), "2"
	 * video, "6" audio; any other tipo leaves the folder empty. A null or empty name returns just
	 * the folder path.
	 */
	public static String getFilePathString(String nombreFile, String tipo, boolean elThumb, boolean audioAvatar) 
	{
		String filePath = "";
		if (elThumb)
		{
			filePath = AppConstants.FILE_THUMB.getAbsolutePath();
		}
		else if ("1".equals(tipo))
        {
        	if (audioAvatar)
        		filePath = AppConstants.FILE_AVATAR.getAbsolutePath();
        	else
        		filePath = AppConstants.FILE_IMAGE.getAbsolutePath();
        }
        else if ("2".equals(tipo))
        {
        	filePath = AppConstants.FILE_VIDEO.getAbsolutePath();
        	
        }
        else if ("6".equals(tipo))
        {
        	filePath = AppConstants.FILE_AUDIO.getAbsolutePath();
        	
        }
        
        if (nombreFile != null && "".equals(nombreFile) == false)
        {
        	String baseDir = filePath;
        	filePath = filePath + File.separator + nombreFile;
        	// With no folder chosen, the root is used as the base, so a name like "a.jpg" becomes
        	// "/a.jpg" and passes the check. A name such as "../x" that leaves the folder raises
        	// IllegalArgumentException.
        	if (!isInsideDir(new File(baseDir.length() == 0 ? File.separator : baseDir), new File(filePath)))
        		throw new IllegalArgumentException("Invalid file name: " + nombreFile);
        }
		return filePath;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symlinks. The trailing separator keeps a
	 * sibling such as "/data/avatar2/x" from matching base "/data/avatar". Any IOException counts
	 * as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Audio (tipo "6") uses the voice-note base for groups or for single chats. Otherwise a group
	 * or avatar flag selects URL_GROUPS, with "/avatar" added for avatars, and anything else uses
	 * URL_UPLOADS. For example, tipo "1" with audioAvatar true gives URL_GROUPS + "/avatar/" + the
	 * name.
	 */
	public static String getFileUrlString(String nombreFile, String tipo, boolean audioGroup, boolean audioAvatar) 
	{
		String urlText = URLConstants.URL_UPLOADS;
                
        if ("6".equals(tipo))
        {
        	if (audioGroup)
        		urlText = URLConstants.URL_VOICE_NOTES_GROUPS;
        	else
        		urlText = URLConstants.URL_VOICE_NOTES;
        	                	
        }
        else if (audioGroup || audioAvatar)
        {
        	urlText = URLConstants.URL_GROUPS + (audioAvatar?"/avatar":"");
        }
        
        return urlText + "/" +  nombreFile;
	}
	
	@SuppressWarnings("deprecation")
	public static Bitmap getGoogleMapThumbnail(double lati, double longi, boolean marker)
	{
	    String URL = "http://maps.google.com/maps/api/staticmap?center=" + lati + "," + longi + "&zoom=15&size=200x250";

	    if(marker) 
	      URL += "&markers=color:red%7C"+lati+","+longi;

	    URL += "&sensor=false";
	    Bitmap bmp = null;
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(URL);

	    InputStream in = null;
	    try {
	     in = httpclient.execute(request).getEntity().getContent();
	     // decodeStream returns null for data it cannot decode; that null is handled by the crop
	     // below.
	     bmp = BitmapFactory.decodeStream(in);
	     in.close();

	    } catch (IllegalStateException e) {
	     e.printStackTrace();
	    } catch (ClientProtocolException e) {
	     e.printStackTrace();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    catch (Exception e) {
		     e.printStackTrace();
		    }
	    try{
	    	// Cropping a null or too-small bitmap throws, and the empty catch leaves bmp as it
	    	// was, so a failed fetch returns null.
	    	bmp = Bitmap.createBitmap(bmp, 0, 0, 200, 200); 
	    }
	    catch (Exception e) {} 
	    return bmp;
	}
	
}
