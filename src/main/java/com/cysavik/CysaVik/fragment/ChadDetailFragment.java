/*
 * Shows one chat, private or group, as a list of message rows and sends the user's text, photos
 * and videos into it. init resolves the conversation and contact from the fragment arguments and
 * loads a page of messages from the database, which getAdapterInstance turns into rows; onResume
 * then positions the list, may insert an unread separator and registers a receiver that appends
 * incoming messages and updates status, avatars and the embedded component. Outgoing text is
 * stored by getMensajeToSend, shown, and handed to an XMPP command on a background task, while
 * photos and videos are first copied, hashed and uploaded and sent only after the server confirms
 * the file. A shared Handler and the static downloadingBars map carry transfer progress to
 * whichever row currently shows the file, and the keyboard height, emoji popup and input state are
 * tracked together so the popup can stand in for the keyboard.
 */
package com.cysavik.CysaVik.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.GroupActivity;
import com.cysavik.CysaVik.ImageViewerActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.ShareActivity;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Conversacion.TIPO;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.entity.TransferFileStatus;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.emoji.EmojiView;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.AndroidUtils;
import com.cysavik.CysaVik.utils.AppUtils;
import com.cysavik.CysaVik.utils.AspectRatioImageView;
import com.cysavik.CysaVik.utils.AttachUtils;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.utils.FileUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.ScalingUtilities;
import com.cysavik.CysaVik.utils.task.ContactAvatarAsyncTask;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.ext.CysaVikComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Acts as the click, key and long-click listener for its own header and input views, so onClick
 * and onLongClick switch on the view id. Inner classes read and write the fragment's fields
 * directly: the list adapter, the broadcast receiver, the send tasks and the text and layout
 * listeners all share conversacion, contacto, adapter and viewHolder.
 */
