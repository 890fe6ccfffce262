/*
 * Synchronises the app's contacts with the device address book. It reads every contact that has a
 * phone number, normalises the numbers, sends them to the server and merges the server's reply
 * into the database and the in-memory contact map. Local contacts that the server no longer
 * returns are either marked as leaving or deleted, and missing avatars are downloaded. A daily
 * stamp in shared preferences lets unforced runs skip the work. execute stores the outcome in ok,
 * and postExecute broadcasts a chat update only on success.
 */
package com.cysavik.CysaVik.commands.ws;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.utils.AppUtils;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSFavoritosCommand extends Command {
	
	private boolean ok;
	/**
	 * Formats the current day as yyyyMMdd; equal strings mean the same calendar day, which is how
	 * finely the skip check works.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
	private Boolean force;

	public WSFavoritosCommand(Context context, Object... params) {
		super(context);
		force = (Boolean)params[0];
	}

	@Override
	public void preExecute() {

	}

	@Override
	public void execute() {
		ok = updateFavoritos(force);
	}
	
	private boolean updateFavoritos(boolean force) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();

		int size = getApplication().getHshContactos().size();
		// The daily skip applies only when some contacts are already loaded and force is false; an
		// empty map always triggers a full refresh.
		if (size > 0 && !force) {
			String lastUpdateFavoritos = prefs.getString("private_last_update_favoritos", null);
			// A missing stamp reads as null and never equals the formatted date, so the first run
			// proceeds.
			if (fmt.format(new Date()).equals(lastUpdateFavoritos)) {
				C2WLog.i(TAG, "Favoritos ya actualizados anteriormente (" + lastUpdateFavoritos + ")");
				return true;
			}
		}

		try {
			ChadApplication app = getApplication();

			//to order by display name
			String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID};
			Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					projection,
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?",
					new String[] {"1"},
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	
			// Collects the normalised numbers, separated by ';', to send to the server in one
			// call.
			StringBuilder contactos = new StringBuilder("");
	
			// Keyed by normalised number, so when two address book entries share a number, the
			// last one read is kept.
			HashMap<String, Contacto> hshUsers = new HashMap<String, Contacto>();
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Cursor cursorPhone = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.TYPE },
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ",
								new String[]{contactId}, null);
				while (cursorPhone.moveToNext()) {
					// Passes the raw number through StringUtils with '+' and the ten digits as the
					// allowed set before normalising.
					String contactPhone = StringUtils.toStringWithCharacters(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
							"+0123456789");
					int type = Integer.parseInt(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
					String phoneLabel;
					// Chooses a display label from the phone type. Custom types use their own
					// label, a few types use app strings, and the rest use the platform label,
					// with the app's generic label on any failure.
					switch (type) {
		                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
		                	try {
		                		phoneLabel = (cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) != null)
		                				? cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))
		                						: getResources().getString(R.string.com_fusiontic_otro);
		                	}
		                	catch (Exception ex) {
		                		phoneLabel = getResources().getString(R.string.com_fusiontic_otro);
		                	}
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_faxcasa);
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_faxtrabajo);
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_faxotro);
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_main);
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_movil);
		    				break;
		    			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
		    				phoneLabel = getResources().getString(R.string.com_fusiontic_pager);
		    				break;
		    			default:
		    				try {
		    					phoneLabel = getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
		    				}
		    				catch (Exception ex) {
		    					phoneLabel = getResources().getString(R.string.com_fusiontic_otro);
		    				}
	    					
		    				break;
					}
					// Normalises to country code plus number with no prefix: "+34123" and
					// "0034123" both become "34123", and "123" becomes the user's country code
					// followed by "123". Empty numbers are skipped.
					if (contactPhone.length() > 0) {
						if (contactPhone.charAt(0) == '+') {
							contactPhone = contactPhone.substring(1);
							if (contactPhone.startsWith("00")) contactPhone = contactPhone.substring(2);
						}
						else if (contactPhone.startsWith("00"))
							contactPhone = contactPhone.substring(2);
						else
							contactPhone = String.format("%s%s", app.getUser_2().getCodPais(), contactPhone);
						// The user's own number is not sent; instead its address book id is
						// recorded on the user.
						if (!contactPhone.equals(app.getUser_2().getUserPhone())) {
							Contacto co = new Contacto();
							co.setNombre(contactName);
							co.setPersonId(Integer.parseInt(contactId));
							co.setTelefono(contactPhone);
							co.setPhoneLabel(phoneLabel);
							hshUsers.put(contactPhone, co);
							contactos.append(contactPhone);
							contactos.append(";");
						}
						else
							getApplication().getUser_2().setPersonId(Integer.parseInt(contactId));
					}
				}
				cursorPhone.close();
			}
	
	
			JSONArray cArray = null;
			try {
				JSONObject json = ConnectorManager.getAppContacts(getApplication(), contactos.toString());
	        	// Only a response with code 0 and a respObj array counts; anything else leaves
	        	// cArray null.
	        	if (json != null && json.optInt("code", -1) == 0 && json.has("respObj")) {
					cArray = json.optJSONArray("respObj");
				}
			}
	    	catch (VerifyError ve) {
	    		ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ve);
	    		cArray = null;
	    	}
	    	catch (Exception e) {
	    		ConnectorManager.notificarExcepcion(e, false);
	    	}
			// Without a server list the method returns false before writing the stamp, so the next
			// unforced run tries again.
			if (cArray == null) {
				cursor.close();
				return false;
			}
			ArrayList<Contacto> cList = MapperManager.mapContactos(cArray);
			
			
			HashMap<String, Contacto> hshContactos = getApplication().getHshContactos();
			
			// iterate over a copy, entries may be removed from the map below
			Collection<Contacto> localContacts = ((HashMap<String, Contacto>)getApplication().getHshContactos().clone()).values();
			// The image and avatar folders are created only when contacts already exist locally,
			// and a newly created avatar folder is passed to AppUtils.hideMediaFolder.
			if (localContacts != null && localContacts.size() > 0) {
				if (!AppConstants.FILE_IMAGE.exists()) AppConstants.FILE_IMAGE.mkdirs();
				if (!AppConstants.FILE_AVATAR.exists()) {
					AppConstants.FILE_AVATAR.mkdirs();
					AppUtils.hideMediaFolder(AppConstants.FILE_AVATAR);
				}
			}
			
			DBManager dbManager = DBManager.getInstance();
			for (Contacto local : localContacts) {
				// A local contact missing from the server list keeps the leave flag if it still
				// has a conversation or belongs to a group chat. Only otherwise is it removed from
				// the database and the map. Matching uses Contacto's equals.
				if (!cList.contains(local)) {
					if (getApplication().getConversacion(local.getCodigo()) != null)
						local.setLeave(true);
					else {
						if (!dbManager.existContactInGroupChat(local)) {
							dbManager.deleteContact(local.getCodigo());
							// borrar contacto de hashContactos
							getApplication().getHshContactos().remove(local.getCodigo());
						}
						else
							local.setLeave(true);
					}
				}
			}
			
			for (Contacto contacto : cList) {
				// A server contact with no address book entry gets a placeholder with personId -1
				// and the mobile label, so every server contact is stored.
				if (!hshUsers.containsKey(contacto.getTelefono())) {
					Contacto co = new Contacto();
					co.setNombre(contacto.getNombre());
					co.setPersonId(-1);
					co.setTelefono(contacto.getTelefono());
					co.setPhoneLabel(getResources().getString(R.string.com_fusiontic_movil));
					hshUsers.put(contacto.getTelefono(), co);
				}
				Contacto co = hshUsers.get(contacto.getTelefono());
				
				// Read before setAvatar below overwrites it, to locate the previous image file.
				String avatarOld = co.getAvatar();
				
				co.setIdContacto(contacto.getIdContacto());
				co.setEstadoApp(contacto.getEstadoApp());
				// The code becomes idContacto#phone plus the domain suffix, and it is the key used
				// in the contact map.
				co.setCodigo(String.format("%s#%s%s", co.getIdContacto(), co.getTelefono(), "@messaging.example"));
				// Connection state is carried over from the current map entry instead of being
				// taken from the server entry.
				if (hshContactos.containsKey(co.getCodigo())) //guardar estado
					co.setEstadoConexion(hshContactos.get(co.getCodigo()).getEstadoConexion());
				else
					co.setEstadoConexion("");
				co.setFechaConexion(contacto.getFechaConexion());
				co.setCapabilities(contacto.getCapabilities());
				co.setAvatar(contacto.getAvatar());
				
				co.setClosable(contacto.getClosable());
				co.setBidirectional(contacto.getBidirectional());
				co.setContactVisible(contacto.getContactVisible());
				co.setGroupable(contacto.getGroupable());
	
				//insertar contacto
				dbManager.addContact(co);
				app.addContact(co);
				if (co.getAvatar() != null) {
					// Avatar files are named id.avatar.jpg, so a changed avatar value gives a new
					// file name and triggers a fresh download.
					String nombre = String.valueOf(co.getId()) + "."+ co.getAvatar() + ".jpg";
					String imagePath = AppConstants.FILE_AVATAR + File.separator + nombre;
					File imgFile = new File(imagePath);
					if (!imgFile.exists()) {
						//borrar imagen vieja
						if (avatarOld != null && !avatarOld.equalsIgnoreCase(co.getAvatar())) {
							String nombreOld = String.valueOf(co.getId()) + "."+ avatarOld + ".jpg";
							String imagePathOld = AppConstants.FILE_AVATAR + File.separator + nombreOld;
							File imgFileOld = new File(imagePathOld);
							if (imgFileOld.exists())
								imgFileOld.delete();
						}
						File newImgFile = DownloadUtils.dContactAvatar(co, co.getAvatar());
						// The size update runs only when the downloaded file exists and the
						// expected file is over 100000 bytes.
						if (newImgFile != null && newImgFile.exists() && imgFile != null && imgFile.exists() && imgFile.length() > 100000)
							app.updateSizeAvatar(newImgFile);
					}
				}
			}
			cursor.close();
	
			// Stamped only after a full successful pass, which is what lets the daily check skip
			// later unforced runs.
			prefEditor.putString("private_last_update_favoritos", fmt.format(new Date()));
			prefEditor.commit();
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error updating favoritos: ");
			return false;
		}
		
		return true;
	}

	@Override
	public Object postExecute() {
		// Listeners are told about changes only on success; the flag is returned either way.
		if (ok) {
			Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
			sendBroadcast(i);
		}
		return ok;
	}

}
