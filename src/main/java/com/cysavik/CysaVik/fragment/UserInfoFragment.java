/*
 * Shows one person's details (name, status, avatar, phone numbers) and offers actions: chat or
 * invite, open shared media, clear the chat, call a number, or show or create them in the system
 * contacts app. onCreate resolves the person from the fragment arguments, first by chat code and
 * otherwise by person id, and sets the contact, phone and isContact fields. onCreateView reads
 * those fields to fill the views, decide which buttons appear and build one clickable row per
 * agenda number. onClick, the options menu and the broadcast receiver registered between onResume
 * and onPause reuse the same fields.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.DetailActivity;
import com.cysavik.CysaVik.ImageViewerActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.ShareAppByMailActivity;
import com.cysavik.CysaVik.base.entity.ContactPhone;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.manager.ContactManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.utils.AppUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.task.ContactAvatarAsyncTask;

import java.util.ArrayList;

/**
 * Muestra la informacion del contacto.
 * 
 */
public class UserInfoFragment extends C2WFragmentList implements
		View.OnClickListener {
	/**
	 * View references, all bound in onCreateView; the click handlers and the broadcast receiver
	 * use them only after that has run.
	 */
	private ImageView avatar;
	private TextView textName;
	private TextView textStatus;
	private TextView textPhone;
	private Button btnSendMessage;
	private Button btnAttachments;
	private Button btnClearChat;
	private TextView textPhonesHeader;
	private TextView textStatusHeader;
	private TextView textPhoneLabel;
	/**
	 * Person being shown; null when neither lookup in onCreate finds anyone.
	 */
	private Contacto contact;
	/**
	 * Chat code from the arguments; when present and non-blank it takes precedence over personId.
	 */
	private String codigo;
	/**
	 * Agenda person id; -1 when not passed, and replaced by the contact's own id when the lookup
	 * by code succeeds.
	 */
	private int personId;
	private BroadcastReceiver msgReceiver;
	/**
	 * True when opened from an open chat, so the send button can just close this screen instead of
	 * opening a new chat.
	 */
	private boolean becomeFromChat;
	/**
	 * Indica si el contacto pertence a la agenda del usuario
	 */
	private boolean isContact = false;
	/**
	 * Number to match against the agenda and to use for the contacts-app intent; starts as the
	 * "phone" argument and is replaced by the contact's number once a contact is found.
	 */
	private String phone;

	@Override
	protected int getLayout() {
		return R.layout.fragment_information_layout;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.com_fusiontic_contactos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Missing keys give -1, null and false, so a bundle lacking them falls through to the "not
		// found" paths below.
		personId = args.getInt("personId", -1);
		codigo = args.getString("codigo");
		becomeFromChat = getArguments().getBoolean("becomeFromChat", false);

		try {
			phone = args.getString("phone");

		} catch (Exception e) {
			Log.i("CysaVik", "Telefono no informado (para contacto nuevo de grupo)");
		}
		if ((codigo != null && codigo.trim().length() > 0)) {

			/*
			 * Búscamos el contacto por el código
			 */
			contact = ChadApplication.INSTANCE.getContacto(codigo);
			if (contact != null) {
				isContact = true;
				// A contact whose display name equals its phone number is treated as not in the
				// agenda, so it gets the invite flow and no info section.
				if (contact.getNombre().equals(contact.getTelefono())) {
					isContact = false;
				}
				phone = contact.getTelefono();

				personId = contact.getPersonId();
			}

		} else if (personId > 0) {
			/*
			 * Buscamos el contacto por el ID de persona
			 */
			contact = ContactManager.getContactByPersonId(getContentResolver(),
					personId + "");
			phone = contact.getTelefono();
			// A person found only by agenda id is never treated as a chat contact.
			isContact = false;
		}

		setHasOptionsMenu(false);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_information_layout,
				container, false);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		textName = (TextView) view.findViewById(R.id.text_name_info);

		textStatusHeader = (TextView) view.findViewById(R.id.text_state_header);
		textStatus = (TextView) view.findViewById(R.id.text_state);

		textPhonesHeader = (TextView) view
				.findViewById(R.id.text_phones_header);
		textPhoneLabel = (TextView) view.findViewById(R.id.text_phone_label);
		textPhone = (TextView) view.findViewById(R.id.text_phone);

		btnSendMessage = (Button) view.findViewById(R.id.btn_chad);
		btnSendMessage.setOnClickListener(this);
		btnAttachments = (Button) view.findViewById(R.id.btn_info_attachments);
		btnAttachments.setOnClickListener(this);
		// Both chat buttons start hidden and are only revealed below when this contact has a
		// conversation with content.
		btnAttachments.setVisibility(View.GONE);

		btnClearChat = (Button) view.findViewById(R.id.btn_clear_chat);
		btnClearChat.setOnClickListener(this);
		btnClearChat.setVisibility(View.GONE);
		if (contact != null && contact.getCodigo() != null) {
			Conversacion conv = ChadApplication.INSTANCE
					.getConversacion(contact.getCodigo());
			if (conv != null) {
				DBManager dbManager = DBManager.getInstance();
				ArrayList<Mensaje> mensajes = dbManager.readMediaMensajes(conv
						.getIdConv());
				// Media messages reveal both buttons; a conversation with only plain messages
				// reveals just the clear button.
				if (mensajes.size() > 0) {
					btnAttachments.setVisibility(View.VISIBLE);
					btnClearChat.setVisibility(View.VISIBLE);
				} else if (conv.getMensajes().size() > 0) {
					btnClearChat.setVisibility(View.VISIBLE);
				}
			}

		}

		if (contact != null) {
			textName.setText(Emoji.replaceEmoji(contact.getNombre()));
			textStatus.setText(Emoji.replaceEmoji(contact.getEstadoApp()));
			textPhone.setText(contact.getTelefono());
			textPhoneLabel.setText(contact.getPhoneLabel());
			// Chat contacts get a "message to <name>" label, everyone else an "invite" label; both
			// strings are formatted with the name.
			btnSendMessage
					.setText(getString(isContact ? R.string.com_fusiontic_mensaje_a
									: R.string.com_fusiontic_invitar,
								contact.getNombre()));
			avatar.setOnClickListener(this);
		}

		View llDatosContacto = view.findViewById(R.id.layout_info_contact);

		// The status and phone details block is only shown for chat contacts.
		llDatosContacto.setVisibility(isContact ? View.VISIBLE : View.GONE);

		new ContactAvatarAsyncTask().execute(contact, avatar);

		// Agenda numbers are fetched by person id; if none come back, no number rows are built at
		// all.
		ContactPhone contactPhone = ContactManager
				.getContactPhonesByPersonId(getContentResolver(),
						personId + "", false);

		if (contactPhone != null && contactPhone.getPhones() != null
				&& contactPhone.getPhones().size() > 0) {

			LinearLayout layoutTelefonos = (LinearLayout) view.findViewById(R.id.layout_number_phones);
			layoutTelefonos.removeAllViews();

			Bundle args = this.getArguments();
			if (args != null && args.containsKey("telefonoActual")) {
				String telefonoActual = args.getString("telefonoActual");
				telefonoActual.replaceAll("\\s", "");
			}

			// 1- SI EL TELEFONO NO ES NULL
			if (phone != null) {

				String code = "";
				// Country code of the current user, used as a prefix when comparing; stays empty
				// if no user is loaded.
				if (ChadApplication.INSTANCE != null && ChadApplication.INSTANCE.getUser_2() != null) {
					code = ChadApplication.INSTANCE.getUser_2().getCodPais();
				}
				boolean phoneExists = false;

				try {
					// RECORRO LA LISTA DE TELEFONOS PARA SABER SI EXISTE EN LA
					// AGENDA
					for (int i = 0; i < contactPhone.getPhones().size(); i++) {

						String phoneNumber = contactPhone.getPhones().get(i);
						// SI PHONENUMBER ES NULL
						if (phoneNumber == null) {
							continue;
						}
						// COJO EL TELEFONO Y LE QUITO LOS ESPACIOS
						phoneNumber = phoneNumber.replaceAll("\\s", "");

						if (phoneNumber.length() > 0) {
							// QUITAMOS EL + DEL TELEFONO SI LO TIENE O EL 00
							if (phoneNumber.charAt(0) == '+') {
								phoneNumber = phoneNumber.substring(1);
								if (phoneNumber.startsWith("00")) {
									phoneNumber = phoneNumber.substring(2);
								}
							}else if(phoneNumber.startsWith("00")) {
								phoneNumber = phoneNumber.substring(2);
							}
							else {
								// Si no tiene el código nacional se le añade
								phoneNumber = String
										.format("%s%s", ChadApplication.INSTANCE.getUser_2().getCodPais(), phoneNumber);
							}
						}

						// Spaces are removed from the known number, then four forms are tried: as
						// is, with the code, with "+" and code, and with just "+"; e.g. phone
						// "+34600111222" matches normalised "34600111222" through the "+" form.
						String phoneTrim = phone.replace(" ", "");

						// SI EL TELEFONO QUE TENGO ES IGUAL INDICO QUE YA
						// EXISTE EL TELEFONO EN LA AGENDA
						if (phoneTrim.equals(phoneNumber)
								|| phoneTrim.equals(code + phoneNumber) || phoneTrim.equals("+" + code + phoneNumber) || phoneTrim.equals("+" + phoneNumber)) {
							
							phoneExists = true;

							/**
							 * Se ha encontrado un telefono que existe. Guardamos ese teléfono para mostrarlo
							 * en verde en la interfaz.
							 */
							contactPhone.setSelectedPhone(contactPhone
									.getPhones().get(i));

							break;
						}
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}

				// si no hay ninguno guardamos el nuevo
				if (!phoneExists) {
					// The number and its "other" label are appended together so labels stay
					// aligned by index with the numbers.
					contactPhone.getPhones().add(phone);
					contactPhone.getLabelTags().add(
							getActivity().getString(R.string.com_fusiontic_otro));
				}
			}


			// 2- RECORREMOS LA LISTA DE PHONE NUMBER A INSERTARLOS EN EL
			// LAYOUT DINAMICAMENTE
			for (int i = 0; i < contactPhone.getPhones().size(); i++) {
				final String phoneNumber = contactPhone.getPhones().get(i);

				if (phoneNumber != null) {

					String phoneLabel = "";
					// Label lists shorter than the number list leave the extra rows with an empty
					// label rather than failing.
					if (contactPhone.getLabelTags() != null
							&& contactPhone.getLabelTags().size() > i) {
						phoneLabel = contactPhone.getLabelTags().get(i);
					}

					LinearLayout layoutTelf = null;
					{
						layoutTelf = (LinearLayout) inflater.inflate(getResources().getLayout(R.layout.row_phone), null);

						TextView txtNumber = (TextView) layoutTelf.findViewById(R.id.text_phone);

						if (contactPhone.getSelectedPhone() != null
								&& contactPhone.getSelectedPhone().equals(
										phoneNumber)) {
							txtNumber.setTextColor(getResources().getColor(
									R.color.green));

						}

						TextView txtLabel = (TextView) layoutTelf.findViewById(R.id.text_phone_label);
						txtNumber.setText(phoneNumber);
						txtLabel.setText(phoneLabel);
						layoutTelefonos.addView(layoutTelf);

					}

					// Tapping a row calls that row's number; phoneNumber is final so each listener
					// captures its own value.
					layoutTelf.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								AppUtils.callToNumber(getActivity(),
										phoneNumber, true);
							} catch (Exception e) {
								ConnectorManager
										.notificarExcepcion(
												ChadApplication.INSTANCE,
												e,
												"UserInfoFragment - call");
							}
						}
					});
				}
			}
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuInflater supportMenuInflater = ((SherlockFragmentActivity) getActivity())
				.getSupportMenuInflater();
		// Known people (chat contacts or agenda entries) get the detail menu, anyone else the "new
		// contact" menu.
		if (isContact || personId > 0) {
			supportMenuInflater.inflate(R.menu.contact_detail, menu);
		} else
			supportMenuInflater.inflate(R.menu.contact_detail_new, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (isAdded()) {

				// The contacts intent always receives a "+"-prefixed number, e.g. "34600111222"
				// becomes "tel:+34600111222".
				String phoneModificated = phone;
				if (!phone.startsWith("+")) {
					phoneModificated = "+" + phoneModificated;
				}

				Intent contactIntent = new Intent(
						ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
						Uri.parse("tel:" + phoneModificated));
				switch (item.getItemId()) {
				case R.id.create:
					// Adds a contact name to the intent's extended data. The
					// name is
					// shown in
					// the contact creation form along with a prompt asking the
					// user
					// what to do
					// with the rest of the form.
					if (contact != null)
						contactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
								"+" + contact.getNombre());
					break;
				case R.id.edit:
					break;
				default:
					return super.onOptionsItemSelected(item);
				}

				// With force-create off, the contacts app shows an existing matching contact
				// instead of always opening a new one.
				contactIntent.putExtra(
						ContactsContract.Intents.EXTRA_FORCE_CREATE, false);

				startActivity(contactIntent);
				return true;
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected C2WListAdapter getAdapterInstance() {
		// No list adapter is supplied; the phone rows are built directly in onCreateView.
		return null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_clear_chat:
			// The dialog text uses the name currently on screen, falling back to an empty name.
			String nameUser = "";
			if (textName != null && textName.getText() != null && textName.getText().toString() != null) {
				nameUser = textName.getText().toString();
			}
			String messageAlert = getString(R.string.com_fusiontic_ask_clear_chat, nameUser);
			String codigoTemp = null;
			if (contact != null)
				codigoTemp = contact.getCodigo();
			// Copied into a final local so the dialog's button listener can capture the
			// conversation code.
			final String codigoConv = codigoTemp;
			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
			DialogFragment dialog = new DialogFragment() {
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.app_name))
							.setMessage(messageAlert)
							.setPositiveButton(getString(android.R.string.ok),
									new Dialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// Confirming clears the conversation by code and hides
											// the button, since there is nothing left to clear.
											if (codigoConv != null)
												ChadApplication.INSTANCE.clearChat(codigoConv);
											if (btnClearChat != null)
												btnClearChat.setVisibility(View.GONE);
										}
									})
							.setNegativeButton(getString(android.R.string.cancel),
									new Dialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dismiss();
										}
									});
					return builder.create();
				}
			};
			dialog.setCancelable(true);
			// The tag lets the support fragment manager track this confirmation dialog.
			dialog.show(fm, "DELETE_DIALOG_FRAGMENT");
			break;
		case R.id.btn_info_attachments:
			// Only chat contacts open their media in the image viewer, starting in grid mode.
			if (isContact) {
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
				intent.putExtra("codigo", contact.getCodigo());
				intent.putExtra("title", contact.getNombre());
				intent.putExtra("initOnGrid", true);
				startActivity(intent);
			}
			break;
		case R.id.btn_chad:
			if (isContact) {
				// From a chat, finishing returns to that chat; otherwise a detail screen is opened
				// for the contact's code. Non-contacts go to the invite-by-mail screen.
				if (becomeFromChat) {
					getActivity().finish();
				} else {
					Intent contactIntent = new Intent(getSherlockActivity(),DetailActivity.class);
					contactIntent.putExtra("codigo", contact.getCodigo());
					startActivity(contactIntent);
				}
			} else {
				Intent contactIntent = new Intent(getSherlockActivity(), ShareAppByMailActivity.class);
				startActivity(contactIntent);
			}
			break;
		case R.id.avatar:
			if (contact != null) {
				try {
					String uriString = ImageUtils.getContactUri(contact);
					if (uriString != null && !uriString.startsWith("drawable://")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						
						if(uriString.contains(AppConstants.AVATAR_FOLDER)) {
							intent.setDataAndType(Uri.parse(uriString), "image/*");
						} else {
							intent.setData(Uri.parse(uriString));
						}
						
						startActivity(intent);
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracks a different analytics page for chat contacts and for plain agenda people.
		if (isContact) {
			ChadApplication.INSTANCE.sendAnalyticsTracker("/FavoritosDetalle");
		} else {
			ChadApplication.INSTANCE.sendAnalyticsTracker("/ContactosDetalle");
		}
		// The receiver is created once and reused; it is registered for both status and avatar
		// updates and unregistered in onPause, so updates only arrive while the screen is in the
		// foreground.
		if (msgReceiver == null) {
			msgReceiver = new MessageBroadcastReceiver();
		}
		getActivity().registerReceiver(msgReceiver,
				new IntentFilter(IntentConstants.CONTACT_STATUS_APP_UPDATED));
		getActivity().registerReceiver(msgReceiver,
				new IntentFilter(IntentConstants.CONTACT_AVATAR_APP_UPDATED));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (msgReceiver != null)
			getActivity().unregisterReceiver(msgReceiver);
	}

	/**
	 * Broadcast para eventos de estados y avatares actualizados (de contactos)
	 * 
	 * 
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Log tag for this receiver.
		 */
		private static final String TAG = "CysaVik-UserInfoFragment-MessageBroadcastReceiver";

		public MessageBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				String codigo = intent.getStringExtra("codigo");
				if (contact != null && contact.getCodigo() != null
						&& codigo != null
						&& contact.getCodigo().equals(codigo)) {
					if (IntentConstants.CONTACT_STATUS_APP_UPDATED
							.equals(action)) {
						// Status text is re-read from the held contact object, so it shows
						// whatever that object currently holds.
						textStatus.setText(Emoji.replaceEmoji(contact.getEstadoApp()));
					} else if (IntentConstants.CONTACT_AVATAR_APP_UPDATED
							.equals(action)) {
						// Avatar updates reload the image through the same async task used when
						// the view was built.
						new ContactAvatarAsyncTask().execute(contact, avatar);
					}
				}

			} catch (Exception e) {
				// Exceptions while handling a broadcast are reported and not rethrown.
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}
}