public class ChadDetailFragment extends C2WFragmentList 
implements OnClickListener, OnKeyListener, OnLongClickListener{

	private static final int RESULT_RECEIVER_DELAY = 200;

	/**
	 * Id given to the synthetic "load more" row. getItemViewType and insertMoreMessagesButton
	 * recognise that row only by this id, so a stored message carrying it would be drawn as the
	 * button.
	 */
	public final int MORE_MESSAGES_ROW = -99;
	
	/**
	 * Set in onCreateView and cleared at the end of onResume. It limits four things to the first
	 * resume after the view is built: the scroll to the last read message, the unread separator,
	 * the draft restore and the first ad request.
	 */
	private boolean isFirstResume;
	/**
	 * True between onPause and onResume. scrollTo(int) does nothing while it is set, so list
	 * updates that arrive in the background do not move the selection.
	 */
	private boolean isPaused;
	/**
	 * Taken from the "becomeFromNotification" argument. After clearing the unread count, onResume
	 * sends the chat-updated broadcast only when this is true and the count was above 0.
	 */
	private boolean becomeFromNotification;
	/**
	 * The "codigo" argument. It is tried as a conversation code and then as a contact code. It is
	 * also the key matched against the "codigo" extra of incoming broadcasts and the key under
	 * which a newly created conversation is cached.
	 */
	private String codigoConversacion;
	/**
	 * May stay null for a private contact that has never chatted. checkConversacion creates it on
	 * the first send, and the receiver loads it when the first message for this code arrives.
	 */
	private Conversacion conversacion;
	/**
	 * Destination put on every outgoing or retried message: the contact's code in a private chat
	 * and the conversation's own code in a group.
	 */
	private String codigoContacto;
	/**
	 * True when no conversation exists yet or the conversation is of private type. It selects
	 * YOU_* versus GROUP_* rows and the status icons, and decides whether typing status is sent.
	 */
	private boolean isPrivado;
	/**
	 * Created and registered on the first onResume and unregistered in onDestroy. A non-null value
	 * is what prevents registering it twice.
	 */
	private MessageBroadcastReceiver msgReceiver;
	/**
	 * Holds the header and input views bound in onCreateView. It is separate from the adapter's
	 * per-row ViewHolder, which has the same simple name.
	 */
	private ViewHolder viewHolder;
	private Contacto contacto;
	/**
	 * Receives TransferFileStatus progress messages. It is passed to every upload and to the
	 * download command started by DownloadClickListener.
	 */
	private Handler handler;
	/**
	 * Pending timer that reverts the "writing" subtitle. onPause cancels it, and each new
	 * "writing" event replaces it.
	 */
	private Timer restoreContactStatusTimer;
	/**
	 * Last lasting contact status, 1 or 2. It starts at 0, which the default case of
	 * updateContactStatus shows as an empty subtitle.
	 */
	private int lastContactStatus;
	/**
	 * This static map is keyed by the media file name and holds the progress bar currently shown
	 * for that transfer. Rows rebuilt by getView put their new bar here, so the handler always
	 * updates the bar that is on screen.
	 */
	private static HashMap<String, ProgressBar> downloadingBars = new HashMap<String, ProgressBar>();
	/**
	 * Obtained in init and used only to hide the keyboard before the options menu opens.
	 */
	private InputMethodManager inputMethod;
	/**
	 * Default shared preferences, loaded once in onCreate and read for the keep-screen-on and
	 * enter-to-send options. The keyboard height goes through the separate prefs field instead.
	 */
	private SharedPreferences preferences;
	/**
	 * The unread separator row, built in onResume when more than one message is unread.
	 * checkRemoveMensajeSinLeer takes it out of the adapter and sets this back to null.
	 */
	private Mensaje menSinLeer;

	/**
	 * Number of messages stored for this conversation in the database, counted by loadMessages.
	 */
	private int totalMsgConv;
	/**
	 * Number of messages currently loaded. When totalMsgConv exceeds it, for example 120 against
	 * 30, the more-messages row is shown and a press asks for 30 plus one more page.
	 */
	private int totalMsgConvNow;
	/**
	 * Cache of user id to display name for group senders. It is only created for groups, and
	 * getView fills it the first time it meets an unknown sender.
	 */
	private HashMap<Integer, String> contactsChat;
	
	/**
	 * Created together with emojiPopup the first time the popup is shown.
	 */
	private EmojiView emojiView;
	/**
	 * Null until the emoji button is first pressed. Later code checks isShowing to decide between
	 * showing and hiding.
	 */
	public PopupWindow emojiPopup;
	/**
	 * Keyboard height in pixels. init seeds it from the stored "keyboard_height" value or a third
	 * of the screen height, KeyboardLayoutListener updates it, and it sets the emoji popup's
	 * height and the bottom padding.
	 */
	public int KEYBOARD_HEIGHT;
	/**
	 * Whether the soft keyboard is believed open. KeyboardLayoutListener sets it from measured
	 * heights, and taps on the input set it early so the header stays hidden when the popup
	 * closes.
	 */
	private boolean inputMethodVisible;

	/**
	 * Creates the row holder and the transfer progress handler. When the keep-screen-on preference
	 * is true it also adds FLAG_KEEP_SCREEN_ON to the host window; nothing in this class clears
	 * that flag again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewHolder = new ViewHolder();
		// The handler is built here on the main thread with the no-argument constructor.
		// handleMessage therefore runs on that thread and can touch progress bars even when
		// uploads and downloads post from worker threads.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// msg.obj must be a TransferFileStatus. getCount is taken as the bytes done and
				// getTotalSize as the bytes in total.
				TransferFileStatus tfs = (TransferFileStatus)msg.obj;
				long totalCount = tfs.getCount();
				long fileSize = tfs.getTotalSize();	
				// This is integer percentage progress; 512 of 2048 bytes gives 25. At exactly 100
				// the bar is hidden and dropped from the map. A value of 0 leaves the bar
				// unchanged.
				long progress = (totalCount * 100)/ fileSize;
				// The reference is the media file name, the same key getView and
				// DownloadClickListener use in downloadingBars. The update therefore reaches
				// whichever bar is currently registered for that file.
				String progressName = tfs.getReference();
				ProgressBar pb = downloadingBars.get(progressName);

				// When no bar is registered, for instance after a finished transfer removed it,
				// the message is ignored.
				if(pb != null) {
					if(progress == 100) {
						pb.setVisibility(View.GONE);
						// The entry is removed so a later row for the same file does not show a
						// finished transfer as still running.
						downloadingBars.remove(progressName);
					} else { 
						if(progress != 0)
							pb.setProgress((int) progress); 
					}
				}
			}
		};

		if(preferences == null){
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		
		// The window flag is added only when the preference is true; a false or missing value
		// leaves the window unchanged.
		Boolean pantallaActiva =  preferences.getBoolean("cysavik_pantalla_activa", false);
		if(pantallaActiva){
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Builds the header and input from the superclass layout and wires every listener. For the
	 * contact matched by isUserRoot, the send, info, emoji and input listeners are not attached
	 * and the input and emoji button are disabled. Back and avatar still work.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);

		// onKey always returns false, so this listener consumes no key and the root view keeps its
		// default key handling.
		view.getRootView().setOnKeyListener(this);
		
		viewHolder.infoView = (RelativeLayout) view.findViewById(R.id.infoLayout);
		// A tap on the header opens the contact screen in a private chat, except for the
		// isUserRoot contact. In a group it opens the group screen unless the user has been
		// expelled.
		viewHolder.infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPrivado)
				{
					if(!isUserRoot())
					{
						goToViewUser();
					}
				}
				else if(!isUserExpulsado()) {
					goToViewGroup();
				}
			}
		});
		
		// The listener runs after every layout pass and keeps inputMethodVisible, KEYBOARD_HEIGHT
		// and the header visibility in step with the keyboard.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener());

		viewHolder.sendText = (EditText)view.findViewById(R.id.edit_text_send);
		// With the "enter to send" preference, the input becomes single-line and the IME send
		// action sends the message.
		if(preferences.getBoolean("cysavik_enter_to_send", false)){
			viewHolder.sendText.setImeOptions(EditorInfo.IME_ACTION_SEND);
			viewHolder.sendText.setSingleLine(true);
			viewHolder.sendText.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if(actionId == EditorInfo.IME_ACTION_SEND){
						sendMessage();
						handled = true;
					}
					return handled;
				}

			});
		}
		viewHolder.backButton = view.findViewById(R.id.backButton);
		viewHolder.infoButton = view.findViewById(R.id.infoButton);
		viewHolder.emojiButton = (ImageView) view.findViewById(R.id.emoji_button);
		viewHolder.sendButton = view.findViewById(R.id.send_button);

		viewHolder.backButton.setOnClickListener(this);

		// For the isUserRoot contact only the back button and the avatar keep their listeners;
		// everything that could send stays inert.
		if(!isUserRoot())
		{
			viewHolder.infoButton.setOnClickListener(this);
			viewHolder.sendButton.setOnClickListener(this);
			viewHolder.emojiButton.setOnClickListener(this);
			viewHolder.sendText.setOnClickListener(this);
			viewHolder.sendText.setOnLongClickListener(this);
			// The watcher sends typing status and redraws emoji on every edit. It is attached only
			// when the user may write.
			viewHolder.sendText.addTextChangedListener(new ChadTextWhatcher());
		}
		else
		{
			viewHolder.sendText.setEnabled(false);
			viewHolder.emojiButton.setEnabled(false);
		}
		
		viewHolder.textTitle = (TextView) view.findViewById(R.id.infoTitle);
		viewHolder.textSubtitle = (TextView) view.findViewById(R.id.infoSubtitle);
		viewHolder.badge = (TextView) view.findViewById(R.id.badge);

		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.imageAvatar);
		viewHolder.imageAvatar.setOnClickListener(this);

		// In a private chat the title is the contact's name and the subtitle is shown. In a group
		// the title is the subject and the subtitle is hidden.
		if(isPrivado) {
			if(contacto != null) {
				viewHolder.textTitle.setText(contacto.getNombre());
				viewHolder.textSubtitle.setVisibility(View.VISIBLE);

				// The contact's connection state string is compared with the localized online
				// string. Only an exact match starts the subtitle at status 1.
				if(getString(R.string.com_fusiontic_enLinea).equals(contacto.getEstadoConexion())) {
					updateContactStatus(1);
				}
			}
		} else {
			if(conversacion != null){
				viewHolder.textTitle.setText(conversacion.getAsunto());
				viewHolder.textSubtitle.setVisibility(View.GONE);
			}
		}

		// Both conversation and contact are passed, as either may be null depending on the kind of
		// chat and whether it has started.
		ImageUtils.displayImage(conversacion, contacto, viewHolder.imageAvatar, true);

		isFirstResume = true;
		
		// The input hint is the group subject or the contact name. Without a conversation no hint
		// is set here; the receiver sets it when the first message arrives in a private chat.
		if(conversacion != null){
			if(conversacion.isTipo(TIPO.GRUPO)){
				if(conversacion.getAsunto() != null) viewHolder.sendText.setHint(conversacion.getAsunto());
			}
			else{
				if(contacto != null && contacto.getNombre() != null) viewHolder.sendText.setHint(contacto.getNombre());
			}
		}
		
		// The attach icon opens the pick menu with this fragment as target, so chosen media come
		// back through onActivityResult.
		viewHolder.imgOptions = (ImageView) view.findViewById(R.id.imageInfoButton);
		viewHolder.imgOptions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isUserExpulsado() && !isUserRoot()){
					AttachUtils.showPickMenu(ChadDetailFragment.this, getString(R.string.com_fusiontic_adjuntar), "allowVideos", false, true);
				}
			}
		});
		
		// Called only for its side effect of enabling or disabling the input field.
		isUserExpulsado();
		
		// The component may be absent from the layout; every later use checks it for null.
		viewHolder.component = (CysaVikComponent) view.findViewById(R.id.cysavikComponent);
		
		return view;
	}

	/**
	 * Opens GroupActivity in single-user mode for the current contact. FLAG_ACTIVITY_NO_HISTORY
	 * keeps that screen off the back stack. A null contact throws inside the try and is reported
	 * instead of crashing.
	 */
	private void goToViewUser()
	{
		try{
			Intent intentIndividual = new Intent(getActivity(), GroupActivity.class);
			intentIndividual.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			intentIndividual.putExtra("individual", true);
			intentIndividual.putExtra("becomeFromChat", true);
			intentIndividual.putExtra("personId", contacto.getPersonId());
			intentIndividual.putExtra("codigo", contacto.getCodigo());
			intentIndividual.putExtra("telefonoActual", contacto.getTelefono());
			intentIndividual.putExtra("phone", contacto.getTelefono());
			startActivity(intentIndividual);
		}catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(getActivity(), e, "Error al ir a la info del usuario");
		}
	}
	
	/**
	 * Opens GroupActivity with "new" set to false and the conversation code. A failure, such as a
	 * null conversation, is reported instead of thrown.
	 */
	private void goToViewGroup()
	{
		try{
			Intent intentGroup = new Intent(getActivity(), GroupActivity.class);
			intentGroup.putExtra("new", false);
			intentGroup.putExtra("codigoConversacion", this.conversacion.getCodigo());                      
			startActivity(intentGroup);
		}catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(getActivity(), e, "Error al ir a la info del grupo");
		}
	}
	
	// ---- Gestion del Menu --- //
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The attach menu is always inflated, then pruned. It is emptied for an expelled group
		// member or the isUserRoot contact. Group chats lose the show-user and call items, and
		// every other chat, including one without a conversation, loses the show-group item.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_attach, menu);
		
		if(isUserExpulsado() || isUserRoot())
		{
			menu.clear();
		}
		else
		{
			if(conversacion != null && conversacion.getTipo() == TIPO.GRUPO)
			{
				menu.removeItem(R.id.detail_menu_show_user);
				menu.removeItem(R.id.detail_menu_llamar);
			}
			else
			{
				menu.removeItem(R.id.detail_menu_show_group);
			}
		}
	}
	
	/**
	 * Each item re-checks the guard used when the menu was pruned. When the guard blocks, handled
	 * stays false and the item is not consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.detail_menu_llamar: {
			if(!isUserRoot()){
				try{
					// The stored phone number is dialled with a leading "+" added, so it is
					// expected without one.
					AppUtils.callToNumber(getActivity(), "+" + contacto.getTelefono(), true);
				}catch(Exception e){
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE , e , "ChadDetailFragment - call");
				}
				handled = true;
			}
			break;
		}
		case R.id.detail_menu_attach: {
			if(!isUserExpulsado() && !isUserRoot()) {
				AttachUtils.showPickMenu(this, getString(R.string.com_fusiontic_adjuntar), "allowVideos", false, true);
				handled = true;
			}
			break;
		}
		case R.id.detail_menu_show_user: {
			if(!isUserRoot()) {
				goToViewUser();
				handled = true;
			}
			break;
		}
		case R.id.detail_menu_show_group: {
			if(!isUserExpulsado()) {
			goToViewGroup();
			handled = true;
			}
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}
		return handled;
	}

	// --- Gestion del context menu --- //
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu for a list row and prunes it by message tipo: "0" is text,
		// "1" an image, "2" a video. Rows with any other tipo, such as the unread separator and
		// the more-messages row, end up with an empty menu.
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.com_fusiontic_seleccionaUno));

		getActivity().getMenuInflater().inflate(R.menu.menu_message, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null) {
			Mensaje m = (Mensaje) adapter.getItem(info.position);
			if(m != null &&  !m.getTipo().equals("0") && !m.getTipo().equals("1") && !m.getTipo().equals("2")) {
				menu.clear();
			} else {
				// Media rows lose Copy. While the file name is a key in downloadingBars a transfer
				// is running, so the whole menu is cleared. Otherwise Forward is removed when the
				// local image or video file is missing.
				if((m != null && !m.getTipo().equals("0"))) {
					menu.removeItem(R.id.menu_copy);

						if(downloadingBars != null && m.getMessage() != null  & downloadingBars.containsKey(m.getMessage())) {
							menu.clear();
						} else {
							if(m.getTipo().equals("1")) {
								File imgFile = new File(AppConstants.FILE_IMAGE, m.getMessage());
								if(imgFile == null || !imgFile.exists()) {
									menu.removeItem(R.id.menu_reenviar);
								}
							} else if(m.getTipo().equals("2")) {
								File imgFile = new File(AppConstants.FILE_VIDEO, m.getMessage());
								if(imgFile == null || !imgFile.exists()) {
									menu.removeItem(R.id.menu_reenviar);
								}
							}
						} 
					
				}
				// For a message waiting to be retried, the Forward item is relabelled Retry.
				// onContextItemSelected tells the two apart with the same isMensajePendingToRetry
				// check.
				if(m.isMensajePendingToRetry()){
					for(int i=0; i<menu.size(); i++){
						android.view.MenuItem item = menu.getItem(i);
						if(item != null && item.getItemId() == R.id.menu_reenviar){
							item.setTitle(getString(R.string.retry));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the chosen action on the message under the context menu. A missing menu info or a null
	 * message leaves handled false.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			final Mensaje m = (Mensaje) adapter.getItem(info.position);
			if(m != null) {
				switch (item.getItemId()) {
				case R.id.menu_copy: {
					// Only text is copied. For media the item is consumed without doing anything,
					// though media rows never show Copy.
					if(m.getTipo().equals("0")) {
						// Below API level 11 only the older text clipboard exists, so the
						// plain-text ClipData path is taken only from level 11 on.
						if(Build.VERSION.SDK_INT < 11){
							ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(m.getMessage());
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Copied Text", m.getMessage());
							clipboard.setPrimaryClip(clip);
						}
					}
					handled = true;
					break;
				}
				case R.id.menu_reenviar: {
					// A message pending retry is reset to "0" (sending), re-addressed to the
					// current destination and sent again. Any other message is forwarded by
					// opening ShareActivity with its id.
					if(m.isMensajePendingToRetry()){	
						m.setLeido("0");
						m.setUsuarioDestino(codigoContacto);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
						sendMessage(m);
					} else {
						Intent intent = new Intent(getActivity(), ShareActivity.class);
						intent.putExtra("msgId", m.getIdMessage());
						startActivity(intent);
					}
					handled = true;
					break;
				}
				case R.id.menu_delete: {
					String textMessage = getString(R.string.delete);	
					if(m.getTipo().equals("1")) {
						textMessage += " " + getString(R.string.imagen);
					} else if(m.getTipo().equals("2")) {
						textMessage += " " + getString(R.string.video);
					} else {
						textMessage += " \"" + m.getMessage() + "\"";

					}
					// Emoji codes in the quoted text are turned into images, so the dialog shows
					// what the row showed.
					CharSequence sequence = Emoji.replaceEmoji(textMessage); 
					AlertDialog.Builder alertDeleteMessage = new AlertDialog.Builder(getActivity());
					alertDeleteMessage.setTitle(getString(R.string.app_name));
					alertDeleteMessage.setMessage(sequence);
					// The dialog is not cancelable, so only OK or Cancel closes it.
					alertDeleteMessage.setCancelable(false);
					alertDeleteMessage.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try{
								//si se borra el ultimo mensaje de la lista, el ultimo mensaje de la conv y la fecha cambian
								if(conversacion.getMensajes().size() > 1){
									Mensaje menLast = conversacion.getMensajes().get(conversacion.getMensajes().size() - 1);
									if(menLast != null && menLast == m) {
										Mensaje menPreLast = conversacion.getMensajes().get(conversacion.getMensajes().size() - 2);
										if(menPreLast != null) {
											if(menPreLast.getTipo().equals("0")) {
												conversacion.setUltimoMensaje(menPreLast.getMessage());
											} else if(menPreLast.getTipo().equals("1")) {
												conversacion.setUltimoMensaje(getString(R.string.imagen));
											} else if(menPreLast.getTipo().equals("2")) {
												conversacion.setUltimoMensaje(getString(R.string.video));
											}
											conversacion.setFechaMensaje(menPreLast.getFecha());
											
											DBManager.getInstance().updateChat(conversacion);
											
											if(m != null){
												if(m.getTipo().equals("1") || m.getTipo().equals("2")) ChadApplication.INSTANCE.deleteMessageFile(m);
											}
										}
									}
								}
								// The message leaves the database, the conversation's list and the
								// adapter. The adapter change is posted to the UI thread after the
								// database delete.
								DBManager dbManager = DBManager.getInstance();
								dbManager.deleteMensaje(m);
								conversacion.getMensajes().remove(m);
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.remove(m);
										adapter.notifyDataSetChanged();
									}
								});
							}
							catch(Exception e)
							{
								ConnectorManager.notificarExcepcion(getActivity(), e, "Error al eliminar mensaje");
							}
							
						}
					});
					alertDeleteMessage.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alertDeleteMessage.show();

					handled = true;
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
				}
			}
		}
		return handled;
	}

	/**
	 * Each resume enables transcript scrolling, records the screen, clears the unread count,
	 * updates the badge and resumes the component. The first resume after the view is built also
	 * positions the list, may insert the unread separator, restores a draft and requests an ad.
	 * The receiver is registered only once, and a keyboard-close request may be forwarded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		
		try
		{
			// Transcript mode keeps the list scrolled to new rows only while the fragment is
			// resumed.
			if(getListView() != null) getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		}
		catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
		}
		
		if(conversacion != null && conversacion.getTipo() == TIPO.GRUPO) {
			// Group and non-group chats record different paths; a private chat with no
			// conversation yet counts as non-group.
			ChadApplication.INSTANCE.sendAnalyticsTracker("/DetalleChatGrupo");
		} else {
			ChadApplication.INSTANCE.sendAnalyticsTracker("/DetalleChat");
		}

		if(isFirstResume) {
			if(conversacion != null) {
				// The unread count is stored as a string and parsed here, before it is reset
				// further down.
				int numNoLeidos = Integer.parseInt(conversacion.getNumMensajesSinLeer());
				if(numNoLeidos > 0){
					int idLastMessageRead = conversacion.getIdUltimoMensajeLeido();
					// The separator and scroll are anchored on the last read message. When that id
					// is not in the loaded page, the list simply scrolls to the end.
					final Mensaje m = conversacion.getMensaje(idLastMessageRead);
					if(m != null){
						// The "unread messages" separator row is built only when more than one
						// message is unread.
						if(numNoLeidos > 1){
							menSinLeer = new Mensaje();
							menSinLeer.setFecha(m.getFecha());
							menSinLeer.setTipo(Mensaje.TIPO.NOTIFICACION);
							// The separator text is the count followed by the localized label, so
							// 7 unread give "7 " plus that label. It takes the date of the last
							// read message.
							menSinLeer.setMessage(numNoLeidos + " " + getString(R.string.mensajes_sin_leer));
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									// The list is rebuilt with the separator placed right after
									// the last read message. It is never placed after the final
									// message, and only one separator is added.
									boolean menSinLeerAdded = false;
									
									adapter.clear();
									
									// The "more messages" row goes first whenever the database
									// holds more messages than are loaded.
									if(totalMsgConv > totalMsgConvNow){
										Mensaje msg = getMoreMessagesButtonMessage();
										adapter.add(msg);
									}
									
									for(int i = 0; i < conversacion.getMensajes().size(); i++){
										Mensaje men = conversacion.getMensajes().get(i);
										
										if(men != null){
											adapter.add(men);
										
											if(men.equals(m)){
												if(i < conversacion.getMensajes().size() - 1){
													if(!menSinLeerAdded){
														adapter.add(menSinLeer);
														menSinLeerAdded = true;
													}
												}
											}
										}
									}
									adapter.notifyDataSetChanged();

								}
							});
						}
						// The index comes from the conversation's message list, not from adapter
						// rows, so the more-messages and separator rows are not counted. For
						// example, a last read message at index 10 selects row 9 in a group and
						// row 8 in a private chat.
						try {
							// The scroll target is the last read message, shifted back 1 row in
							// groups and 2 otherwise. scrollTo(int) clamps negative positions to
							// 0.
							scrollTo(conversacion.getMensajes().indexOf(m) - (conversacion.getTipo().equals(TIPO.GRUPO) == true ? 1:2));
						} 
						catch (Exception e) {
							ConnectorManager.notificarExcepcion(getActivity(), e, "Error scroll detalle chat");
						}
					} else {
						// The last read message is not among the loaded ones, so the list goes to
						// its last row.
						scrollTo();
					}
				} else {
					scrollTo();
				}
				
				// A draft saved in onDestroy is restored into the input field on the first resume.
				if(ChadApplication.INSTANCE.hshTextToSend != null
						&& conversacion != null
						&& ChadApplication.INSTANCE.hshTextToSend.containsKey(conversacion.getIdConv()))
				{
					String txt = ChadApplication.INSTANCE.getHshTextToSend(conversacion.getIdConv());
					viewHolder.sendText.setText(Emoji.replaceEmoji(txt));
				}
			} else {
				scrollTo();
			}
		}

		// This part runs on every resume, not only the first.
		if(conversacion != null) {
			int numNoLeidos = 0;
			
			// The count is captured before it is cleared, because the broadcast decision needs the
			// old value.
			if(this.becomeFromNotification) { 
				numNoLeidos = Integer.parseInt(conversacion.getNumMensajesSinLeer());
			}
			
			// Unread messages are reset on every resume. Other screens are notified through a
			// broadcast only when the fragment was opened from a notification with unread
			// messages.
			conversacion.setNumMensajesSinLeer("0");
			if(numNoLeidos > 0){
				Intent intent = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
				getActivity().sendBroadcast(intent);
			}
			
			// The cleared count is saved and this chat's code is recorded with the application.
			// Without a conversation, the argument code is recorded instead.
			DBManager dbManager = DBManager.getInstance();
			dbManager.updateNumMensajesChat(conversacion);
			ChadApplication.INSTANCE.setCodigoConv(conversacion.getCodigo());
			
		} else {
			ChadApplication.INSTANCE.setCodigoConv(codigoConversacion);
		}

		// The badge is refreshed after this chat's count has been cleared.
		updateBadge();

		// Registered once, on the first resume; onDestroy unregisters it
		if(msgReceiver == null) {
			// One receiver is registered for four actions. The single unregisterReceiver call in
			// onDestroy removes it from all of them.
			msgReceiver = new MessageBroadcastReceiver();
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CHAT_UPDATED_RECEIVED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CONTACT_STATUS_CHAT_UPDATED));
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CONTACT_AVATAR_APP_UPDATED)); 
			getActivity().registerReceiver(msgReceiver, new IntentFilter(C2WSDKIntentConstants.SDK_WEB_SERVICES));
		}
		
		// The component follows the fragment's resume and pause. On the first resume it also asks
		// for its next ad.
		if(viewHolder.component != null){
			viewHolder.component.onResume(this);
		}
		
		if(isFirstResume)
		{
			if(viewHolder.component != null)
			{
				viewHolder.component.nextAd(false, 5);
			}
		}
		isFirstResume = false;
		
		// The "closeKeyboard" argument is forwarded as the same SDK broadcast with "force" set, so
		// the receiver closes the keyboard even if text is present.
		boolean closeKeyboard = getArguments().getBoolean("closeKeyboard", false);
		if(closeKeyboard){
			Intent sdkIntent = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
			// The "sdk" extra makes the receiver accept the intent, since intents with neither
			// "codigo" nor "sdk" are only logged.
			sdkIntent.putExtra("sdk", "1");
			sdkIntent.putExtra("type", "2001");
			sdkIntent.putExtra("force", true);
			getActivity().sendBroadcast(sdkIntent);
			
		}
	}

	/**
	 * Stops scrolling and auto-scroll, closes the emoji popup, saves the last shown row as read
	 * and cancels the pending status timer, then pauses the component. The conversation updates
	 * are wrapped, so a failure is reported and does not stop the rest of onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		isPaused = true;
		// Hiding the popup here also posts the reset of the bottom padding it added.
		hideEmojiPopup();
		
		try
		{
			// Transcript mode is turned off so rows added while paused do not scroll the list.
			if(getListView() != null) getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}
		catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
		}
		if(conversacion != null) {
			try{
				// The last row in the adapter becomes the last read message, so the next visit
				// places the unread separator after it.
				if(adapter != null && adapter.getCount() > 0) {
					Mensaje m = (Mensaje) adapter.getItem(adapter.getCount() - 1);
					conversacion.setIdUltimoMensajeLeido(m.getIdMessage());
				}
				// The unread count is also cleared and saved, so messages received while this chat
				// was on screen do not count as unread.
				conversacion.setNumMensajesSinLeer("0");
				DBManager dbManager = DBManager.getInstance();
				dbManager.updateNumMensajesChat(conversacion);

			} catch(Exception e) {
				ConnectorManager.notificarExcepcion(getActivity(), e, "Error actualizando conversación en el onpause");
			}
		}

		// The cancelled timer is not cleared; the next "writing" event cancels it again before
		// making a new one.
		if(restoreContactStatusTimer != null) {
			restoreContactStatusTimer.cancel();
		}
		
		if(viewHolder.component != null){
			viewHolder.component.onPause();
		}
	}

	/**
	 * Unregisters the receiver, refreshes the conversation preview from the newest stored message,
	 * and saves or drops the draft. All of this runs before super.onDestroy.
	 */
	@Override
	public void onDestroy(){
		if(msgReceiver != null){
			try{
				// A failure here is reported, and the rest of onDestroy still runs.
				getActivity().unregisterReceiver(msgReceiver);
			}catch(Exception e){
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error al desregistrar el receiver");
			}
		}

		if(conversacion != null){
			DBManager dbManager = DBManager.getInstance();
			// Only the newest stored message is read back. The chat summary is rewritten only when
			// that message differs from the last one recorded for the conversation.
			ArrayList<Mensaje> msgList = dbManager.readMensajes(conversacion.getIdConv(), 1);

			if(msgList != null){
				if(msgList.size() == 1){
					Mensaje last = msgList.get(0);
					if(last != null && last.getTipo() != null){
						// Ids are compared as numbers. When the newest message is already
						// recorded, the conversation and its list are left untouched.
						if(conversacion.getIdUltimoMensajeRecibido() != last.getIdMessage()){
							String textMessage = last.getMessage();
							// Media previews use the localized image or video label instead of the
							// file name.
							if(last.getTipo().equals("1")) {
								textMessage = getString(R.string.imagen);
							} else if(last.getTipo().equals("2")) {
								textMessage = getString(R.string.video);
							}

							if(conversacion.getTipo() == TIPO.GRUPO) {
								if(last.getNick() != null){
									// In groups, text, image and video messages from other users
									// get the sender's nick in front, as "nick: text".
									if(Integer.parseInt(last.getTipo()) < Integer.parseInt("3")){
										// The sender is compared with the signed-in user's id; own
										// messages keep the bare text.
										if(last.getUsuarioOrigen().intValue() != ChadApplication.INSTANCE.getUser_2().getId()){
											textMessage = last.getNick() + ": " + textMessage;
										}
									}
								}
							}

							// The in-memory message list is emptied here, so the next screen
							// reloads it from the database.
							conversacion.getMensajes().clear();
							conversacion.setIdUltimoMensajeRecibido(last.getIdMessage());
							conversacion.setUltimoMensaje(textMessage);
							conversacion.setFechaMensaje(last.getFecha());
							
							dbManager.updateChat(conversacion);
							// This fragment's receiver is already unregistered at this point, so
							// the broadcast with "codigo" and "msgId" only reaches other
							// receivers.
							Intent intent = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
							intent.putExtra("codigo", conversacion.getCodigo());
							intent.putExtra("msgId", last.getIdMessage());
							getActivity().sendBroadcast(intent);
						}
					}
				}
			}

			try{
				// The draft is keyed by conversation id, which onResume looks up on the next first
				// resume.
				if(viewHolder.sendText.length() > 0)
				{
					String txtDecode = viewHolder.sendText.getText().toString();
					// A single trailing newline is stripped before the draft is kept for this
					// conversation. An empty field drops any saved draft.
					if(txtDecode.endsWith("\n"))
					{
						txtDecode = txtDecode.substring(0, txtDecode.length() - 1);
					}
					ChadApplication.INSTANCE.setHshTextToSend(conversacion.getIdConv(), txtDecode);
				}
				else
				{
					ChadApplication.INSTANCE.removeHshTextToSend(conversacion.getIdConv());
				}
			} catch(Exception e) {
				ConnectorManager.notificarExcepcion(getActivity(), e, "Error guardando texto  pendiente de enviar");
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Never consumes a key; every key event passes on to the default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Only delegates. loadMessages and the receiver call it after replacing the conversation's
	 * message list.
	 */
	@Override
	protected void restartAdapter() {
		super.restartAdapter();
	}

	/**
	 * Resolves the conversation and contact from the fragment arguments, loads the first page of
	 * messages and seeds the keyboard height. A NullPointerException anywhere in the try block,
	 * for example when the code matches neither a conversation nor a contact, is logged and
	 * reported, and the remaining steps are skipped.
	 */
	@Override
	protected void init() {
		super.init();
		Bundle args = getArguments();
		
		Log.d("CysaVik", args.toString());
		
		try {
			becomeFromNotification = args.getBoolean("becomeFromNotification", false);
			codigoConversacion = args.getString("codigo");
			
			// The code is first looked up as a conversation. Only when that fails is it treated as
			// the contact code of a chat that has not started.
			conversacion = ChadApplication.INSTANCE.getConversacion(codigoConversacion);
			
			if(conversacion == null){
				contacto = ChadApplication.INSTANCE.getContacto(codigoConversacion);
				codigoContacto = contacto.getCodigo();
				isPrivado = true;
			}
			else{

				isPrivado = conversacion.isTipo(TIPO.PRIVADO);

				if(isPrivado){

					// In a private conversation the first stored member is the other party. The
					// contact is fetched again from the application cache by its code.
					Contacto c = conversacion.getContactosMem().get(0);
					contacto = ChadApplication.INSTANCE.getContacto(c.getCodigo());
					codigoContacto = contacto.getCodigo();
				}
				else{
					// In a group, outgoing messages are addressed to the conversation code, and
					// member names are cached by id for the rows.
					codigoContacto = conversacion.getCodigo(); 

					contactsChat = new HashMap<Integer, String>();
					for(Contacto contacto : conversacion.getContactosMem()){
						contactsChat.put(contacto.getId(), contacto.getNombre());
					}
				}

				int mensajesSinLeer = Integer.parseInt(conversacion.getNumMensajesSinLeer());

				// When there are more than 15 unread messages, 5 extra are loaded for context, so
				// 20 unread loads 25. Otherwise the default page size is used.
				if(mensajesSinLeer > 15){
					mensajesSinLeer += 5;
				}
				else{
					mensajesSinLeer = AppConstants.MAX_NUM_MENSAJES;
				}

				// Loading also records the totals and rebuilds the adapter.
				loadMessages(mensajesSinLeer);

				ChadApplication.INSTANCE.setCodigoConv(conversacion.getCodigo());
			}
			inputMethod = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			
			// KEYBOARD_HEIGHT starts at 0, so this runs once per fragment instance. With no stored
			// value, a screen 1920 px tall gives 640 px.
			if(KEYBOARD_HEIGHT == 0)
			{
				//Obtenemos el tamaño de la resolucion
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				
				//Obtenemos la altura del teclado guardada en memoria, y si no esta guarda, cogemos la resolucion entre 3
				height = height / 3;
				if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
				KEYBOARD_HEIGHT = prefs.getInt("keyboard_height", height);
			}
			
		} catch(NullPointerException nex) {
			C2WLog.e("CysaVik", "Error init " + nex.getMessage() + " --- " + nex.toString());
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, nex);
		}
	}
	
	/**
	 * Replaces the conversation's in-memory messages with numMessages read from the database,
	 * records both totals used for the more-messages row and rebuilds the adapter. conversacion
	 * must be non-null.
	 */
	private void loadMessages(Integer numMessages){
		DBManager dbManager = DBManager.getInstance();
		
		conversacion.getMensajes().clear();
		conversacion.setMensajes(dbManager.readMensajes(conversacion.getIdConv(), numMessages));

		//se guarda el total de mensajes de la conv para que se muestre el botón de recuperar todos los mensajes de la conv
		totalMsgConv = dbManager.countMensajes(conversacion.getIdConv());
		
		//se guarda el total de mensajes de la conv para indicar donde se colocará el botón de recuperar todos los mensajes de la conv
		totalMsgConvNow = conversacion.getMensajes().size();
		
		// The totals are set first, as getAdapterInstance reads them when the rows are built.
		restartAdapter();
	}
	
	/**
	 * Loads a larger page and then selects the message that was first before the reload, so the
	 * user stays where they were. An empty list makes get(0) throw; the catch reports it and loads
	 * without repositioning.
	 */
	private void loadMessagesRespectPosition(Integer numMessages){
		try{
			Mensaje firstMensaje = conversacion.getMensajes().get(0);

			if(firstMensaje != null){

				loadMessages(numMessages);

				//se busca el elemento con el que se empezo para hacer el scroll automatico
				int position = 0;

				for(int i = 0; i < conversacion.getMensajes().size(); i++){
					Mensaje m = conversacion.getMensajes().get(i);
					// After the reload, the list scrolls back to the message that was first before
					// it, so the view does not jump.
					if(m.equals(firstMensaje)){
						position = i;
						break;
					}
				}

				// The position is an index in the conversation's list; when the more-messages row
				// is shown, it sits before that index in the adapter.
				scrollTo(position);
				
			}
			else{
				loadMessages(numMessages);
			}			
		}
		catch(Exception e){
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			loadMessages(numMessages);
		}
	}
	
	/**
	 * Builds the rows the adapter starts with: every loaded message, preceded by the more-messages
	 * row when the database holds more. Any exception, such as a null conversation, is logged and
	 * leaves an empty or partial list, so an adapter is created in every case.
	 */
	@Override
	protected C2WListAdapter getAdapterInstance() {
		ArrayList<C2WBean> data = new ArrayList<C2WBean>();
		try {
			data.addAll(conversacion.getMensajes());
			if(totalMsgConv > totalMsgConvNow){
				insertMoreMessagesButton(totalMsgConvNow, data);
			}
		} 
		catch(Exception e) {
			C2WLog.e("CysaVik", "Error getAdapterInstance " + e.getMessage() + " --- " + e.toString());
		}
		ChadDetailListAdapter myListAdapter = new ChadDetailListAdapter(getActivity(), R.layout.row, data);
		return myListAdapter;
	}
	
	/**
	 * The button row is added only once. A list that already starts with it is left alone.
	 */
	private void insertMoreMessagesButton(int numMesajes, ArrayList<C2WBean> rows){
		// rows must hold at least one element, and the first must be a Mensaje.
		Mensaje firstRow = (Mensaje)rows.get(0);
		
		if(firstRow.getIdMessage() != MORE_MESSAGES_ROW){
		
			Mensaje msg = getMoreMessagesButtonMessage();
			
			rows.add(0, msg);
		}
		
	}
	
	/**
	 * The synthetic row carries tipo "-99", which empties its context menu, and MORE_MESSAGES_ROW
	 * as its id, which selects the button layout.
	 */
	private Mensaje getMoreMessagesButtonMessage(){
		Mensaje msg = new Mensaje();
		msg.setTipo("-99");
		msg.setIdMessage(MORE_MESSAGES_ROW);	//id message cualquier numero negativo
		msg.setFechaVis(new Date(0,0,0));     	//para que se coloque arriba
		
		return msg;
	}
	
	private void recuperarMessages(boolean longPress){
		// Each press loads one more page on top of what is shown; a long press loads a larger
		// page.
		int numMessages = this.totalMsgConvNow + (longPress?AppConstants.MAX_NUM_MENSAJES_LONG:AppConstants.MAX_NUM_MENSAJES);
		// numMessages already includes the messages loaded now, so the reload asks for the whole
		// longer list at once.
		loadMessagesRespectPosition(numMessages);
	}
	
	/**
	 * Chooses the status icon and bubble backgrounds for the signed-in user's messages from their
	 * "leido" value, and hides the icon for other senders. Any exception is logged and leaves the
	 * row as inflated.
	 */
	private void setImgStatus(Mensaje message, ChadDetailListAdapter.ViewHolder holder){
		try {
			// Messages from other users never show a status icon. A sender id of -1 is handled as
			// one's own for colours but still has its icon hidden below.
			if(message.getUsuarioOrigen().intValue() != ChadApplication.INSTANCE.getUser_2().getId() && message.getUsuarioOrigen().intValue() != -1){
				holder.imgStatus.setVisibility(View.INVISIBLE);
			} else {
				int idResourceStatus;
				int idBackgroundImageStatus;
				int idBackgroundImagePhoto;
				// idSwitch starts at -1, so a missing or unparsable "leido" takes the -1 case and
				// shows the error icon.
				int idSwitch = -1;
				
				try {
					idSwitch = Integer.parseInt(message.getLeido());
				} catch (NumberFormatException ne) {
					C2WLog.e("CysaVik", "Error getLeido mal informado " + ne.getMessage() + " --- " + ne.toString());
				} catch (Exception e) {
					C2WLog.e("CysaVik", "Error getLeido no informado " + e.getMessage() + " --- " + e.toString());
				}
				
				// "leido" maps to the status icon and bubble background. An unparsable value falls
				// through to the default "sending" look.
				switch(idSwitch){
				// Status 2 gives the received icon in private chats and the sent icon in groups,
				// with the dark bubble.
				case 2: {
					if(isPrivado){
						idResourceStatus = R.drawable.c2w_status_received;
					}
					else{
						idResourceStatus = R.drawable.c2w_status_sent;
					}
					idBackgroundImageStatus = R.drawable.bg_me_message_dark_green;
					idBackgroundImagePhoto = R.drawable.bg_me_message_dark_green_photo;
					break;
				}

				// Status 0 means still sending and uses the light bubble. It is also the only
				// status that keeps an upload bar visible.
				case 0: {
					idResourceStatus = R.drawable.c2w_status_sending;
					idBackgroundImageStatus = R.drawable.bg_me_message_green;
					idBackgroundImagePhoto = R.drawable.bg_me_message_green_photo;
					break;
				}

				case -1: {
					idResourceStatus = R.drawable.c2w_status_error;
					idBackgroundImageStatus = R.drawable.bg_me_message_dark_green;
					idBackgroundImagePhoto = R.drawable.bg_me_message_dark_green_photo;
					break;
				}

				// Status 1 means sent. Private chats keep the light bubble, while groups already
				// use the dark one.
				case 1: {
					if(isPrivado){
						idResourceStatus = R.drawable.c2w_status_sent;
						idBackgroundImageStatus = R.drawable.bg_me_message_green;
						idBackgroundImagePhoto = R.drawable.bg_me_message_green_photo;
					}else{
						idResourceStatus = R.drawable.c2w_status_sent_dark;
						idBackgroundImageStatus = R.drawable.bg_me_message_dark_green;
						idBackgroundImagePhoto = R.drawable.bg_me_message_dark_green_photo;
					}
					break;
				}
				
				// Any other value, for example "-2" after an upload that has not yet been sent,
				// gets the sending look.
				default: {
					idResourceStatus = R.drawable.c2w_status_sending;
					idBackgroundImageStatus = R.drawable.bg_me_message_green;
					idBackgroundImagePhoto = R.drawable.bg_me_message_green_photo;
					break;
				}

				}

				// The text bubble and the photo frame each exist only in their own layouts, so
				// both are checked for null.
				if(holder.textMessage != null)
					holder.textMessage.setBackgroundResource(idBackgroundImageStatus);
				if(holder.bgLayout != null)
					holder.bgLayout.setBackgroundResource(idBackgroundImagePhoto); 
				
				// The upload progress bar is hidden once the status is anything other than 0
				// (sending).
				if(idSwitch != 0){
					if(holder.progressBar != null && holder.progressBar.getVisibility() == View.VISIBLE){
						holder.progressBar.setVisibility(View.GONE);
					}
				} 

				holder.imgStatus.setImageBitmap(AndroidUtils.getBitmap(idResourceStatus));
				
				holder.imgStatus.setVisibility(View.VISIBLE);
			}

			if(message.getUsuarioOrigen().intValue() == -1){
				holder.imgStatus.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			C2WLog.e("CysaVik", "Error getView " + e.getMessage() + " --- " + e.toString());
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_chad_detail_layout;
	}

	@Override
	public int getFragmentTitle() {
		return 0;
	}
	
	/**
	 * Adaptador que representa los mensajes en forma de lista
	 */
	private class ChadDetailListAdapter extends C2WListAdapter {
		/**
		 * The String constants are message tipo values; the int constants are the view types 0 to
		 * 10 that getItemViewType returns.
		 */
		private static final String TEXTO = "0";
		private static final String IMAGEN = "1";
		private static final String VIDEO = "2";
		private static final int ME_TEXTO = 0;
		private static final int ME_IMAGEN = 1;
		private static final int ME_VIDEO = 2;
		private static final int YOU_TEXTO = 3;
		private static final int YOU_IMAGEN = 4;
		private static final int YOU_VIDEO = 5;
		private static final int GROUP_TEXTO = 6;
		private static final int GROUP_IMAGEN = 7;
		private static final int GROUP_VIDEO = 8;
		private static final int NOT_TEXTO = 9;
		private static final int MORE_MESSAGES = 10;
		private Context context = null;
		private LayoutInflater vi = null;
		private Object[] taskParams;
		/**
		 * Refers to the image task most recently started by getView.
		 */
		private AsyncTask<Object, Object, Bitmap> task;

		public ChadDetailListAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			// The inflater comes from the host activity, not from the context passed in.
			this.vi = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Own messages map to ME_* layouts in every chat. Others map to YOU_* in private chats and
		 * GROUP_* in groups. Any other tipo, including the unread separator, falls back to
		 * NOT_TEXTO, as does a null sender, whose NullPointerException is caught.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = NOT_TEXTO;
			Mensaje message = (Mensaje) getItem(position);
			try {
				if(message.getIdMessage() == MORE_MESSAGES_ROW){
					type = MORE_MESSAGES;
				}
				else
				{
					if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getId()) {
						if(TEXTO.equals(message.getTipo())) {
							type = ME_TEXTO;
						} else if(IMAGEN.equals(message.getTipo())) {
							type = ME_IMAGEN;
						} else if(VIDEO.equals(message.getTipo())) {
							type = ME_VIDEO;
						}
					} else {
						if(TEXTO.equals(message.getTipo())) {
							if(isPrivado) {
								type = YOU_TEXTO;
							} else {
								type = GROUP_TEXTO;
							}	
						} else if(IMAGEN.equals(message.getTipo())) {
							if(isPrivado) {
								type = YOU_IMAGEN;
							} else {
								type = GROUP_IMAGEN;
							}	
						} else if(VIDEO.equals(message.getTipo())) {
							if(isPrivado) {
								type = YOU_VIDEO;
							} else {
								type = GROUP_VIDEO;
							}	
						}
					}	
				}
			} catch(NullPointerException ne) {
				C2WLog.e("CysaVik", "Error getItemViewType " + ne.getMessage() + " --- " + ne.toString());
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// This must equal the number of view type constants, 0 to 10, or the list can reuse
			// the wrong row layout.
			return 11;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused, so per-file state
		 * such as upload progress reaches the new row through downloadingBars. The row is then
		 * filled in order: retry button, avatar, date and hour, status, media, text, sender name,
		 * progress bar and more-messages button.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Mensaje message = (Mensaje) getItem(position);
			// The previous row is needed to hide repeated dates.
			Mensaje prevMessage = null;
			if(position > 0) {
				prevMessage = (Mensaje) getItem(position - 1);
			}
			// Each call builds a fresh holder; the image task keeps only a weak reference to it.
			final ViewHolder holder = new ViewHolder();
			holder.viewType = getItemViewType(position);

			View view = null;

			// Images and videos share a layout; the video play overlay is set further down with
			// setNeedPlay.
			switch (holder.viewType) {					
			case ME_TEXTO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_me_text, parent, false);
				holder.row = view;
				holder.textMessage = (TextView) holder.row.findViewById(R.id.textMessage);
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				break;
			case ME_IMAGEN:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_me_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				break;
			case ME_VIDEO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_me_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				break;
			case YOU_TEXTO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_you_text, parent, false);
				holder.row = view;
				holder.textMessage = (TextView) holder.row.findViewById(R.id.textMessage);
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);	
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				break;
			case YOU_IMAGEN:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_you_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);	
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				break;
			case YOU_VIDEO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_you_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);	
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				break;	
			case GROUP_TEXTO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_group_text, parent, false);
				holder.row = view;
				holder.textMessage = (TextView) holder.row.findViewById(R.id.textMessage);
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);												
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.userName = (TextView) holder.row.findViewById(R.id.userName);
				break;
			case GROUP_IMAGEN:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_group_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);												
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.userName = (TextView) holder.row.findViewById(R.id.userName);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				break;
			case GROUP_VIDEO:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_group_image, parent, false);
				holder.row = view;
				holder.textDate = (TextView) holder.row.findViewById(R.id.textDate);
				holder.textHour = (TextView) holder.row.findViewById(R.id.textHour);												
				holder.imgAvatar = (ImageView) holder.row.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) holder.row.findViewById(R.id.imgStatus);
				holder.userName = (TextView) holder.row.findViewById(R.id.userName);
				holder.imgMessage = (AspectRatioImageView) holder.row.findViewById(R.id.imgMessage);
				holder.btnDownload = (Button) holder.row.findViewById(R.id.btnDownload);
				holder.progressBar = (ProgressBar) holder.row.findViewById(R.id.progressBar);
				holder.bgLayout = holder.row.findViewById(R.id.bgImage);
				break;
			case MORE_MESSAGES:					//para recuperar todos los mensajes de la conversacion
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_more_messages, parent, false);
				holder.row = view;
				holder.btnMoreMessages = (Button) holder.row.findViewById(R.id.btnMoreMessages);
				break;
			// NOT_TEXTO and any unknown type use the notification layout, which shows only the
			// text.
			default:					
				view = vi.inflate(R.layout.fragment_chad_detail_row_layout_notification, parent, false);
				holder.row = view;
				holder.textMessage = (TextView) holder.row.findViewById(R.id.textMessage);
				break;
			}	
			
			view.setTag(holder);

			boolean canChangeStatusVisibility = false;

			// btnDownload is a retry button on own messages and a download button on messages from
			// others.
			if(holder.btnDownload != null) {
				if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getUserId()) {
					holder.btnDownload.setText(getString(R.string.retry));
					final Mensaje m = message;
					try {
						// A negative "leido" value on one's own message marks a failed send. The
						// retry button is shown, and date, hour and status are hidden further
						// down.
						if(Integer.parseInt(message.getLeido()) < 0) {
							canChangeStatusVisibility = true;
							holder.btnDownload.setVisibility(View.VISIBLE);
							holder.btnDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Only text messages are resent from this button.
											// Media retries are wired in ImageAttachmentAsyncTask.
											if(m.getTipo().equals("0")) {
												// A resend resets the status to "0", restores the
												// hidden date, hour and status views, and
												// re-addresses the message to the current
												// destination.
												m.setLeido("0");
												m.setUsuarioDestino(codigoContacto);
												holder.btnDownload.setVisibility(View.GONE);
												if(holder.textDate != null) holder.textDate.setVisibility(View.VISIBLE);
												if(holder.textHour != null) holder.textHour.setVisibility(View.VISIBLE);
												if(holder.imgStatus != null) holder.imgStatus.setVisibility(View.VISIBLE);
												adapter.notifyDataSetChanged();
												sendMessage(m);
											}
										}
									});
								}
							});
						} else {
							holder.btnDownload.setVisibility(View.GONE);
						}
					}catch(Exception e) {
						ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
					}
				} else {
					holder.btnDownload.setText(getString(R.string.download));
				}
			}

			if(holder.imgAvatar != null){
				if(!isPrivado) {
					// These values are the GROUP_TEXTO, GROUP_IMAGEN and GROUP_VIDEO types. Only
					// group rows load the sender's avatar.
					if(6 == holder.viewType || 7 == holder.viewType || 8 == holder.viewType) {
						ContactAvatarAsyncTask contactAvatarTask = new ContactAvatarAsyncTask();
						execute(contactAvatarTask, message.getUsuarioOrigen(), holder.imgAvatar);
					}
				}
			}
			
			// Rows with date or hour views fill them from the message's fecha. Own messages and
			// those with sender -1 use green, and the rest dark grey.
			if(holder.textDate != null || holder.textHour != null){
				String[] timestamp = null;
				// A fecha without a space makes timestamp[1] throw; the catch reports the split
				// parts and leaves date and hour as inflated.
				try {
					timestamp = message.getFecha().split(" ");
					String date = timestamp[0];
					String hour = timestamp[1];
					String[] hourSeparated = hour.split(":");
					// Fecha is expected as "date time". Seconds are dropped from the hour, so
					// "12:34:56" shows as "12:34".
					if(hourSeparated.length >= 3){
						hour = hourSeparated[0] + ":" + hourSeparated[1];
					}

					// The date is shown only on the first message of each day, so consecutive rows
					// with the same date hide it.
					if((prevMessage != null && prevMessage.getFecha() != null) && (date != null & prevMessage != null)) {
						String prevFecha = prevMessage.getFecha().split(" ")[0];
						if(date.equals(prevFecha)) {
							date = null;
						}
					}

					if(holder.textDate != null){
						try {
							holder.textDate.setVisibility(date == null ? View.GONE : View.VISIBLE);
							holder.textDate.setText(date);
							if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getId() || message.getUsuarioOrigen().intValue() == -1){
								holder.textDate.setTextColor(getResources().getColor(R.color.green));
							}
							else{
								holder.textDate.setTextColor(getResources().getColor(R.color.grey_dark));
							}
						}
						catch(NullPointerException e) {
							C2WLog.e("CysaVik", "Error getView " + e.getMessage() + " --- " + e.toString());
						}
					}
					if(holder.textHour != null){
						try {
							holder.textHour.setVisibility(hour == null ? View.GONE : View.VISIBLE);
							holder.textHour.setText(hour);
							if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getId() || message.getUsuarioOrigen().intValue() == -1){
								holder.textHour.setTextColor(getResources().getColor(R.color.green));
							}
							else{
								holder.textHour.setTextColor(getResources().getColor(R.color.grey_dark));
							}
						}
						catch(NullPointerException e) {
							C2WLog.e("CysaVik", "Error getView " + e.getMessage() + " --- " + e.toString());
						}
					}
				}catch(IndexOutOfBoundsException boundex) {
					C2WLog.e("CysaVik", "Error getView " + boundex.getMessage() + " --- " + boundex.toString());
					Throwable e = new Throwable(Arrays.toString(timestamp));
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				}catch(Exception e) {
					C2WLog.e("CysaVik", "Error getView " + e.getMessage() + " --- " + e.toString());
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				}
			}

			if(holder.imgStatus != null) {

				ChadDetailFragment.this.setImgStatus(message, holder);
				
			}

			// This runs after setImgStatus so the failed-send layout overrides the status icon it
			// just made visible.
			if(canChangeStatusVisibility) {
				if(holder.textDate != null) holder.textDate.setVisibility(View.GONE);
				if(holder.textHour != null) holder.textHour.setVisibility(View.GONE);
				if(holder.imgStatus != null) holder.imgStatus.setVisibility(View.GONE);
			}

			// Every image or video row starts its own task; the task field keeps only the latest.
			if(holder.imgMessage != null) {
				holder.imgMessage.setLongClickable(true);
				if(ME_VIDEO == holder.viewType || YOU_VIDEO == holder.viewType || GROUP_VIDEO == holder.viewType) {
					holder.imgMessage.setNeedPlay(true);
				} else {
					holder.imgMessage.setNeedPlay(false);
				}
				// isGroup comes from the conversation type and is later passed on to downloads.
				execute(task = new ImageAttachmentAsyncTask(message, holder, conversacion.getTipo().equals(TIPO.GRUPO)));
			}

			// The same single trailing newline the draft code strips is removed before emoji are
			// rendered.
			if(holder.textMessage != null) {
				String txtMensaje = message.getMessage();
				if(txtMensaje.endsWith("\n")){
					txtMensaje = txtMensaje.substring(0, txtMensaje.length()-1);
				}
				holder.textMessage.setText(Emoji.replaceEmoji(txtMensaje));
			}
			
			if(holder.userName != null) {
				String cont = "";
				// Sender names are cached per user id. The lookup falls back to the global contact
				// list and then to the message nick, and otherwise stays empty.
				if(contactsChat.containsKey(message.getUsuarioOrigen())){
					cont = contactsChat.get(message.getUsuarioOrigen());
				}
				else{
					Contacto contacto = ChadApplication.INSTANCE.getContacto(message.getUsuarioOrigen());
					if(contacto != null){
						contactsChat.put(contacto.getId(), contacto.getNombre());
						cont = contacto.getNombre();
					}
					else{
						if(message.getNick() !=  null){
							cont = message.getNick();
						}
					}
				}
				try {
					// Each sender gets the colour the conversation assigns to that id. A failure
					// is reported, and the name still shows.
					holder.userName.setTextColor(conversacion.getColorContacto(message.getUsuarioOrigen().intValue()));
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				}
				
				holder.userName.setText(cont);
			}

			// Own media show the bar only while "leido" is "0" (uploading). Other media show it
			// only while a download for that file is registered.
			if(holder.progressBar != null) {
				if(ME_IMAGEN == holder.viewType || ME_VIDEO == holder.viewType){
					if("0".equals(message.getLeido())){
						// A recreated row takes over the progress of the bar it replaces, then
						// registers itself as the bar for that file.
						if(downloadingBars.containsKey(message.getMessage())) {
							ProgressBar p = downloadingBars.get(message.getMessage());
							holder.progressBar.setProgress(p.getProgress());
						}
						downloadingBars.put(message.getMessage(), holder.progressBar);
						holder.progressBar.setVisibility(View.VISIBLE);
					} else {
						holder.progressBar.setVisibility(View.GONE);
					}
				} else {
					if(downloadingBars.containsKey(message.getMessage())) {
						ProgressBar p = downloadingBars.get(message.getMessage());
						holder.progressBar.setProgress(p.getProgress());
						holder.progressBar.setVisibility(View.VISIBLE);
						downloadingBars.put(message.getMessage(), holder.progressBar);
					} else {
						holder.progressBar.setVisibility(View.GONE);	
					}
				}
			}
			
			// Only the more-messages row has this button. A click loads one more normal page, and
			// a long click loads a larger one.
			if(holder.btnMoreMessages != null) {
				holder.btnMoreMessages.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						recuperarMessages(false);
					}
				});
				
				holder.btnMoreMessages.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						recuperarMessages(true);
						return true;
					}
				});
			}

			registerForContextMenu(getListView());

			return holder.row;
		}
		
		/**
		 * Opens the image viewer with the chat code, file name and message id. It is attached to
		 * video rows too, and nothing happens without a conversation.
		 */
		private class ShowImageOnClickListener implements View.OnClickListener{
			
			private Mensaje message;
			
			public ShowImageOnClickListener(Mensaje message){
				this.message = message;
			}
			
			@Override
			public void onClick(View v) {		
				if(conversacion != null) {
					Intent intent = new Intent(getActivity(), ImageViewerActivity.class);

					intent.putExtra("codigo", conversacion.getCodigo());
					intent.putExtra("photoName", message.getMessage());
					intent.putExtra("msgId", message.getIdMessage());
					// The viewer title is the group subject in groups and the contact's name
					// otherwise.
					intent.putExtra("title", (conversacion != null && conversacion.isTipo(TIPO.GRUPO)) ? conversacion.getAsunto() : contacto.getNombre());
					startActivity(intent);
				}
			}
		}

		/**
		 * Downloads the full file for a received image or video on a new thread. The row's
		 * progress bar is registered in downloadingBars so the shared handler can update it, and
		 * it is removed again on both success and failure.
		 */
		private class DownloadClickListener implements OnClickListener{
			private boolean isGroup;
			private ViewHolder holder;
			private Mensaje message;
			
			public DownloadClickListener(ViewHolder holder, Mensaje message, boolean isGroup){
				this.holder = holder;
				this.message = message;
				this.isGroup = isGroup;
			}

			@Override
			public void onClick(View v) {
				// The bar is registered before the thread starts, so the first progress message
				// already finds it.
				holder.btnDownload.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				downloadingBars.put(message.getMessage(), holder.progressBar);

				Thread dFileThread = new Thread(new Runnable() {
					@Override
					public void run() {						
						// The array is positional; its order has to match what the download
						// command reads.
						Object[] params = {	message.getTipo(),
								message.getMessage(),
								false,
								isGroup, 
								false,
								message.getIdMessage(),
								handler,
								message.getMd5File()};
						WSCommandManager wsCommandManager = new WSCommandManager(context, params);
						wsCommandManager.init(CommandManager.ACTION.ACTION_WS_DOWNLOAD_FILE);
						final Boolean res = (Boolean) wsCommandManager.execute();
						// Both outcomes switch to the UI thread through the activity. A detached
						// fragment has no activity, and the UI is then left as it is.
						if(res) {
							final Activity activity = getSherlockActivity();
							if(activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										holder.progressBar.setVisibility(View.GONE);
										downloadingBars.remove(message.getMessage());
										holder.imgMessage.setOnClickListener(new ShowImageOnClickListener(message));
										
										// Only images are decoded and shown; videos only get the
										// viewer click.
										if(message.getTipo().equals("1")) {
											File imgFile = new File(AppConstants.FILE_IMAGE, message.getMessage());
											if(imgFile != null && imgFile.exists()) {
												Bitmap image = ImageUtils.getImage(imgFile);
												if(image == null) {
													image = ImageUtils.getImage(imgFile);
												}
												if(image != null) {
													holder.imgMessage.setImageBitmap(image);
												} else if(adapter != null) {
													adapter.notifyDataSetChanged();
												}
											}
										}
									}
								});
							}
						} else {				
							final Activity activity = getSherlockActivity();
							if(activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// On failure the download button comes back, the bar is
										// hidden and unregistered, and a short error toast is
										// shown.
										holder.btnDownload.setVisibility(View.VISIBLE);
										holder.progressBar.setVisibility(View.GONE);
										downloadingBars.remove(message.getMessage());
										Toast.makeText(activity, getString(R.string.com_fusiontic_se_ha_producido_error), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				});
				dFileThread.start();
			}	
		}
		
		/**
		 * Loads the picture for an image or video row. onPreExecute shows a local thumbnail at
		 * once or downloads one. doInBackground decodes the full image, or the thumbnail for
		 * videos and for files not yet on the device. onPostExecute sets the bitmap and wires the
		 * download, retry or viewer actions. The row holder is held weakly, so a collected row
		 * just drops the result.
		 */
		class ImageAttachmentAsyncTask extends AsyncTask<Object, Object, Bitmap> {

			private File imgFile;
			private String imgFileName;
			private File imgFileThumb;
			private final WeakReference<ViewHolder> viewHolderReference;
			private Mensaje message;
			private Bitmap bitmapThumb;
			private boolean isOnlyThumb;
			private boolean isGroup;

			public ImageAttachmentAsyncTask(Mensaje message, ViewHolder viewHolder, boolean isGroup) { 
				this.message = message;
				viewHolderReference = new WeakReference<ViewHolder>(viewHolder);
				this.isGroup = isGroup;
			}

			@Override
			protected void onPreExecute() {
				imgFileName = message.getMessage();
				// Thumbnails are named after the media file with ".thumb.jpg" appended, so "a.jpg"
				// has "a.jpg.thumb.jpg".
				imgFileThumb = new File(AppConstants.FILE_THUMB, imgFileName + ".thumb.jpg");
				bitmapThumb = ImageUtils.getImage(imgFileThumb); 
				if(bitmapThumb != null) {
					ViewHolder holder = viewHolderReference.get();
					if(holder != null && holder.imgMessage != null){
						holder.imgMessage.setImageBitmap(bitmapThumb);
					}
				}
				else{  //Si no esta el thumb en local, se descarga
					// The thumbnail download runs as a separate task, and its result may arrive
					// before or after the outer task's onPostExecute.
					AsyncTask<Object, Object, Integer> dMessage = new AsyncTask<Object, Object, Integer>() { 
						
						@Override
						protected void onPreExecute() {
						}

						@Override
						protected Integer doInBackground(Object... params) {

							String imgThumb = imgFileName + ".thumb.jpg";
							boolean isGroupVideo = conversacion.getTipo().equals(TIPO.GRUPO) ? true : false;
							int result = 0;	
							// A result of -3 marks a failed thumbnail download. No image or
							// download button is set then.
							File fileDownloaded = DownloadUtils.dThumbFile(imgThumb, isGroupVideo, false); 
							if(fileDownloaded == null){
								result = -3;
							}
							return result; 
						}

						@Override   
						protected void onPostExecute(Integer result) {
							try{
								if(result == 0){ 
									imgFileThumb = new File(AppConstants.FILE_THUMB, imgFileName + ".thumb.jpg");
									bitmapThumb = ImageUtils.getImage(imgFileThumb); 
									if(bitmapThumb != null) {
										ViewHolder holder = viewHolderReference.get();
										if(holder != null && holder.imgMessage != null){
											holder.imgMessage.setImageBitmap(bitmapThumb);
											if(holder.btnDownload != null) {
												holder.btnDownload.setVisibility(View.VISIBLE);
												// A downloaded thumbnail also gets the download
												// button and its listener.
												holder.btnDownload.setOnClickListener(new DownloadClickListener(holder, message, isGroup));
											}
										}
									}
								}
							}catch(Exception e)
							{
								ConnectorManager.notificarExcepcion(e);
							}

						}
					};
					dMessage.execute();

				}
			}

			/**
			 * Any tipo other than "1" or "2" leaves imgFile null. The exception is caught and null
			 * returned, so nothing is set.
			 */
			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					if("1".equals(message.getTipo())) { 
						imgFile = new File(AppConstants.FILE_IMAGE, imgFileName);
					}else if("2".equals(message.getTipo())) {
						imgFile = new File(AppConstants.FILE_VIDEO, imgFileName);
					}
					if(!imgFile.exists()) {
						isOnlyThumb = true;
						// bitmapThumb may still be null while its download runs. Nothing is set
						// here then, and the thumbnail task fills the image later.
						return bitmapThumb;
					} else { 						
						isOnlyThumb = false;
						// For videos the thumbnail is shown even when the video file exists, since
						// the video itself is not decoded as a bitmap.
						if("2".equals(message.getTipo())) {
							return ImageUtils.getImage(imgFileThumb);
						}else
							return ImageUtils.getImage(imgFile);
					}
				} catch(Throwable e) {
					C2WLog.e("CysaVik", e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				try{
					// A null bitmap or a cancelled task leaves the row unchanged.
					if(bitmap != null) {
						if(!isCancelled()){
							if(viewHolderReference != null){
								final ViewHolder holder = viewHolderReference.get();
								if(holder != null && holder.imgMessage != null){
									holder.imgMessage.setImageBitmap(bitmap);
									// The view's maximum size is set to the bitmap's own width and
									// height.
									holder.imgMessage.setMaxWidth(bitmap.getWidth());
									holder.imgMessage.setMaxHeight(bitmap.getHeight());
									if(isOnlyThumb) {
										if(holder.btnDownload != null) {
											// Own media that exists only as a thumbnail gets no
											// download button. Received media does.
											if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getUserId()) {
												holder.btnDownload.setVisibility(View.GONE);
											} else {
												holder.btnDownload.setVisibility(View.VISIBLE);
												holder.btnDownload.setOnClickListener(new DownloadClickListener(holder, message, isGroup));
											}
										}
									} else {
										if(holder.btnDownload != null) {
											if(message.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getUserId()) {
												// Own media with "leido" of "-1" or "-2" gets a
												// retry button. Messages still pending retry are
												// sent again; otherwise the file is uploaded again.
												if(message.getLeido().equals("-1") || message.getLeido().equals("-2")){
													holder.btnDownload.setVisibility(View.VISIBLE);

													if(holder.textDate != null) holder.textDate.setVisibility(View.GONE);
													if(holder.textHour != null) holder.textHour.setVisibility(View.GONE);

													holder.btnDownload.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(View v) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {

																	// The retry puts date and hour back before sending.
																	// Images and videos take the same two paths.
																	if(holder.textDate != null) holder.textDate.setVisibility(View.VISIBLE);
																	if(holder.textHour != null) holder.textHour.setVisibility(View.VISIBLE);

																	if(message.getTipo().equals("1")) {
																		if(message.isMensajePendingToRetry()){
																			message.setLeido("0");
																			message.setUsuarioDestino(codigoContacto);
																			adapter.notifyDataSetChanged();
																			sendMessage(message);
																		} else {
																			// Passing the message makes SendPhotoAsyncTask take
																			// its retry branch and upload the stored file under
																			// its existing name.
																			new SendPhotoAsyncTask().execute(imgFile.getAbsolutePath(), message);
																		}
																	} else if(message.getTipo().equals("2")) {
																		if(message.isMensajePendingToRetry()){
																			message.setLeido("0");
																			message.setUsuarioDestino(codigoContacto);
																			adapter.notifyDataSetChanged();
																			sendMessage(message);
																		} else {
																			new SendVideoAsyncTask().execute(imgFile.getAbsolutePath(), message);
																		}
																	}
																}
															});
														}
													});
												} else {
													holder.btnDownload.setVisibility(View.GONE);
												}	
											} else {
												holder.btnDownload.setVisibility(View.GONE);
											}
										}
										// Only a file that is present locally opens the viewer on
										// tap.
										holder.imgMessage.setOnClickListener(new ShowImageOnClickListener(message));
									}
								}
							}
						}
					}
				}catch(Exception e){
					ConnectorManager.notificarExcepcion(e);
				}
			}
		}

		/**
		 * Decodes a video thumbnail in the background from its params: a Mensaje, an ImageView and
		 * an Integer at indexes 0 to 2. On the UI thread it shows the bitmap and, when the video
		 * file exists, opens it on tap with ACTION_VIEW as video/mp4.
		 */
		class VideoAttachmentAsyncTask extends AsyncTask<Object, Object, Bitmap> {

			private File vidFile;
			private String vidFileName;
			private File vidFileThumb;
			private Mensaje message;
			private ImageView vidMessage;
			private boolean isOnlyThumb;
			private Integer idMask;

			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					if(params[1] instanceof ImageView) {
						vidMessage = (ImageView) params[1];
					}
					if(params[2] instanceof Integer) {
						idMask = (Integer) params[2];
					}
					if(params[0] instanceof Mensaje) {
						message = (Mensaje) params[0];
						vidFileName = message.getMessage();
						vidFileName = AppConstants.FILE_VIDEO.listFiles()[0].getName();
						vidFile = new File(AppConstants.FILE_VIDEO, vidFileName);
						if(!vidFile.exists()) {
							isOnlyThumb = true;
						}
						vidFileThumb = new File(AppConstants.FILE_THUMB, vidFileName + ".thumb.jpg");
						if(!vidFileThumb.exists()){
							
							vidFileThumb = null;
						}
					}
					return ImageUtils.getImage(vidFileThumb);
				} catch(Throwable e) {
					Log.e("CysaVik", e.toString());
				} finally {
					// The message reference is dropped once decoding ends, whatever the outcome.
					message = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(bitmap != null) {
					try{
						vidMessage.setImageBitmap(bitmap);
						// Without the video file only the thumbnail shows, and no tap action is
						// set.
						if(!isOnlyThumb) {
							vidMessage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(vidFile), "video/mp4");
									startActivity(intent);
								}
							});
						}
					}catch(Exception e)
					{
						ConnectorManager.notificarExcepcion(e);
					}
				}
			}
		}
		
		
		
		/**
		 * Per-row view references. Fields stay null when the row's layout lacks that view, and
		 * getView and the tasks check each before use.
		 */
		class ViewHolder {
			int viewType;
			View row;
			TextView textMessage;
			TextView textDate;
			TextView textHour;
			ImageView imgAvatar;
			ImageView imgStatus;
			AspectRatioImageView imgMessage;
			Button btnDownload;
			ProgressBar progressBar;
			ImageView imagePlay;
			TextView userName;
			View bgLayout;
			Button btnMoreMessages;
		}
	}

	/**
	 * Recibe los avisos de chat actualizado, estado y avatar de contacto y los del SDK.
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver {
		private static final String TAG = "CysaVik-ChadDetailFragment-MessageBroadcastReceiver";

		/**
		 * Dispatches on the intent action. onReceive runs on the main thread, as the receiver is
		 * registered without a handler. List refreshes from several branches are gathered in
		 * needCallNotifyDataSetChanged and done once at the end, and any exception is reported.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				// Intents that carry neither "codigo" nor "sdk" are only logged and change
				// nothing.
				if(!intent.hasExtra("codigo") && !intent.hasExtra("sdk")){
					String messageText = "";
					if(intent != null){
						if(intent.getExtras() != null){
							if(intent.getExtras().toString() != null){
								messageText = intent.getExtras().toString();
							}
						}
					}

					Log.w(TAG, "codigo is NULL " + messageText);
				}
				else{
					boolean needCallNotifyDataSetChanged = false;
					String action = intent.getAction();
					final String codigo = intent.getStringExtra("codigo");

					// A chat update with "msgId" for this chat adds or refreshes the message, and
					// one for another chat only updates the badge. One without "msgId" but with
					// "avatar" in a group reloads the header avatar.
					if(IntentConstants.CHAT_UPDATED_RECEIVED.equals(action)) {
						if(intent.hasExtra("msgId")) {
							if(codigoConversacion.equals(intent.getStringExtra("codigo"))) {
								if(isPrivado && viewHolder != null && viewHolder.sendText != null && contacto != null) {
									viewHolder.sendText.setHint(conversacion != null ? conversacion.isTipo(TIPO.GRUPO) ? conversacion.getAsunto() : contacto.getNombre() : contacto.getNombre());
								}
								// If a message arrives for a private chat that had no conversation
								// yet, the conversation is loaded and the list rebuilt, and
								// nothing more is done with this intent.
								if(conversacion == null) { 
									conversacion = ChadApplication.INSTANCE.getConversacion(codigoConversacion);

									if(conversacion != null){
										ChadApplication.INSTANCE.setCodigoConv(conversacion.getCodigo());
				
										conversacion.getMensajes().clear();
										conversacion.setMensajes(DBManager.getInstance().readMensajes(conversacion.getIdConv(), AppConstants.MAX_NUM_MENSAJES));
										restartAdapter();
									}

									return;
								} 
								// -1 is only a fallback, since hasExtra was already checked.
								final int messageId = intent.getIntExtra("msgId", -1);
								final Mensaje msg = conversacion.getMensaje(messageId);
								// An id that is not among the loaded messages is reported and the
								// intent is dropped.
								if(msg == null) {
									Log.e(TAG, "No existe el mensaje " + messageId + " en la conversacion " + codigo);
									ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "No existe el mensaje " + messageId + " en la conversacion " + codigo);
									return;
								}
								// A "subject" extra in a group refreshes the title and hint from
								// the conversation, which is expected to hold the new subject
								// already.
								if(!isPrivado && intent.getBooleanExtra("subject", false)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(viewHolder != null && conversacion != null) {
												if(viewHolder.textTitle != null) {
													viewHolder.textTitle.setText(conversacion.getAsunto());
												}
												if(viewHolder.sendText != null && contacto != null) {
													viewHolder.sendText.setHint(conversacion != null ? conversacion.isTipo(TIPO.GRUPO) ? conversacion.getAsunto() : contacto.getNombre() : contacto.getNombre());
												}
											}
										}
									});
								}										
								// Messages from others are appended. Messages from the signed-in
								// user are either forwards or status changes of rows already
								// shown.
								if(msg.getUsuarioOrigen().intValue() != ChadApplication.INSTANCE.getUser_2().getId()) {									
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Boolean canScroll = false;
											// New incoming messages auto-scroll only when the user
											// was already at the bottom of the list.
											if(getListView().getLastVisiblePosition() == getListView().getAdapter().getCount()-1) {
												canScroll = true;
											}
											adapter.add(msg);
											adapter.notifyDataSetChanged();
											if(canScroll) {
												checkRemoveMensajeSinLeer();
												scrollTo();
											}
											if(viewHolder.component != null)
											{
												viewHolder.component.nextAd(false, 5);
											}
										}
									});
								} else {
									// A forward from this device is not yet in the list, so it is
									// appended and scrolled to.
									if(intent.getBooleanExtra("forward", false)) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												adapter.add(msg);
												adapter.notifyDataSetChanged();
												checkRemoveMensajeSinLeer();
												scrollTo();
											}
										});
									} else {
										// si el mensaje se ha enviado con éxito, habrá sido actualizado el id del mensaje
										// y hay que actualizar el iu del adaptador, comparando de alguna manera cual es el mensaje que se
										// ha modificado y si se ve, entonces se hace el notifydatasetchanged
										// si no es visible, entonces no se hace nada

										try {
											ListView list = getListView();
											int start = list.getFirstVisiblePosition();
											int fin = list.getLastVisiblePosition();
											Mensaje m;
											// Only visible rows are checked, because getView
											// builds fresh rows when others scroll in.
											for(int i = start; i <= fin; i++) {
												// A message whose id matches the one in the intent
												// has just been updated, typically by a successful
												// send.
												m = (Mensaje) list.getItemAtPosition(i);
												if(m != null && m.getIdMessage() == messageId) {
													needCallNotifyDataSetChanged = true;
													break;
												}
											}
										} catch (Exception e) {
											ConnectorManager.notificarExcepcion(e);
											// If the scan fails, the list is refreshed anyway.
											needCallNotifyDataSetChanged = true;
										}
									}
								}
							}
							
							else {
								// Updates for other chats change only the badge.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateBadge();
									}
								});
							}
						} else if(intent.getBooleanExtra("avatar", false) && !isPrivado) {
							ImageUtils.displayImage(conversacion, contacto, viewHolder.imageAvatar);
						}
					} else if(IntentConstants.CONTACT_STATUS_CHAT_UPDATED.equals(action)) {
						// Status changes apply only to this chat's contact, and only when there is
						// no conversation yet or it is private.
						if(contacto != null && contacto.getCodigo().equals(codigo)
								&& (conversacion == null || conversacion.isTipo(TIPO.PRIVADO))
								) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A missing "status" extra counts as 1, online.
									updateContactStatus(intent.getIntExtra("status", 1));
								}
							});
						}
					} else if(IntentConstants.CONTACT_AVATAR_APP_UPDATED.equals(action)) {
						// An avatar change for this chat's code reloads the header. One for a
						// group member refreshes the list when that member has a visible message.
						if(codigoConversacion.equals(intent.getStringExtra("codigo"))) {
							ImageUtils.displayImage(conversacion, contacto, viewHolder.imageAvatar);
						} else if(conversacion != null && !isPrivado && codigo != null && conversacion.getCodigosContactos().contains(codigo)) {
							try {
								// This local contacto shadows the field, so the header contact is
								// not changed.
								Contacto contacto = ChadApplication.INSTANCE.getContacto(codigo);
								if(contacto != null){
									ListView list = getListView();
									int start = list.getFirstVisiblePosition();
									int fin = list.getLastVisiblePosition();
									Mensaje m;
									for(int i = start; i <= fin; i++) {
										m = (Mensaje) list.getItemAtPosition(i);
										// Avatar changes from a group member refresh the list only
										// when one of that member's messages is visible.
										if(m != null && m.getUsuarioOrigen().intValue() == contacto.getIdContacto()) {
											needCallNotifyDataSetChanged = true;
										}
									}
								}
							} catch (Exception e) {
								ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
								needCallNotifyDataSetChanged = true;
							}
						}
					}
					else if(C2WSDKIntentConstants.SDK_WEB_SERVICES.equals(action))
					{
						if(intent.hasExtra("type"))
						{
							String type = intent.getStringExtra("type");
							// Type "2001" closes the keyboard or refocuses the input. "2000" sends
							// a status to the contact, "2002" and "2005" drive the component's
							// ads, and "2003" and "2004" switch the window layout.
							if("2001".equals(type))
							{
								boolean forceClose = intent.getBooleanExtra("force", false);
								// The keyboard is closed when the input is empty or closing is
								// forced. Otherwise focus returns to the input field.
								if(viewHolder.sendText.getText().length() == 0 || forceClose)
								{
									InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(viewHolder.sendText.getWindowToken(), 0);
								}
								else
								{
									viewHolder.sendText.requestFocus();
								}
							}
							else if("2000".equals(type))
							{
								// The status is sent only in chats that have a contact.
								if(contacto != null && contacto.getCodigo() != null)
								{
									if(intent.hasExtra("end"))
									{
										String act;
										// The "end" extra chooses which of the two status actions
										// is sent to the contact. A missing value defaults to the
										// end action.
										if(intent.getBooleanExtra("end", true))
										{
											act = CommandManager.ACTION.ACTION_XMPP_LOGICAL_END_WINNING_MONEY.toString();
										}
										else
										{
											act = CommandManager.ACTION.ACTION_XMPP_LOGICAL_WINNING_MONEY.toString();
										}
										// The parameters are positional: service, action name and
										// contact code.
										Object[] params = {	XMPPService.INSTANCE,
															act,
															contacto.getCodigo()	
															};
										XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), params);
										xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_SEND_STATUS);
										xmppCommandManager.execute();
									}
								}
							}
							else if("2002".equals(type))
							{
								if(viewHolder.component != null)
								{
									viewHolder.component.nextAdRec();
								}
							}
							else if("2003".equals(type))
							{
								runOnUiThread(new Runnable() {
	
									@Override 	
									public void run() {
										changeWindowToLandscape();
									}
									
								});
							}
							else if("2004".equals(type))
							{
								runOnUiThread(new Runnable() {
	
									@Override 	
									public void run() {
										changeWindowToPortrait();
									}
									
								});
							}
							else if("2005".equals(type))
							{
								runOnUiThread(new Runnable() {
	
									@Override 	
									public void run() {
										if(viewHolder.component != null)
										{
											viewHolder.component.nextAd(false, 5);
										}
									}
									
								});
							}
						}
					}
					else {
						// Any other action is reported as unknown.
						ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "Acción " + action + " no conocida");
					} 
					
					// The single refresh runs once after all branches, on the UI thread.
					if(needCallNotifyDataSetChanged && adapter != null) {
						runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			} catch(Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}

	/**
	 * Hands one message to the XMPP send command off the UI thread. The result is null in every
	 * case and failures are only reported, so nothing here changes the row.
	 */
	class SendMessageAsyncTask extends AsyncTask<Object, Integer, Integer> {

		private Mensaje m;

		@Override
		protected Integer doInBackground(Object... params) {
			m = (Mensaje) params[0];
			if(m != null) {
				try {
					// Positional parameters: the running service and the message.
					Object[] p = {XMPPService.INSTANCE, m};
					XMPPCommandManager xmppCommandManager = new XMPPCommandManager(ChadApplication.INSTANCE, p);
					xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_MESSAGE_SEND);
					xmppCommandManager.execute();
				} catch(Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
			}
			return null;
		}
	}

	/**
	 * Sends a photo in one of two modes. With a Mensaje as params[1] it retries that message: the
	 * stored image and thumbnail are hashed again and uploaded under the existing name. Otherwise
	 * params[0] is a picked file path, which is size-checked, copied into the image folder with a
	 * scaled thumbnail, hashed, turned into a new message row on the UI thread and uploaded.
	 * doInBackground returns 0 for an upload the server confirmed, -9 for a file that is too big
	 * and -3 otherwise, and onPostExecute acts on that.
	 */
	class SendPhotoAsyncTask extends AsyncTask<Object, Integer, Integer> {
		private String nombre;
		private String tipoExtension = "jpg";

		private Mensaje m = null;
		String imagePath = null;
		String imagePathGallery = null;
		String imagePathThumbGallery = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The new file name is the user id followed by the send time in milliseconds, for
			// example "42-1700000000000.jpg".
			nombre = ChadApplication.INSTANCE.getUser_2().getUserId() + "-" + new Date().getTime() + "." + tipoExtension;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Every path that does not reach a confirmed upload keeps -3.
			int response = -3;
			imagePath = params[0].toString();
			if(params.length > 1) {
				// Only an exact Mensaje instance selects the retry branch.
				if(params[1].getClass() == Mensaje.class)
				{
					m = (Mensaje) params[1];
				}
			}
			// A message passed in means a retry: the existing files are re-hashed and uploaded
			// again under their stored name instead of building a new message.
			if(m != null) {	
				// The row goes back to the sending look at once; the change is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m.setLeido("0");
						m.setUsuarioDestino(codigoContacto);
						adapter.notifyDataSetChanged();
					}
				});

				nombre = m.getMessage();
				File f = new File(AppConstants.FILE_IMAGE, nombre);
				if(f != null && f.exists()) {
					imagePathGallery = f.getAbsolutePath();
				} else {
					imagePathGallery = null;
				}

				File fThumb = new File(AppConstants.FILE_THUMB, nombre + ".thumb.jpg");
				if(fThumb != null && fThumb.exists()) {
					imagePathThumbGallery = fThumb.getAbsolutePath();
				} else {
					imagePathThumbGallery = null;
				}

				// Both the image and its thumbnail must exist. If either is missing, nothing is
				// uploaded, -3 is returned and onPostExecute marks the message failed.
				if(imagePathGallery != null && imagePathThumbGallery != null) {
					try {
						FileInputStream fisFile = new FileInputStream(f);
						// Each MD5 digest is stored as 32 lowercase hex characters, first for the
						// file and then for the thumbnail.
						String fMd5File = new String(Hex.encodeHex(DigestUtils.md5(fisFile)));
						m.setMd5File(fMd5File);
						fisFile.close();

						FileInputStream fisThumb = new FileInputStream(fThumb);
						String fMd5Thumb = new String(Hex.encodeHex(DigestUtils.md5(fisThumb)));
						m.setMd5Thumb(fMd5Thumb);
						fisThumb.close();
					}catch(Exception e)
					{
						ConnectorManager.notificarExcepcion(e);
					}

					Bundle bundle = new Bundle();
					bundle.putString("body", nombre);
					bundle.putString("path", imagePathGallery);
					bundle.putString("thumbPath", imagePathThumbGallery);
					bundle.putString("tipo", "1");
					bundle.putString("md5File", m.getMd5File());
					bundle.putString("md5Thumb", m.getMd5Thumb());
					if(!isPrivado) {
						bundle.putBoolean("groupMedia", true); 
					}
					
					// The shared handler receives upload progress for the bar registered under
					// this file name.
					String result = DownloadUtils.uploadFile(ChadApplication.INSTANCE, bundle, handler);
					// An upload counts as successful only when the server returns the same file
					// name. The message then becomes "-2" and is sent in onPostExecute; otherwise
					// it becomes "-1".
					if(nombre != null && result != null && result.equalsIgnoreCase(nombre)) {
						m.setLeido("-2");
						response = 0;
					} else {
						ConnectorManager.notificarTexto("ChadDetailFragment SendPhotoAsyncTask: Error en uploadFile: " + response);
						m.setLeido("-1");
						response = -3;
					}

					DBManager dbManager = DBManager.getInstance();
					// The outcome, "-2" or "-1", is saved to the database at once.
					dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
				}
			} else {
				if(imagePath != null) {
					File file = new File(imagePath);
					if(file.exists())	{ 
						// Photos over 10485760 bytes (10 MiB) return -9, which removes the message
						// and shows the too-big alert.
						if(file.length() > 10485760L) {
							return -9;
						} else {
							try {	
								String tipo = null;
								// The type is guessed from the path's extension. Anything that is
								// not an image leaves tipo null, so nothing is copied or sent and
								// -3 is returned.
								String mymeType = getMimeType(imagePath);
								if(mymeType != null && mymeType.contains("image")) {
									tipo = "1";
								} 

								if(tipo != null) {

									// The picked image is saved into the image folder under the
									// generated name, and the scaled copy into the thumbnail
									// folder with ".thumb.jpg" added.
									imagePathGallery = AttachUtils.saveFile(ChadDetailFragment.this, imagePath, AppConstants.FILE_IMAGE, nombre, tipoExtension, true);

									String imageThumbPath = ScalingUtilities.decodeFile(imagePathGallery, 100, 0);
									imagePathThumbGallery = AttachUtils.saveFile(ChadDetailFragment.this, imageThumbPath, AppConstants.FILE_THUMB, nombre + ".thumb.jpg", "jpg", true);

									// Each saved path is dropped if its file does not exist, and
									// both are needed to go on.
									if(imagePathThumbGallery != null) {
										File thumbFile = new File(imagePathThumbGallery);
										if(thumbFile == null || !thumbFile.exists()) {
											imagePathThumbGallery = null;
										}
									}

									if(imagePathGallery != null) {
										File imageFile = new File(imagePathGallery);
										if(imageFile == null || !imageFile.exists()) {
											imagePathGallery = null;
										}
									}

									if(imagePathGallery != null && imagePathThumbGallery != null) {

										File imageFile = new File(imagePathGallery);
										FileInputStream fisFile;
										String fMd5File = null;
										try {
											fisFile = new FileInputStream(imageFile);
											fMd5File = new String(Hex.encodeHex(DigestUtils.md5(fisFile)));
											fisFile.close();
										} catch (Exception e) {
											ConnectorManager.notificarExcepcion(e);
										}

										File thumbFile = new File(imagePathThumbGallery);
										FileInputStream fis; 
										String fMd5Thumb = null;
										try {
											fis = new FileInputStream(thumbFile);
											fMd5Thumb = new String(Hex.encodeHex(DigestUtils.md5(fis)));
											fis.close();
										} catch (Exception e) {
											ConnectorManager.notificarExcepcion(e);
										}

										final String fMd5File2 = fMd5File;
										final String fMd5Thumb2 = fMd5Thumb;

										Runnable messageRunnable = new Runnable() {
											@Override
											public void run() {
												// If getMensajeToSend returns null, m stays null.
												// The later setLeido then throws, the catch finds m
												// null and skips cleanup, and only the error alert
												// follows.
												m = getMensajeToSend(Mensaje.TIPO.PHOTO, nombre, fMd5File2, fMd5Thumb2);
												if(m != null) {
													adapter.add(m);
													adapter.notifyDataSetChanged();
													scrollTo();
												}
												// The background thread blocks on this runnable
												// until the UI thread has created and added the
												// message. The lock and notify must stay on the same
												// runnable object, or the upload below would start
												// with m still null.
												synchronized (this) {
													notify();
												}
											}
										};

										// wait() is called while holding the runnable's monitor.
										// It releases the monitor so the UI thread can enter its
										// own synchronized block and notify.
										synchronized (messageRunnable) { 
											runOnUiThread(messageRunnable);
											messageRunnable.wait();
										}

										// The hashes computed above go with the upload; either may
										// be null if hashing failed.
										Bundle bundle = new Bundle();
										bundle.putString("body", nombre);
										bundle.putString("path", imagePathGallery);
										bundle.putString("thumbPath", imagePathThumbGallery);
										bundle.putString("tipo", "1");
										bundle.putString("md5File", fMd5File);
										bundle.putString("md5Thumb", fMd5Thumb);
										if(!isPrivado) {
											bundle.putBoolean("groupMedia", true); 
										}
										
										String result = DownloadUtils.uploadFile(ChadApplication.INSTANCE, bundle, handler);
										if(nombre != null && result != null && result.equalsIgnoreCase(nombre)) {
											m.setLeido("-2");
											response = 0;
										} else {
											m.setLeido("-1");
											response = -3;
										}
										DBManager dbManager = DBManager.getInstance();
										dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
									}
								}
							} catch(Exception e) {
								// After a failure with a message already created, the message
								// leaves the database, the conversation list and the adapter, and
								// both saved files are deleted on the UI thread.
								ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
								if(m != null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DBManager dbManager = DBManager.getInstance();
											dbManager.deleteMensaje(m);
											conversacion.getMensajes().remove(m);
											adapter.remove(m);
											adapter.notifyDataSetChanged();
											m = null;

											if(imagePathGallery != null) {
												File filePhoto = new File(imagePathGallery);
												if(filePhoto.exists()) {
													filePhoto.delete();
												}
											}
											if(imagePathThumbGallery != null) {
												File fileThumb = new File(imagePathThumbGallery);
												if(fileThumb.exists()) {
													fileThumb.delete();
												}
											}
										}
									});
								}
							}
						}
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				super.onPostExecute(result);
				// Only a successful upload leads to the chat message being sent. Every other
				// result marks the message failed and shows an alert.
				if(m!= null && result == 0) {
					sendMessage(m);
				} else if(result == -9) {
					if(m != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									adapter.remove(m);
									adapter.notifyDataSetChanged();

									DBManager dbManager = DBManager.getInstance();
									dbManager.deleteMensaje(m);
									conversacion.getMensajes().remove(m);
								} catch(Exception e) {
									ConnectorManager.notificarExcepcion(e);
								}
							}
						});
						if(imagePathGallery != null) { 
							File file = new File(imagePathGallery);
							if(file != null && file.exists()) {
								file.delete();
							}
						}
						if(imagePathThumbGallery != null) { 
							File fileThumb = new File(imagePathThumbGallery);
							if(fileThumb != null && fileThumb.exists()) {
								fileThumb.delete();
							}
						}
					}
					showAlert(R.string.too_big);
				} else {
					showAlert(R.string.com_fusiontic_se_ha_producido_error);
					ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "2222222222222222Se ha recibido un result: " + result);
					if(m != null) {
						// The database is written only when the status actually changes to "-1".
						if(!m.getLeido().equals("-1")) {
							m.setLeido("-1");

							DBManager dbManager = DBManager.getInstance();
							dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(adapter != null) {
								adapter.notifyDataSetChanged();

							}
						}
					});
				}
			}catch(Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}

	/**
	 * Sends a video with the same two modes and results as SendPhotoAsyncTask. A new video arrives
	 * as a Uri string in params[0]. It is resolved to a file path, size-checked, copied into the
	 * video folder unless already there, given a mini thumbnail from ThumbnailUtils, hashed,
	 * turned into a message row and uploaded.
	 */
	class SendVideoAsyncTask extends AsyncTask<Object, Integer, Integer> {
		String nombre;
		String tipoExtension = "mp4";

		private Mensaje m = null;
		String filePath = null;
		String imagePathThumbGallery = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The new file name is the user id and the current time in milliseconds, with the mp4
			// extension.
			nombre = ChadApplication.INSTANCE.getUser_2().getUserId() + "-" + new Date().getTime() + "." + tipoExtension;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			int response = -3;
			// A retry passes the stored file's absolute path here; that branch works from the
			// message instead.
			String urlMedia = (String) params[0];
			if(params.length > 1) {
				if(params[1].getClass() == Mensaje.class)
				{
					m = (Mensaje) params[1];
				}
			}
			if(m != null) {	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m.setLeido("0");
						m.setUsuarioDestino(codigoContacto);
						adapter.notifyDataSetChanged();
					}
				});

				// A retry uploads the stored video and thumbnail under the message's existing
				// name.
				nombre = m.getMessage();
				File f = new File(AppConstants.FILE_VIDEO, nombre);
				if(f != null && f.exists()) {
					filePath = f.getAbsolutePath();
				} else {
					filePath = null;
				}

				File fThumb = new File(AppConstants.FILE_THUMB, nombre + ".thumb.jpg");
				if(fThumb != null && fThumb.exists()) {
					imagePathThumbGallery = fThumb.getAbsolutePath();
				} else {
					imagePathThumbGallery = null;
				}

				if(filePath != null && imagePathThumbGallery != null) {
					try {
						FileInputStream fisFile = new FileInputStream(f);
						String fMd5File = new String(Hex.encodeHex(DigestUtils.md5(fisFile)));
						m.setMd5File(fMd5File);

						FileInputStream fisThumb = new FileInputStream(fThumb);
						String fMd5Thumb = new String(Hex.encodeHex(DigestUtils.md5(fisThumb)));
						m.setMd5Thumb(fMd5Thumb);
					}catch(Exception e)
					{
						ConnectorManager.notificarExcepcion(e);
					}

					Bundle bundle = new Bundle();
					bundle.putString("body", nombre);
					bundle.putString("path", filePath);
					bundle.putString("thumbPath", imagePathThumbGallery);
					bundle.putString("tipo", "2");
					bundle.putString("md5File", m.getMd5File());
					bundle.putString("md5Thumb", m.getMd5Thumb());
					if(!isPrivado) {
						bundle.putBoolean("groupMedia", true); 
					}
					
					String result = DownloadUtils.uploadFile(ChadApplication.INSTANCE, bundle, handler);
					if(nombre != null && result != null && result.equalsIgnoreCase(nombre)) {
						m.setLeido("-2");
						response = 0;
					} else {
						ConnectorManager.notificarTexto("ChadDetailFragment SendVideoAsyncTask: Error en uploadFile: " + response);
						m.setLeido("-1");
						response = -3;
					}

					DBManager dbManager = DBManager.getInstance();
					dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
				}
			} else {
				if(urlMedia != null) {
					try {
						Uri parcialUri =  Uri.parse(urlMedia);
						// The Uri is turned into a file path before its length is checked.
						filePath = AttachUtils.getGreatPath(parcialUri);  
						File ff = new File(filePath);

						// Videos over 52428800 bytes (50 MiB) return -9, like oversized photos.
						if(ff.length() > 52428800L) {
							return -9;
						} else { 
							String path = AppConstants.FILE_VIDEO.getAbsolutePath();

							if(filePath != null) {
								File newFilePath = new File(AppConstants.FILE_VIDEO, nombre);
								// The video is copied into the app's video folder only when it is
								// not already there under its final name.
								if(!filePath.equals(newFilePath.toString())) {
									FileUtils.copyFile(new File(filePath), newFilePath);
									filePath = newFilePath.toString();
								}
							} else {
								filePath = path + File.separator + nombre;
							}
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							// Kind 1 is the mini thumbnail size of ThumbnailUtils.
							Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filePath,  1);
							ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "Se ha realiazado el thumb del video: " + filePath + " con resultado (thumbnail==null) " + (thumbnail == null));
							// A null thumbnail throws here. The catch then runs with m still null,
							// so only the error alert follows.
							thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

							// The thumbnail is written as JPEG at quality 100 into the thumbnail
							// folder, under the video's name with ".thumb.jpg".
							imagePathThumbGallery = AttachUtils.saveFileBitmap(bytes, AppConstants.FILE_THUMB, nombre, ".thumb.jpg", false);
							bytes.close();

							File thumbFile = new File(imagePathThumbGallery);
							if(thumbFile == null || !thumbFile.exists()) {
								imagePathThumbGallery = null;
							}
							if(filePath != null && imagePathThumbGallery != null) {

								String fMd5File = null;
								String fMd5Thumb = null;
								try {
									// The file hash is read from ff, the path the video was picked
									// from.
									FileInputStream fisFile = new FileInputStream(ff);
									fMd5File = new String(Hex.encodeHex(DigestUtils.md5(fisFile)));

									FileInputStream fisThumb = new FileInputStream(thumbFile);
									fMd5Thumb = new String(Hex.encodeHex(DigestUtils.md5(fisThumb)));
								} catch (Exception e) {
									ConnectorManager.notificarExcepcion(e);
								}
								final String fMd5File2 = fMd5File;
								final String fMd5Thumb2 = fMd5Thumb;

								Runnable messageRunnable = new Runnable() {
									@Override
									public void run() {
										m = getMensajeToSend(Mensaje.TIPO.VIDEO, nombre, fMd5File2, fMd5Thumb2);										
										if(m != null) {
											adapter.add(m);
											adapter.notifyDataSetChanged();
											scrollTo();
										}
										synchronized (this) {
											notify();
										}
									}
								};

								// The same handshake as for photos: the video message row must
								// exist and m must be set before the upload starts.
								synchronized (messageRunnable) {
									runOnUiThread(messageRunnable);
									messageRunnable.wait();
								}

								Bundle bundle = new Bundle();
								bundle.putString("body", nombre);
								bundle.putString("path", filePath);
								bundle.putString("thumbPath", imagePathThumbGallery);
								bundle.putString("tipo", "2");
								bundle.putString("md5File", fMd5File);
								bundle.putString("md5Thumb", fMd5Thumb);
								if(!isPrivado) {
									bundle.putBoolean("groupMedia", true); 
								}
								
								String result = DownloadUtils.uploadFile(ChadApplication.INSTANCE, bundle, handler);
								// As for photos, only a returned name equal to nombre counts as
								// uploaded.
								if(nombre != null && result != null && result.equalsIgnoreCase(nombre)) {
									m.setLeido("-2");
									response = 0;
								} else {
									m.setLeido("-1");
									response = -3;
								}

								DBManager dbManager = DBManager.getInstance();
								dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
							}
						}
					} catch(Exception e) {
						ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
						if(m != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DBManager dbManager = DBManager.getInstance();
									dbManager.deleteMensaje(m);
									conversacion.getMensajes().remove(m);
									adapter.remove(m);
									adapter.notifyDataSetChanged();

									if(filePath != null) {
										File file = new File(filePath);
										if(file.exists()) {
											file.delete();
										}
									}
									if(imagePathThumbGallery != null) {
										File fileThumb = new File(imagePathThumbGallery);
										if(fileThumb.exists()) {
											fileThumb.delete();
										}
									}
									m = null;
								}
							});

						}
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				super.onPostExecute(result);
				if(m!= null && result == 0) {
					sendMessage(m);
				} else if(result == -9) {
					if(m != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									adapter.remove(m);
									adapter.notifyDataSetChanged();

									DBManager dbManager = DBManager.getInstance();
									dbManager.deleteMensaje(m);
									conversacion.getMensajes().remove(m);
								}catch(Exception e)
								{
									ConnectorManager.notificarExcepcion(e);
								}
							}
						});
						if(filePath != null) {
							File file = new File(filePath);
							if(file != null && file.exists()) {
								file.delete();
							}
						}
						if(imagePathThumbGallery != null) { 
							File fileThumb = new File(imagePathThumbGallery);
							if(fileThumb != null && fileThumb.exists()) {
								fileThumb.delete();
							}
						}
						
					}
					showAlert(R.string.too_big);
				} else {
					showAlert(R.string.com_fusiontic_se_ha_producido_error);
					ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "33333333333333333333333Se ha recibido un result: " + result);
					if(m != null) {
						// The failed status is written to the database only when it changes.
						if(!m.getLeido().equals("-1")) {
							m.setLeido("-1");

							DBManager dbManager = DBManager.getInstance();
							dbManager.updateMensaje(m.getIdMessage(), m.getLeido());
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			}catch(Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}

	/**
	 * Text messages carry no file hashes.
	 */
	private Mensaje getMensajeToSend(Mensaje.TIPO tipo, String msg) {
		return getMensajeToSend(tipo, msg, null, null);
	}

	/**
	 * Creates the outgoing message and inserts it into the database. When the insert gives a
	 * positive id, it also updates the conversation's preview, adds the message to its list and
	 * caches the conversation. The message is returned even when the id is not positive, and null
	 * only when something throws; callers add it to the adapter themselves.
	 */
	private Mensaje getMensajeToSend(Mensaje.TIPO tipo, String msg, String md5File, String md5Thumb) {
		Mensaje m = null;
		try {
			DBManager dbManager = DBManager.getInstance();
			// This creates the conversation on the first message to a new contact, so conversacion
			// is set before it is used below.
			checkConversacion();
	
			m = new Mensaje();

			Date fechaEnvio = new Date();
	
			m.setIdConv(conversacion.getIdConv());
			m.setUsuarioOrigen(ChadApplication.INSTANCE.getUser_2().getUserId());
			m.setMessage(msg);
			// The stored date includes seconds; getView shows only hours and minutes.
			m.setFecha(DateUtils.getTimeDBWithSeconds(fechaEnvio));
			// A new message starts at "0" and is shown as sending until a status update arrives.
			m.setLeido("0");
			m.setTipo(tipo);
			m.setUsuarioDestino(codigoContacto);
			m.setMd5File(md5File);
			m.setMd5Thumb(md5Thumb);
	
			dbManager.insertMensaje(m, false);
			// A positive id means the database insert succeeded. Only then are the conversation
			// summary and cache updated.
			if(m.getIdMessage() > 0) {
				conversacion.setIdUltimoMensajeRecibido(m.getIdMessage());
				// Estado "0" is a value isUserExpulsado treats as not expelled.
				conversacion.setEstado("0");
				conversacion.setFechaMensaje(m == null ? DateUtils.getCurrentTimeDB() : m.getFecha());
				conversacion.setNumMensajesSinLeer("0");
	
				// The preview shows the text itself or the localized image or video label.
				if(m.getTipo().equals("0")) {
					conversacion.setUltimoMensaje(m.getMessage());
				} else if(m.getTipo().equals("1")) {
					conversacion.setUltimoMensaje(getString(R.string.imagen));
				} else if(m.getTipo().equals("2")) {
					conversacion.setUltimoMensaje(getString(R.string.video));
				}
				
				conversacion.getMensajes().add(m);
	
				// The updated conversation row is written through addPrivateChat.
				dbManager.addPrivateChat(conversacion);
				
				// The updated conversation is put back into the application cache under this
				// chat's code.
				ChadApplication.INSTANCE.getHshConv().put(codigoConversacion, conversacion);
			}
		} catch(Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			m=null;
		}
		return m;
	}
	
	/**
	 * Makes sure a conversation exists before a message is stored. For the isUserRoot contact it
	 * returns without touching anything. In a group the conversation must already be set, or the
	 * final line throws.
	 */
	private void checkConversacion() {
		// Si se esta hablando por primera vez con un usuario, no existe conv, hay que crearla y guardarla en memoria en el hash
		if(isPrivado) {
			if(isUserRoot()){
				return;
			}
			// The first message to a new private contact creates and stores the conversation
			// before anything is inserted.
			if(conversacion == null) {
				conversacion = new Conversacion();
				conversacion.setEstado("0");
				conversacion.addContacto(contacto);
				conversacion.setCodigo(codigoConversacion);
				// addPrivateChat returns the stored conversation, which replaces the new one and
				// is then cached under this chat's code.
				conversacion = DBManager.getInstance().addPrivateChat(conversacion);
				ChadApplication.INSTANCE.getHshConv().put(codigoConversacion, conversacion);
			}
		}
		ChadApplication.INSTANCE.setCodigoConv(conversacion.getCodigo());
	}

	//Metodo al que se llama cuando se presiona sobre el boton enviar
	private void sendMessage() {

		// Expelled group members cannot send; the check also updates the field's enabled state.
		if(!isUserExpulsado())
		{
			String raw = viewHolder.sendText.getEditableText().toString();
			// For example, a message of 3000 characters shows the limit alert and stays in the
			// field.
			if(raw.trim().length() != 0) 
			{
				// The limit is 2048 characters after trimming. Blank input is ignored silently.
				if(raw.trim().length() > 2048L)
				{
					Object[] args = {"2048"};
					showAlert(R.string.alert_max_num_characters, args);
				}
				else
				{
					sendMessage(raw);
				}
			}
		}
	}
	
	/**
	 * Trims the text, stores it as a text message, clears the input, shows the row and sends it.
	 * When storing fails, the text stays in the field and nothing is shown.
	 */
	private void sendMessage(String msg){
		String s1 = msg.trim() ;
		final Mensaje m = getMensajeToSend(Mensaje.TIPO.TEXTO, s1); 

		if(m != null) {
			viewHolder.sendText.setText(null);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.add(m);
					adapter.notifyDataSetChanged();
				}
			});
			scrollTo();
			sendMessage(m);
		}
		
	}
	
	/**
	 * Common last step for new messages, retries and uploaded media; the send task runs through
	 * the fragment's execute method.
	 */
	private void sendMessage(Mensaje m)
	{
		// Sending is blocked for the contact matched by isUserRoot. Sending also removes the
		// unread separator.
		if(!isUserRoot())
		{
			checkRemoveMensajeSinLeer();
			
			SendMessageAsyncTask sendTask = new SendMessageAsyncTask();
			execute(sendTask, m);
		}
	}

	/**
	 * Routes the results of the media pickers and the component's file chooser.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is checked first. Request codes 2 and 3 pick media by MIME type, 4 is a
		// camera video, and 10001 goes to the component.
		switch(resultCode) {
		case Activity.RESULT_OK:
			switch(requestCode) {
			case AttachUtils.REQ_CODE_PICK_IMAGE:
			case AttachUtils.CAMERA_PIC_REQUEST: {
				if(resultCode == Activity.RESULT_OK) {
					String result = AttachUtils.onActivityResult(requestCode, resultCode, data);
					if(result != null) {
						// The picked file is routed by MIME type, so a video chosen from the
						// gallery goes to the video task.
						String fileType = AttachUtils.getMimeType(result); 

						if(fileType != null && fileType.contains("video")) {
							new SendVideoAsyncTask().execute(result);
						} else{
							new SendPhotoAsyncTask().execute(result);
						}
					} else {
						// A picker that returns no usable path shows only the error alert.
						showAlert(R.string.com_fusiontic_se_ha_producido_error);
						ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "1111111111Se ha recibido un result = null: ");
					}
				}
				break;	
			}
			case AttachUtils.CAMERA_VIDEO_REQUEST:  {
				// A camera video is always sent as a video, without checking its type.
				if(resultCode != Activity.RESULT_CANCELED) {
					String resultCameraVideo = AttachUtils.onActivityResult(requestCode, resultCode, data);
					if(resultCameraVideo != null) {
						new SendVideoAsyncTask().execute(resultCameraVideo);
					}
				}		
				break;
			}
			case C2WSDKIntentConstants.FILECHOOSER_RESULTCODE:
			{
				if(viewHolder.component != null)
				{
					viewHolder.component.onActivityResult(data);
				}
				break;
			}
			}

			break;
		case Activity.RESULT_CANCELED:
			break;
		// A result code other than OK or cancelled is reported and shown as an error.
		default:
			ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "No se ha encontrado CASE para este resultCode: " + resultCode);
			showAlert(R.string.com_fusiontic_se_ha_producido_error);
			break;
		}
	}

	/**
	 * The MIME type comes from the extension alone; an unknown or missing extension returns null.
	 */
	private static String getMimeType(String fileUrl) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Selects the last adapter row.
	 */
	private void scrollTo() {
		ListView listView = getListView();
		if(listView != null) {
			ListAdapter listAdapter = listView.getAdapter();
			if(listAdapter != null) {
				// An empty list scrolls to position 0.
				int position = listAdapter.getCount() -1;
				if(position < 0) { position = 0; }
				scrollTo(position);
			}
		}
	}

	/**
	 * Negative rows become 0; rows past the end are left to setSelection.
	 */
	private void scrollTo(int rowMessage) {
		// No scrolling is done while paused.
		if(!isPaused) {
			if(getListView() != null) {
				if(rowMessage < 0) { rowMessage = 0; }
				getListView().setSelection(rowMessage);
			}
		}
	}

	/**
	 * Shows a contact status in the header subtitle. It does nothing when the fragment is not
	 * added, so a timer that fires after detach changes nothing.
	 */
	private void updateContactStatus(int status) {
		
		try
		{
			if(isAdded())
			{
				// Only statuses 1 and 2 are remembered. Status 3 and 4 are temporary, and 5
				// restores the remembered one.
				switch(status) {
				case 1:
					lastContactStatus = status;
					viewHolder.textSubtitle.setText(getString(R.string.com_fusiontic_enLinea));
					break;
				case 2:
					lastContactStatus = status;
					viewHolder.textSubtitle.setText("");
					break;
				case 3:
					viewHolder.textSubtitle.setText(getString(R.string.com_fusiontic_escribiendo));
					// The input hint also says "writing", but only while the keyboard is open in a
					// private chat.
					if(inputMethodVisible && isPrivado && viewHolder != null && viewHolder.sendText != null && contacto != null){
						viewHolder.sendText.setHint(getString(R.string.com_fusiontic_escribiendo));
					}
					// The "writing" subtitle reverts to the last stored status after 2 seconds. A
					// newer "writing" event cancels the pending timer first.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {

							// The timer fires on its own thread. The restore is posted to the UI
							// thread and skipped when the fragment has no activity.
							Activity activity = getSherlockActivity();
							if(activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										restoreContactStatusTimer = null;
										updateContactStatus(lastContactStatus);
										if(isPrivado && viewHolder != null && viewHolder.sendText != null && contacto != null){
											viewHolder.sendText.setHint(conversacion != null ? conversacion.isTipo(TIPO.GRUPO) ? conversacion.getAsunto() : contacto.getNombre() : contacto.getNombre());
										}
									}
								});
							}
						}
					};
					if(restoreContactStatusTimer != null) {
						restoreContactStatusTimer.cancel();
					}
					restoreContactStatusTimer = new Timer();
					restoreContactStatusTimer.schedule(task, 2000L);
					break;
				case 4:
					viewHolder.textSubtitle.setText(getString(R.string.com_fusiontic_ganandoDinero));
					break;
				case 5:
					// Status 5 replays the remembered status. Before any 1 or 2 has arrived that
					// value is 0, which shows an empty subtitle.
					updateContactStatus(lastContactStatus);
					break;
				default:
					viewHolder.textSubtitle.setText("");
					break;
				}
			}
		}
		catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(e);
		}
	}

	/**
	 * Shows the application's unread chat count in the badge, and hides the badge at 0 or below.
	 */
	private void updateBadge() {
		if(viewHolder.badge != null) {
			try {
				int badgeNumber = ChadApplication.INSTANCE.getNumChatsUnread();
				if(badgeNumber > 0) {
					viewHolder.badge.setVisibility(View.VISIBLE);
					viewHolder.badge.setText("" + badgeNumber);
				} else {
					viewHolder.badge.setVisibility(View.GONE);
					viewHolder.badge.setText("");
				}
			}catch(Exception e)
			{
				ConnectorManager.notificarExcepcion(getActivity(), e, "Error al poner badge");
			}
		}
	}
	
	/**
	 * Called from many places, so the input's enabled state is refreshed each time. A private
	 * chat, a missing conversation and any estado other than "1" all count as not expelled.
	 */
	private boolean isUserExpulsado()
	{
		boolean handled = true;
		// In a group, estado "1" makes this return true. The method also enables or disables the
		// input field as a side effect.
		if(conversacion != null && !isPrivado && conversacion.getEstado() != null && conversacion.getEstado().equals("1"))
		{
			if(viewHolder != null && viewHolder.sendText != null)
			{
				viewHolder.sendText.setEnabled(false);
			}
		}
		else
		{
			if(viewHolder != null && viewHolder.sendText != null)
			{
				viewHolder.sendText.setEnabled(true);
			}
			handled = false;
		}
		return handled;
	}
	
	private boolean isUserRoot()
	{
		// This matches one fixed contact id in private chats only. For that contact, the input and
		// most actions are disabled.
		if(isPrivado && contacto != null && contacto.getId() == 196356)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Within this class it is called when a message is sent and when incoming messages scroll the
	 * list to the bottom.
	 */
	public void checkRemoveMensajeSinLeer() {
		try
		{
			if(menSinLeer != null)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.remove(menSinLeer);
						adapter.notifyDataSetChanged();
					}
				});
				// The separator is removed at most once. The field is cleared at once, while the
				// adapter removal runs later on the UI thread.
				menSinLeer = null;
			}
		}
		catch(Exception e)
		{
			ConnectorManager.notificarExcepcion(getActivity(), e, "Error al eliminar mensaje de no leidos");
		}
	}
	
	/**
	 * Hides the keyboard, the detail layout and the message list, then switches the window to
	 * fullscreen. changeWindowToPortrait undoes the visibility and flag changes.
	 */
	private void changeWindowToLandscape()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewHolder.sendText.getWindowToken(), 0);
		
		getView().findViewById(R.id.detailLayout).setVisibility(View.GONE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Shows the detail layout and the list again, clears fullscreen and forces the non-fullscreen
	 * flag.
	 */
	private void changeWindowToPortrait()
	{
		getView().findViewById(R.id.detailLayout).setVisibility(View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
	
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Header and input views bound in onCreateView; component may be null when the layout lacks
	 * it.
	 */
	class ViewHolder {

		private RelativeLayout infoView;
		private TextView textTitle;
		private TextView textSubtitle;
		private TextView badge;
		private EditText sendText;
		private View backButton;
		private View infoButton;
		private ImageView emojiButton;
		private View sendButton;
		private ImageView imgOptions;
		private ImageView imageAvatar;
		
		private CysaVikComponent component;
	}
	
	/**
	 * Sends the "writing" status at most once every 3 seconds in private chats, and redraws emoji
	 * after each edit of the input.
	 */
	class ChadTextWhatcher implements TextWatcher{
		
		/**
		 * lastWriteSent starts when the watcher is created in onCreateView, so typing within 3
		 * seconds of that sends no status.
		 */
		private Date lastWriteSent = new Date();
		private Date newWriteSent;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			s.toString().trim().replaceAll("\n\n+", "\n\n").replaceAll(" +", " ");
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text returns at once, with no status and no emoji pass.
			if(s == null || s.toString().length() == 0)
			{
				return;
			}
			
			if(lastWriteSent == null)
			{
				lastWriteSent = new Date();
			}
			
			if(isPrivado && contacto != null) {
				synchronized (lastWriteSent) {
					// The "writing" status is sent to the contact at most once every 3 seconds,
					// and only in private chats.
					if(System.currentTimeMillis() - lastWriteSent.getTime() > 3000L) {
						// lastWriteSent moves only when a status goes out. With the last send at 0
						// s, edits at 3.5 s and 7 s each send, while one at 5 s does not.
						newWriteSent = new Date();
						
						AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
							
							@Override
							protected Object doInBackground(Object... params) {
								// Positional parameters: service, action name and the contact's
								// code.
								Object[] xmppParams = {XMPPService.INSTANCE, CommandManager.ACTION.ACTION_XMPP_LOGICAL_WRITTING.toString(), contacto.getCodigo()};
								XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), xmppParams);
								xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_SEND_STATUS);
								Object res = xmppCommandManager.execute();
								return res;
							}
							
						};
						execute(task);
					}
					
					if(newWriteSent != null)
					{
						lastWriteSent = newWriteSent;
						newWriteSent = null;
					}
				}
			}
			
			// All image spans are removed and the emoji are rendered again after every change, so
			// edited text never keeps stale emoji images.
			ImageSpan[] imageSpans = s.getSpans(0, s.length(), ImageSpan.class);
			for(ImageSpan imageSpan : imageSpans) {
				s.removeSpan(imageSpan);
			}
			Emoji.replaceEmoji(s);
		}
		
	
	}
	
	/**
	 * Works out whether the keyboard is open from the gap between the root view's height and this
	 * fragment's view height on each layout pass. It stores the keyboard height and hides the
	 * header while the keyboard is up. When the keyboard closes, it restores the hint and header
	 * and closes the emoji popup.
	 */
	private final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		@Override
		public void onGlobalLayout() {
			// Keyboard measuring is skipped while the emoji popup is showing and the keyboard is
			// hidden. In that state the bottom padding added for the popup changes the view height
			// and would be mistaken for a keyboard.
			if(emojiPopup == null || !emojiPopup.isShowing() || inputMethodVisible) {
				// The keyboard counts as open when the root view is more than 100 px taller than
				// this view. The status bar height is then subtracted, so a 900 px gap with a 60
				// px status bar gives a stored keyboard height of 840.
				int heightDiff = view.getRootView().getHeight() - view.getHeight();
				if(heightDiff > 100) {
					int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
					if(resourceId > 0) {
						heightDiff -= getResources().getDimensionPixelSize(resourceId);
					}

					// The measured height is written to preferences only when it changes, so the
					// next fragment can size the emoji popup before the keyboard has ever been
					// shown.
					if(ChadDetailFragment.this.KEYBOARD_HEIGHT != heightDiff) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putInt("keyboard_height", heightDiff);
						prefsEditor.commit();
						
						ChadDetailFragment.this.KEYBOARD_HEIGHT = heightDiff;
					}

					inputMethodVisible = true;

					// The header is hidden while typing.
					if(viewHolder.infoView != null && viewHolder.infoView.getVisibility() != View.GONE) {
						viewHolder.infoView.setVisibility(View.GONE);
					}
				} else {
					inputMethodVisible = false;
					// Any "writing" hint is replaced by the normal one once the keyboard is gone.
					if(isPrivado && viewHolder != null && viewHolder.sendText != null && contacto != null) {
						viewHolder.sendText.setHint(conversacion != null ? conversacion.isTipo(TIPO.GRUPO) ? conversacion.getAsunto() : contacto.getNombre() : contacto.getNombre());
					}
					if(viewHolder.infoView != null && viewHolder.infoView.getVisibility() != View.VISIBLE) {
						viewHolder.infoView.setVisibility(View.VISIBLE);
					}
					if(emojiPopup != null && emojiPopup.isShowing()) {
						hideEmojiPopup();
					}
				}
			}
		}
	}
	

	//Con el fin de escoger el icono de EMOJI
	private void createEmojiPopup() {
		// Builds the emoji grid and the PopupWindow around it; the listener edits the input field
		// directly.
		emojiView = new EmojiView(getActivity());

		emojiView.setListener(new EmojiView.Listener() {
			@Override
			public void onBackspace() {
				try {
					// Action 0 is a key-down event, which deletes one character before the cursor.
					viewHolder.sendText.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
				} catch(Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
			}

			@Override
			public void onEmojiSelected(String emojiCode) {
				try {
					final int cursor = viewHolder.sendText.getSelectionEnd();
					// The emoji is converted first and the cursor advanced by the converted
					// length. With the cursor at 5 and a converted length of 2, the cursor ends at
					// 7.
					CharSequence emojiChars = Emoji.replaceEmoji(emojiCode);
					// The emoji is inserted at the cursor and the cursor moves to just after it.
					viewHolder.sendText.setText(viewHolder.sendText.getText().insert(cursor, emojiChars));
					final int newCursor = cursor + emojiChars.length();
					viewHolder.sendText.setSelection(newCursor, newCursor);
				} catch(Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
			}
		});
		emojiPopup = new PopupWindow(emojiView);
	}
	
	/**
	 * Shows the emoji popup at the bottom of the window with KEYBOARD_HEIGHT as its height, or
	 * dismisses it and removes the padding. Nothing happens without an activity.
	 */
	private void showEmojiPopup(boolean show){

		if(getActivity() != null) {
			if(show) {

				//Si el EmojiPopup es nulo, llamamos al metodo que lo crea
				if(emojiPopup == null) {

					createEmojiPopup();
				}

				// The stored or measured keyboard height is reused, so the popup takes the
				// keyboard's place.
				int currentHeight = KEYBOARD_HEIGHT;
				
				emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY));
				emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY));
				emojiPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

				if(viewHolder.infoView != null){
					viewHolder.infoView.setVisibility(View.GONE);
				}
				// Without the keyboard the popup would cover the list, so bottom padding of the
				// popup's height is added.
				if(!inputMethodVisible) {
					view.setPadding(0, 0, 0, currentHeight); 
					// The button gets the hide icon when no keyboard is open and the keyboard icon
					// when one is.
					viewHolder.emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);
				} else {
					viewHolder.emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
				}
			}
			else {
				if(viewHolder.emojiButton != null){
					// Closing the popup restores the emoji icon.
					viewHolder.emojiButton.setImageResource(R.drawable.ic_emoji_dark);
				}

				if(emojiPopup != null) {
					emojiPopup.dismiss();
				}
				
				if(view != null) {
					// The padding reset is posted so it runs after the popup has been dismissed.
					view.post(new Runnable() {
						@Override
						public void run() {

							if(view != null) {
								view.setPadding(0, 0, 0, 0);

								if(viewHolder.infoView != null && !inputMethodVisible) {
									viewHolder.infoView.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Acts only when the popup exists and is showing.
	 */
	public void hideEmojiPopup() {
		if(emojiPopup != null && emojiPopup.isShowing()){
			showEmojiPopup(false);
		}
	}
	
	/**
	 * Returns true when the back press should go on. It returns false when it only closed the
	 * emoji popup.
	 */
	public boolean checkOnBackPressed() {
		boolean res = false;
		if(emojiPopup != null && emojiPopup.isShowing()){      //Si el Emoji esta visible se pulsa atras, se oculta
			hideEmojiPopup();
		} else {
			res = true;
		}
		return res;
	}

	//Gestión de los botones de volver, enviar texto, emoji e info del contacto
	@Override
	public void onClick(View v) {
		// Dispatches header and input taps by view id. Back finishes the activity, and the avatar
		// acts as a back press. The info button hides the keyboard and opens the options menu,
		// emoji toggles the popup, a tap on the input closes the popup, and send sends the typed
		// text.
		switch(v.getId()) { 
		case R.id.backButton: {
			getSherlockActivity().finish();
			break;
		}
		
		case R.id.imageAvatar: {
			getSherlockActivity().onBackPressed();
			break;
		}
		
		case R.id.infoButton: {
			try {
				// A failure to hide the keyboard is logged, and the menu still opens.
				inputMethod.hideSoftInputFromWindow(viewHolder.sendText.getWindowToken(), 0);
			} catch(Exception e) {
				C2WLog.e("CysaVik", "onClick " + e.getMessage() + " --- " + e.toString());
			}

			getSherlockActivity().openOptionsMenu();
			break;
		}
		
		case R.id.emoji_button: {
			if(!isUserExpulsado())
			{
				if(emojiPopup != null && emojiPopup.isShowing()) {
					hideEmojiPopup();
				} else {					
					showEmojiPopup(true);
				}
			}
			break;
		}
		
		case R.id.edit_text_send: {
			if(!isUserExpulsado())
			{
				// inputMethodVisible is set before the popup closes, so the posted padding reset
				// leaves the header hidden.
				inputMethodVisible = true;
				hideEmojiPopup();
			}
			break;
		}
		
		case R.id.send_button: {
			sendMessage();
			break;
		}
		
		default: {
			break;
		}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the input closes the emoji popup like a tap. false is returned so the
		// default long-press handling still runs.
		switch(v.getId()) {
		case R.id.edit_text_send: {
			inputMethodVisible = true;
			hideEmojiPopup();
			break;
		}
		default: {
			break;
		}
		}
		return false;
	}
}
