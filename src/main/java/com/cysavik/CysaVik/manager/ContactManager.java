package com.cysavik.CysaVik.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.ContactPhone;
import com.cysavik.CysaVik.base.entity.Contacto;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads the phone book through ContactsContract. The person id of a contact is its
 * ContactsContract contact id.
 */
public class ContactManager {

	private static final String[] PHONE_PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL };

	/**
	 * @return one Contacto per phone book contact that has a name and a phone number, with its
	 *         first number. Contacts that are app users carry their app code.
	 */
	public static Collection<Contacto> getListContact(ContentResolver cr) {
		// The map is keyed by contact id and keeps insertion order. A contact with several numbers
		// keeps only its first usable row, and the result follows the DISPLAY_NAME ASC order.
		LinkedHashMap<Long, Contacto> contactos = new LinkedHashMap<Long, Contacto>();

		// App users keep the phone book id they were matched with
		HashMap<Integer, String> codigos = new HashMap<Integer, String>();
		if (ChadApplication.INSTANCE != null) {
			for (Contacto usuario : ChadApplication.INSTANCE.getContactos()) {
				// A personId of 0 or less means the user has no phone book match. If two users
				// share a personId, the last one wins.
				if (usuario.getPersonId() > 0) {
					codigos.put(usuario.getPersonId(), usuario.getCodigo());
				}
			}
		}

		Cursor cursor = cr.query(Phone.CONTENT_URI, PHONE_PROJECTION, null, null, Phone.DISPLAY_NAME + " ASC");
		if (cursor == null) {
			return contactos.values();
		}
		try {
			while (cursor.moveToNext()) {
				// Column indexes follow PHONE_PROJECTION: 0 contact id, 1 name, 2 number, 3 type,
				// 4 label.
				long id = cursor.getLong(0);
				String nombre = cursor.getString(1);
				String numero = cursor.getString(2);
				// The id is stored only once a row passes, so a contact whose first row has no
				// number is still taken from a later row.
				if (contactos.containsKey(id) || nombre == null || nombre.trim().length() == 0 || numero == null) {
					continue;
				}
				Contacto contacto = new Contacto();
				// The id is narrowed to int both here and in the codigos lookup, so both sides
				// match.
				contacto.setPersonId((int) id);
				contacto.setNombre(nombre.trim());
				contacto.setTelefono(numero);
				contacto.setPhoneLabel(getLabel(cursor.getInt(3), cursor.getString(4)));
				if (codigos.containsKey((int) id)) {
					contacto.setCodigo(codigos.get((int) id));
				}
				contactos.put(id, contacto);
			}
		} finally {
			cursor.close();
		}
		return contactos.values();
	}

	/**
	 * @return the phone book contact with its name and first number, or null if there is none
	 */
	public static Contacto getContactByPersonId(ContentResolver cr, String personId) {
		Contacto contacto = null;
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts._ID + " = ?", new String[] { personId }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				contacto = new Contacto();
				// personId must be a decimal integer, or parseInt throws NumberFormatException.
				contacto.setPersonId(Integer.parseInt(personId));
				contacto.setNombre(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		if (contacto != null) {
			// All numbers are read, not only mobiles; the first is used, and its label sits at the
			// same index.
			ContactPhone phones = getContactPhonesByPersonId(cr, personId, false);
			if (phones.getPhones().size() > 0) {
				contacto.setTelefono(phones.getPhones().get(0));
				contacto.setPhoneLabel(phones.getLabelTags().get(0));
			}
		}
		return contacto;
	}

	/**
	 * @param soloMoviles true to keep only the mobile numbers
	 * @return the numbers of the contact, with their labels at the same positions
	 */
	public static ContactPhone getContactPhonesByPersonId(ContentResolver cr, String personId, boolean soloMoviles) {
		ContactPhone contactPhone = new ContactPhone();
		Cursor cursor = cr.query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.CONTACT_ID + " = ?", new String[] { personId }, null);
		if (cursor == null) {
			return contactPhone;
		}
		try {
			while (cursor.moveToNext()) {
				int tipo = cursor.getInt(3);
				String numero = cursor.getString(2);
				// Duplicates are caught by exact string match, so one number written two ways is
				// kept twice. Numbers and labels are added together to keep their indexes aligned.
				if (numero == null || (soloMoviles && tipo != Phone.TYPE_MOBILE) || contactPhone.getPhones().contains(numero)) {
					continue;
				}
				contactPhone.getPhones().add(numero);
				contactPhone.getLabelTags().add(getLabel(tipo, cursor.getString(4)));
			}
		} finally {
			cursor.close();
		}
		return contactPhone;
	}

	private static String getLabel(int tipo, String label) {
		// This needs ChadApplication.INSTANCE to be set. For TYPE_CUSTOM the stored label is used;
		// other types get the platform's localized name.
		return Phone.getTypeLabel(ChadApplication.INSTANCE.getResources(), tipo, label).toString();
	}
}
