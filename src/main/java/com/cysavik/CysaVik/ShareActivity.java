/*
 * Lets a registered user pick contacts and group chats and send them either content shared from
 * another app (an ACTION_SEND intent carrying a file stream or text) or a stored message being
 * forwarded. onCreate resolves what is sent into the share fields, builds a preview, and fills the
 * two sorted static lists that the pager fragments read. It also flags errors and oversized files
 * for onResume to report. Row checkboxes add and remove chat codes in the static selectedContacts
 * set, and the menu's OK item runs sendBroadcastMessage. That task copies, hashes and uploads any
 * photo, video or audio file off the main thread, stores one message per selected chat and sends
 * it over XMPP, closing the screen only when its result string is "0".
 */
package com.cysavik.CysaVik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.C2WMediaPlayer;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.AndroidUtils;
import com.cysavik.CysaVik.utils.AttachUtils;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.utils.FileUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.ScalingUtilities;
import com.cysavik.CysaVik.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class ShareActivity extends C2WActivity {
	/**
	 * Argument keys under which newInstance hands each fragment its page type and its selection
	 * mode.
	 */
	public static final String PAGES_MULTIPLE_CHOICE = "pagesMultipleChoice";
	public static final String PAGES_TYPES = "pagesTypes";

	/**
	 * Page type codes; pagesTypes lists them in pager order, so position 0 is the users page and
	 * position 1 the groups page.
	 */
	public static final int PAGES_TYPE_USERS = 1;
	public static final int PAGES_TYPE_GROUPS = 2;

	/**
	 * Static so the static newInstance can map a pager position to a page type without holding an
	 * activity reference.
	 */
	private static int[] pagesTypes = { PAGES_TYPE_USERS, PAGES_TYPE_GROUPS };

	/**
	 * Shared between the activity and every fragment; each fragment's onCreate overwrites it with
	 * the value read from its own arguments, and row binding reads it.
	 */
	private static boolean isMultipleChoice = true;

	/**
	 * Assigned only when there is more than one page, during the tab setup in onCreate; the page
	 * change listener reads it to move the selected tab.
	 */
	ActionBar actionBar;

	/**
	 * Static lists built in onCreate and read by UserChooserFragment.onActivityCreated, so
	 * onCreate must fill them before the pager creates its fragments.
	 */
	private static ArrayList<C2WBean> allGroups;
	private static ArrayList<C2WBean> allUsers;

	/**
	 * Number of pages and tabs; with pagesTypes as declared this is 2, and the pager adapter and
	 * the tab loop both use it.
	 */
	private int pagesCount = pagesTypes.length;

	static ViewPager mPager;
	UserChooserAdapter mAdapter;

	/**
	 * Chat codes of the checked rows, mixing contact codes and group codes; being a set, a code
	 * checked twice is kept once. sendBroadcastMessage snapshots it and removes each code as it
	 * processes it.
	 */
	static TreeSet<String> selectedContacts;

	/**
	 * True only for an ACTION_SEND intent whose content could be resolved; false means the screen
	 * forwards the stored message named by the "msgId" extra.
	 */
	private boolean sharing = false;
	/**
	 * Set from the intent first, then overwritten by the preview branch from the message's type
	 * code, and used by the size checks at the end of onCreate.
	 */
	private Mensaje.TIPO shareTipo;
	private String shareText;
	/**
	 * Local path of the file to send, the path of its thumbnail, and the file name that becomes
	 * the message body and the server-side name.
	 */
	private String sharePath;
	private String sharePathThumb;
	private String shareName;

	/**
	 * Set in onCreate and reported by checkErrors; shareError is cleared once shown, while
	 * exceedMaxSize stays set so every send attempt is refused again.
	 */
	private boolean shareError;
	private boolean exceedMaxSize;

	/**
	 * Content being shared or forwarded; sendBroadcastMessage builds a fresh message from it, so
	 * this object itself is never inserted.
	 */
	private Mensaje mensaje;

	/**
	 * Player behind the audio preview; closeShare cancels its timer and stops it before leaving.
	 */
	private C2WMediaPlayer mediaPlayer;

	/**
	 * True between onResume and onPause, so the send task hides its loading view only while the
	 * activity is visible.
	 */
	private boolean onResume = true;

	/**
	 * Set when the user is not registered or building the screen threw; onResume then closes the
	 * screen through closeShare.
	 */
	private boolean needCloseActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);

		// Only a user with a phone and a registration flag equal to "1" may share or forward;
		// otherwise nothing is built and onResume closes the screen.
		if (ChadApplication.INSTANCE.getUser_2() == null
				|| ChadApplication.INSTANCE.getUser_2().getUserPhone() == null
				|| ChadApplication.INSTANCE.getUser_2().getRegistrado() == null
				|| !ChadApplication.INSTANCE.getUser_2().getRegistrado()
				.equals("1")) {
			needCloseActivity = true;
		} else {
			try {
				// A launch without ACTION_SEND is treated as a forward, handled further down with
				// the "msgId" extra.
				if (getIntent().getAction() != null
						&& getIntent().getAction().equals(Intent.ACTION_SEND)) {
					sharing = true;

					Bundle bundle = getIntent().getExtras();

					// A stream extra takes priority over a text extra when both are present.
					if (bundle.containsKey(Intent.EXTRA_STREAM)) { // Comparte
						// archivo
						final Uri uri = bundle
								.getParcelable(Intent.EXTRA_STREAM);

						if (uri != null) {
							String mimeType = AttachUtils.getMimeType(uri
									.toString());

							// Either the URI text or its MIME type containing "video" selects the
							// video path; any other stream is treated as a photo.
							if (uri.toString().contains("video")
									|| (mimeType != null && mimeType
									.contains("video"))) {
								// The name joins the user id and the current time in milliseconds,
								// for example user 42 at time 1000 gives "42-1000.mp4".
								shareName = ChadApplication.INSTANCE.getUser_2()
										.getUserId()
										+ "-"
										+ (new Date()).getTime()
										+ "."
										+ "mp4";
								shareTipo = Mensaje.TIPO.VIDEO;
								sharePath = AttachUtils.getGreatPath(uri);
								// A file inside the app's own data folder is refused by clearing
								// the path, which then marks the share as failed below.
								if (sharePath != null
										&& isAppDataFile(sharePath)) {
									sharePath = null;
								}

								if (sharePath != null) {
									File fileCheck = new File(sharePath);
									if (fileCheck.exists()) {
										// Videos above 52428800 bytes, that is 50 × 1024 × 1024,
										// are flagged as too big and get no thumbnail.
										if (fileCheck.length() > 52428800L) {
											exceedMaxSize = true;
										} else {
											// Builds a mini thumbnail of the video, compresses it
											// as a quality 100 JPEG and saves it in the thumbnail
											// folder as the share name plus ".thumb.jpg"; a
											// failure is reported and leaves sharePathThumb null.
											try {
												ByteArrayOutputStream bos = new ByteArrayOutputStream();
												Bitmap bmp = ThumbnailUtils
														.createVideoThumbnail(
																sharePath,
																MediaStore.Images.Thumbnails.MINI_KIND);
												bmp.compress(
														Bitmap.CompressFormat.JPEG,
														100, bos);
												sharePathThumb = AttachUtils
														.saveFileBitmap(
																bos,
																AppConstants.FILE_THUMB,
																shareName,
																".thumb.jpg",
																false);
												bos.close();

											} catch (Exception e) {
												ConnectorManager
														.notificarExcepcion(
																ChadApplication.INSTANCE,
																e);
											}
										}
									}
								}
							} else {
								shareName = ChadApplication.INSTANCE.getUser_2()
										.getUserId()
										+ "-"
										+ (new Date()).getTime()
										+ "."
										+ "jpg";
								shareTipo = Mensaje.TIPO.PHOTO;
								sharePath = AttachUtils.getGreatPath(uri);
								if (sharePath != null
										&& isAppDataFile(sharePath)) {
									sharePath = null;
								}
								// A photo serves as its own thumbnail until sendBroadcastMessage
								// writes a scaled copy.
								sharePathThumb = sharePath;
							}
						}

						// An unresolved or refused path turns sharing off and flags an error, so
						// the flow continues as a forward with nothing to forward.
						if (sharePath == null) {
							sharePathThumb = null;
							sharing = false;
							shareError = true;
						} else {
							// Drops any cached image for the thumbnail path so the preview decodes
							// the current file rather than an older cached one.
							ImageUtils.removeImageFile(sharePathThumb); // Borra
							// del
							// caché
						}
					} else if (bundle.containsKey(Intent.EXTRA_TEXT)) { // Comparte
						// texto
						shareText = bundle.getString(Intent.EXTRA_TEXT);
						shareTipo = Mensaje.TIPO.TEXTO;
					}
				}

				// Keeps only conversations of type GRUPO from the application's conversation map;
				// a key whose conversation is null is skipped.
				allGroups = new ArrayList<C2WBean>();

				ArrayList<Conversacion> lConv = new ArrayList<Conversacion>();
				Iterator<String> it = ChadApplication.INSTANCE
						.getHshConv().keySet().iterator();
				while (it.hasNext()) { // Collects the group conversations
					String s = it.next();
					Conversacion conv = ChadApplication.INSTANCE
							.getConversacion(s);
					if (conv != null
							&& conv.getTipo() == Conversacion.TIPO.GRUPO) {
						lConv.add(conv);
					}
				}
				// Orders the group conversations by subject
				Collections.sort(lConv, new Comparator<Conversacion>() {
					@Override
					public int compare(Conversacion object1,
							Conversacion object2) {
						return object1.getAsunto().compareToIgnoreCase(
								object2.getAsunto());
					}

				});

				allGroups.addAll(lConv);

				allUsers = new ArrayList<C2WBean>();
				Collection<Contacto> contactos = ChadApplication.INSTANCE
						.getHshContactos().values();
				ArrayList<Contacto> lCont = new ArrayList<Contacto>();
				lCont.addAll(contactos);

				// Loops over a copy so entries can be removed from lCont during the loop; contacts
				// that are not bidirectional or not visible are dropped.
				ArrayList<Contacto> lContTmp = new ArrayList<Contacto>();

				lContTmp.addAll(lCont);
				for (Contacto contacto : lContTmp) {
					if (contacto.getBidirectional() == 0
							|| contacto.getContactVisible() == 0) {
						try {
							lCont.remove(contacto);
						} catch (Exception e) {
							ConnectorManager.notificarExcepcion(e, false);
						}
					}
				}

				// Sorted by Contacto's own natural ordering.
				Collections.sort(lCont);

				allUsers.addAll(lCont);

				// Users/Groups selected
				selectedContacts = new TreeSet<String>();

				try {
					// For a share the message body is the file path, or the shared text if there
					// is no file; for a forward the stored message is loaded by the "msgId" extra,
					// and a missing or negative id leaves mensaje null.
					if (sharing) { // En caso de que sea compartir se prepara el
						// mensaje interno a enviar
						mensaje = new Mensaje();
						mensaje.setTipo(shareTipo);
						if (sharePath != null) {
							mensaje.setMessage(sharePath);
						} else if (shareText != null) {
							mensaje.setMessage(shareText);
						}
					} else { // Es reenviar
						Bundle extras = getIntent().getExtras();
						int idMensaje = extras.getInt("msgId", -1);

						if (idMensaje > -1) {
							mensaje = DBManager.getInstance().getMensaje(
									idMensaje);
						}
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(
							ChadApplication.INSTANCE, e);
				}

				// The preview branch is chosen by the message's type code: "0" text, "1" photo,
				// "2" video, "5" location, "6" audio. Each branch also resets shareTipo and, for a
				// forward, fills the file paths and name from the stored message.
				if (mensaje != null) { // Vista previa del mensaje en reenviar o
					// compartir
					final ScrollView scrollViewMensaje = (ScrollView) findViewById(R.id.forward_scrollview);
					final LinearLayout layoutMensaje = (LinearLayout) findViewById(R.id.layout_message);
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View convertView;

					if (layoutMensaje != null) {
						File archivo;

						if ("0".equals(mensaje.getTipo())) {
							shareTipo = Mensaje.TIPO.TEXTO;
							convertView = vi
									.inflate(
											R.layout.fragment_chad_detail_row_layout_me_text,
											null);
							final TextView textMessage = (TextView) convertView
									.findViewById(R.id.textMessage);
							final TextView textDate = (TextView) convertView
									.findViewById(R.id.textDate);
							final TextView textHour = (TextView) convertView
									.findViewById(R.id.textHour);
							final ImageView imgStatus = (ImageView) convertView
									.findViewById(R.id.imgStatus);

							textMessage.setText(Emoji.replaceEmoji(mensaje
									.getMessage()));

							// Date, hour and delivery status of a chat row have no meaning in a
							// preview, so they are hidden.
							textDate.setVisibility(View.GONE);
							textHour.setVisibility(View.GONE);
							imgStatus.setVisibility(View.GONE);

							layoutMensaje.addView(convertView, 0);

							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(
									metrics);
							final int height = metrics.heightPixels;
							// Limits the preview to a third of the screen height
							layoutMensaje.post(new Runnable() {
								@Override
								public void run() {
									final int alto = layoutMensaje
											.getHeight();
									final int altoMaximo = height / 3;
									if (alto > altoMaximo) {
										scrollViewMensaje
												.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
														layoutMensaje
																.getWidth(),
														altoMaximo));
									}
								}
							});
						} else if ("1".equals(mensaje.getTipo())) {
							shareTipo = Mensaje.TIPO.PHOTO;
							convertView = vi
									.inflate(
											R.layout.fragment_chad_detail_row_layout_me_image_attach,
											null);
							final ImageView imgMessage = (ImageView) convertView
									.findViewById(R.id.imgMessage);

							// A shared photo is read from its source path; a forwarded one from
							// the app's image folder by its stored name.
							if (sharing) {
								archivo = new File(sharePath);
							} else {
								archivo = new File(AppConstants.FILE_IMAGE,
										mensaje.getMessage());
							}

							if (archivo != null && archivo.exists()) {
								// Decodes at half the screen width, so a 1080 pixel wide screen
								// asks for a 540 pixel image.
								int reqWidth = AndroidUtils.getScreenWidth() / 2;
								Bitmap bm = ImageUtils.getBestImage(archivo,
										reqWidth);
								if (bm != null) {
									imgMessage.setImageBitmap(bm);
									imgMessage.setMaxWidth(bm.getWidth());
									imgMessage.setMaxHeight(bm.getHeight());
									// For a forward the paths and name are set only when the image
									// decodes, so an unreadable stored image leaves sharePath null
									// and the check below flags an error.
									if (!sharing) {
										sharePath = archivo.getAbsolutePath();
										sharePathThumb = AppConstants.FILE_THUMB
												+ File.separator
												+ mensaje.getMessage()
												+ ".thumb.jpg";
										shareName = mensaje.getMessage();
									}
								}
							}

							layoutMensaje.addView(convertView, 0);
						} else if ("2".equals(mensaje.getTipo())) {
							shareTipo = Mensaje.TIPO.VIDEO;
							convertView = vi
									.inflate(
											R.layout.fragment_chad_detail_row_layout_me_image_attach,
											null);
							final ImageView imgMessage = (ImageView) convertView
									.findViewById(R.id.imgMessage);
							final ImageView imagePlay = (ImageView) convertView
									.findViewById(R.id.bgImagePlayAtt);
							if (imagePlay != null) {
								imagePlay.setVisibility(View.VISIBLE);
							}

							archivo = null;

							// A shared video previews its generated thumbnail; a forwarded one
							// uses the stored thumbnail and sets the video path inside the video
							// folder.
							if (sharing) {
								if (sharePathThumb != null) {
									archivo = new File(sharePathThumb);
								}
							} else if (mensaje != null
									&& mensaje.getMessage() != null) {
								archivo = new File(AppConstants.FILE_THUMB,
										mensaje.getMessage()
												+ ".thumb.jpg");
								sharePath = AppConstants.FILE_VIDEO
										+ File.separator + mensaje.getMessage();
								sharePathThumb = archivo.getAbsolutePath();
								shareName = mensaje.getMessage();
							}

							if (archivo != null && archivo.exists()) {
								int reqWidth = AndroidUtils.getScreenWidth() / 2;
								Bitmap bm = ImageUtils.getBestImage(archivo,
										reqWidth);
								if (bm != null) {
									imgMessage.setImageBitmap(bm);
									imgMessage.setMaxWidth(bm.getWidth());
									imgMessage.setMaxHeight(bm.getHeight());
								}
							}

							layoutMensaje.addView(convertView, 0);
						} else if ("5".equals(mensaje.getTipo())) {
							shareTipo = Mensaje.TIPO.LOCATION;
							convertView = vi
									.inflate(
											R.layout.fragment_chad_detail_row_layout_me_image_attach,
											null);
							final ImageView imgMessage = (ImageView) convertView
									.findViewById(R.id.imgMessage);
							// The message body is passed to build a map thumbnail; a location
							// carries no file, so both paths are cleared and the size checks skip
							// it.
							Bitmap bm = AttachUtils.getGoogleMapThumbnail(mensaje.getMessage());

							if (bm != null) {
								imgMessage.setImageBitmap(bm);
								imgMessage.setMaxWidth(bm.getWidth());
								imgMessage.setMaxHeight(bm.getHeight());
								shareName = mensaje.getMessage();
							}

							sharePath = null;
							sharePathThumb = null;

							layoutMensaje.addView(convertView, 0);
						} else if ("6".equals(mensaje.getTipo())) {
							shareTipo = Mensaje.TIPO.AUDIO;
							archivo = null;

							// For a shared audio the thumbnail path is used as the file; a
							// forwarded audio is read from the audio folder by its stored name.
							if (sharing) {
								if (sharePathThumb != null) {
									archivo = new File(sharePathThumb);
								}
							} else if (mensaje != null
									&& mensaje.getMessage() != null) {
								archivo = new File(AppConstants.FILE_AUDIO,
										mensaje.getMessage());
								sharePath = AppConstants.FILE_AUDIO
										+ File.separator + mensaje.getMessage();
								shareName = mensaje.getMessage();
							}

							if (archivo != null && archivo.exists()) {
								// Prepares a player only to read the duration for the preview;
								// prepare throws on an unreadable file, which lands in the outer
								// catch and closes the screen.
								C2WMediaPlayer mediaPlayerTemp = new C2WMediaPlayer();
								mediaPlayerTemp
										.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayerTemp.setDataSource(archivo
										.getAbsolutePath());
								mediaPlayerTemp.prepare();
								mediaPlayerTemp.setTimer(new Timer());
								mediaPlayerTemp.setDurationTime(mediaPlayerTemp
										.getDuration());

								mediaPlayer = mediaPlayerTemp;

								convertView = vi
										.inflate(
												R.layout.fragment_chad_detail_row_layout_me_audio,
												null);
								final ImageView imgPlay = (ImageView) convertView
										.findViewById(R.id.imgPlay);
								final TextView textTime = (TextView) convertView
										.findViewById(R.id.text_time);
								final ProgressBar progressTime = (ProgressBar) convertView
										.findViewById(R.id.progress_time);
								progressTime.setProgress(0);
								progressTime
										.getProgressDrawable()
										.setColorFilter(
												getResources().getColor(
														R.color.white),
												PorterDuff.Mode.SRC_IN);

								textTime.setText(StringUtils
										.timeFormatted(mediaPlayer
												.getDurationTime()));

								// On completion the refresh timer is cancelled, then progress and
								// the play icon are reset inside runOnUiThread so the views change
								// on the main thread.
								mediaPlayer
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(
													MediaPlayer mp) {
												mediaPlayer.cancelTimer();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (progressTime != null) {
															progressTime
																	.setProgress(0);
														}
														imgPlay.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.ic_play_white));
													}
												});
											}
										});

								imgPlay.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Pausing stores the position, shows it and sets progress
										// as a percentage, for example 30000 ms of 120000 ms gives
										// 25; the timer is cancelled so no refresh overwrites it.
										if (mediaPlayer.isPlaying()) { // Pausa
											// el audio y actualiza el
											// tiempo y el progreso
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													imgPlay.setImageDrawable(getResources()
															.getDrawable(
																	R.drawable.ic_play_white));
													int currentTime = mediaPlayer
															.getCurrentPosition();
													mediaPlayer
															.setCurrentTime(currentTime);
													if (textTime != null) {
														textTime.setText(StringUtils
																.timeFormatted(currentTime));
													}
													if (progressTime != null) {
														int progress = currentTime
																* 100
																/ mediaPlayer
																.getDurationTime();
														progressTime
																.setProgress(progress);
													}
												}
											});

											mediaPlayer.cancelTimer();
											mediaPlayer.pause();
										} else { // Pone a correr el audio y un
											// timer para refrescar los
											// textos y juego de progress
											mediaPlayer.start();

											if (mediaPlayer != null) {
												mediaPlayer
														.setTimer(new Timer());
												mediaPlayer.getTimer()
														.schedule(
																new TimerTask() {
																	@Override
																	public void run() {
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				if (mediaPlayer
																						.isPlaying()) { // Actualiza
																					// timer
																					// y
																					// progress
																					imgPlay.setImageDrawable(getResources()
																							.getDrawable(
																									R.drawable.ic_pause_white));
																					int currentTime = mediaPlayer
																							.getCurrentPosition();
																					mediaPlayer
																							.setCurrentTime(currentTime);
																					if (textTime != null) {
																						textTime.setText(StringUtils
																								.timeFormatted(currentTime));
																					}
																					if (progressTime != null) {
																						int progress = currentTime
																								* 100
																								/ mediaPlayer
																										.getDurationTime();
																						progressTime
																								.setProgress(progress);
																					}
																				} else { // Termina
																					// el
																					// audio
																					imgPlay.setImageDrawable(getResources()
																							.getDrawable(
																									R.drawable.ic_play_white));
																					progressTime
																							.setProgress(0);
																					textTime.setText(StringUtils
																							.timeFormatted(mediaPlayer
																									.getDurationTime()));
																				}
																			}
																		});
																	}
																}, 500, 500);
											}
										}
									}
								});

								layoutMensaje.addView(convertView, 0);
							}
						}
					}
				}

				// Size limits in bytes are 10485760 for photos, 52428800 for videos and 1048576
				// for audio; a null path or a missing file flags an error instead. Text and
				// location are never checked.
				if (shareTipo == Mensaje.TIPO.PHOTO
						|| shareTipo == Mensaje.TIPO.VIDEO
						|| shareTipo == Mensaje.TIPO.AUDIO) {
					if (sharePath != null) {
						File imageFile = new File(sharePath);
						if (imageFile != null && imageFile.exists()) {
							if (shareTipo == Mensaje.TIPO.PHOTO
									&& imageFile.length() > 10485760L) {
								exceedMaxSize = true;
							} else if (shareTipo == Mensaje.TIPO.VIDEO
									&& imageFile.length() > 52428800L) {
								exceedMaxSize = true;
							} else if (shareTipo == Mensaje.TIPO.AUDIO
									&& imageFile.length() > 1048576L) {
								exceedMaxSize = true;
							}
						} else {
							shareError = true;
						}
					} else {
						shareError = true;
					}
				}

				mAdapter = new UserChooserAdapter(getSupportFragmentManager());
				mPager = (ViewPager) findViewById(R.id.pager);
				mPager.setAdapter(mAdapter);
				// With a single page the pager is shown without tabs or listeners.
				if (pagesCount > 1) { // If just one page, it doesn't show tabs
					// and
					// listeners
					mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							// Selecting the respective tab upon scrolling
							actionBar.selectTab(actionBar.getTabAt(position));
							// Refreshes the view of the selected page
							try {
								// Goes through getItem so the cached fragment comes back and its
								// list adapter is refreshed; a missing fragment or view is only
								// logged.
								UserChooserFragment userChooserFrame = (UserChooserFragment) ((UserChooserAdapter) mPager
										.getAdapter()).getItem(position);
								userChooserFrame.getView().invalidate();
							} catch (Exception e) {
								Log.e("CysaVik",
										"Unknown fragment. " + e.toString());
							}
						}

					});

					// Set up ActionBar tabs
					actionBar = getSupportActionBar();
					// Tab navigation lets the tabs and the pager drive each other.
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
					actionBar
							.setStackedBackgroundDrawable(new ColorDrawable(
									getResources()
											.getColor(R.color.green_light)));
					actionBar
							.setSplitBackgroundDrawable(new ColorDrawable(
									getResources()
											.getColor(R.color.green_dark)));

					// Put "up" icon to return
					actionBar.setDisplayHomeAsUpEnabled(true);

					// When forwarding, the title shows the back label.
					if (!sharing) {
						actionBar.setTitle(getString(R.string.com_fusiontic_volver));
					}

					// A reference to the listener as queue tab changed to load
					// respective viewpager page
					ActionBar.TabListener tabListener = new ActionBar.TabListener() {

						@Override
						public void onTabReselected(ActionBar.Tab tab,
								FragmentTransaction ft) {
						}

						@Override
						public void onTabSelected(ActionBar.Tab tab,
								FragmentTransaction ft) {
							try {
								// Moves the pager when a tab is tapped; onPageSelected does the
								// reverse when the pager is swiped.
								mPager.setCurrentItem(tab.getPosition(), true);
							} catch (Exception e) {
							}

						}

						@Override
						public void onTabUnselected(ActionBar.Tab tab,
								FragmentTransaction ft) {
						}
					};

					// Adds a tab for each page type
					for (int i = 0; i < pagesCount; i++) {
						// Each known page type gets an icon; a type with no icon gets no tab.
						int resourceTab = 0;
						// Validating the type of page to show the right tab
						switch (pagesTypes[i]) {
						case PAGES_TYPE_USERS:
							resourceTab = R.drawable.ic_tab_user_chooser_user;
							break;
						case PAGES_TYPE_GROUPS:
							resourceTab = R.drawable.ic_tab_user_chooser_group;
							break;
						default:
							resourceTab = 0;
						}
						if (resourceTab > 0) {
							ActionBar.Tab tab = actionBar.newTab();
							tab.setIcon(resourceTab);
							tab.setTabListener(tabListener);
							// The page type is stored as the tab's tag.
							tab.setTag((Object) pagesTypes[i]);
							actionBar.addTab(tab);
						}
					}
				}
			} catch (Exception e) {
				// Any failure while building the screen is reported and closes it on the next
				// onResume.
				ConnectorManager.notificarExcepcion(e);
				needCloseActivity = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResume = true;
		// A screen that failed to build, or an unregistered user, is closed here; otherwise
		// pending errors are shown and the page view is tracked under a share or a forward name.
		if (needCloseActivity) {
			closeShare();
		} else {
			checkErrors();
			// Tracking page analytics
			if (sharing) {
				ChadApplication.INSTANCE.sendAnalyticsTracker("/Compartir");
			} else {
				ChadApplication.INSTANCE.sendAnalyticsTracker("/Reenviar");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		onResume = false;
	}

	// Tells whether the path points inside the application's own data folder
	private boolean isAppDataFile(String path) {
		// Compares canonical paths so a path with links or ".." parts is judged by where it
		// actually points, and also checks the raw data folder form. An IOException returns true,
		// so a path that cannot be resolved is refused.
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = getApplicationInfo().dataDir;
			String canonicalDataDir = new File(dataDir).getCanonicalPath();
			return canonical.equals(canonicalDataDir)
					|| canonical.startsWith(canonicalDataDir + File.separator)
					|| canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	// Method to validate sharing errors and show the respective alert based on
	// it
	private boolean checkErrors() {
		// Returns true if either flag is set. A share error shows a toast and is cleared, while
		// the size alert shows on every call because exceedMaxSize is never reset.
		boolean res = false;
		if (shareError || exceedMaxSize) {
			res = true;
		}

		if (shareError) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.com_fusiontic_contenidoNoCompartir),
					Toast.LENGTH_LONG).show();
			shareError = false;
		} else if (exceedMaxSize) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(R.string.too_big);
				}
			});
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the send label for the OK item.
		getSupportMenuInflater().inflate(R.menu.user_chooser, menu);

		MenuItem okItem = menu.findItem(R.id.ok);
		if (okItem != null) {
			okItem.setTitle(getString(R.string.com_fusiontic_enviar));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.ok:
			// Send notice
			if (selectedContacts.size() > 0) {
				if (!checkErrors()) {
					sendBroadcastMessage();
				}
			}
			break;
		case android.R.id.home:
			// The up arrow closes the screen the same way as cancelling.
			closeShare();
			break;
		default:
			processed = false;
		}
		return processed;
	}

	/**
	 * Stops the preview audio, then either just finishes or, for a share or a failed start, also
	 * finishes the settings and main screens and restarts from SplashActivity with CLEAR_TOP.
	 */
	private void closeShare() {
		if (mediaPlayer != null) {
			mediaPlayer.cancelTimer();
			mediaPlayer.stop();
			mediaPlayer = null;
		}

		if (sharing || needCloseActivity) {
			Intent inicio = new Intent(this, SplashActivity.class);
			inicio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (ChadApplication.INSTANCE.getSettingsActivity() != null) { // Cierra
				// la ventana de ajustes si esta abierta
				ChadApplication.INSTANCE.getSettingsActivity()
						.finish();
			}
			if (ChadApplication.INSTANCE.getMainActivity() != null) {
				ChadApplication.INSTANCE.getMainActivity()
						.finish();
			}
			finish();
			startActivity(inicio);
		} else {
			finish();
		}

	}

	private void sendBroadcastMessage() {
		// Runs the send off the main thread; the result is a string code, "0" for success and "-3"
		// for any failure, parsed in onPostExecute.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			};

			@Override
			protected Object doInBackground(Object... params) {
				String res = Integer.toString(0);
				Mensaje men = null;
				try {
					// Nothing to send is reported as "-3" before any message is created.
					if (mensaje == null
							|| mensaje.getMessage() == null) {
						return Integer.toString(-3);
					}

					// A fresh message copies the type and body, is unread, dated now and sent from
					// the current user, so the stored original is left as it was.
					men = new Mensaje();

					men.setTipo(mensaje.getTipo());

					men.setLeido(Integer.toString(0));
					Date fechaEnvio = new Date();
					String stringFecha = DateUtils
							.getTimeDBWithSeconds(fechaEnvio);
					men.setFecha(stringFecha);
					men.setUsuarioOrigen(ChadApplication.INSTANCE.getUser_2()
							.getUserId());
					men.setEmisor(ChadApplication.INSTANCE.getUser_2()
							.getCodigo());
					men.setNick(ChadApplication.INSTANCE.getUser_2().getNombre());
					men.setMessage(mensaje.getMessage());

					// Snapshot of the selection, taken before the loop below removes codes from
					// the live set.
					final String[] codes = selectedContacts
							.toArray(new String[selectedContacts.size()]);

					// Messages without a file can be sent right away; file
					// messages only once the file is on the server
					boolean canContinue = true;

					// Photo, video and audio set canContinue to false until the file is confirmed
					// on the server, either by an upload or by the server already having it.
					if ("1".equals(men.getTipo())
							|| "2".equals(men.getTipo())
							|| "6".equals(men.getTipo())) {
						// The body becomes the bare file name instead of the local path.
						men.setMessage(shareName);
						canContinue = false;

						String groupMedia = "0";
						int cantUSer = 0;
						int cantGroup = 0;

						// Codes containing the group suffix count as groups, all others as users.
						for (int i = 0; i < codes.length; i++) { // Conversations
							// for
							// sending
							// the
							// message
							String codigo = codes[i];
							if (codigo.contains("@groups.messaging.example")) { // Es
								// un
								// codigo
								// de
								// grupo
								cantGroup++;
							} else {
								cantUSer++;
							}
						}

						// groupMedia is "2" for a mix, "1" for groups only and "0" for users only;
						// with no codes it keeps "0".
						if (cantUSer > 0 && cantGroup > 0) { // En este flujo
							// solo los dos
							groupMedia = "2"; // grupos y usuarios
						} else if (cantUSer == 0 && cantGroup > 0) {
							groupMedia = "1"; // Solo grupos
						} else if (cantUSer > 0 && cantGroup == 0) {
							groupMedia = "0"; // Solo usuarios
						}

						if ("1".equals(men.getTipo())) {
							// A shared photo is copied into the image folder under the share name,
							// scaled first when the "compress_images" preference is not "0"; the
							// preference defaults to "0", which means an unscaled copy.
							if (sharing) { // Prepares the photo file to send
								boolean comprimeImagen = true;
								try {
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getApplicationContext());
									String sCompress = prefs
											.getString("compress_images", "0");
									if (sCompress.equals("0")) {
										comprimeImagen = false;
									} else {
										comprimeImagen = true;
									}
								} catch (Exception z) {
									ConnectorManager.notificarExcepcion(z, false);
								}

								File newPath = new File(AppConstants.FILE_IMAGE,
										shareName);
								// A file already at the target path is not copied; a failed copy
								// clears the path, which later marks the message "-1".
								boolean equals = sharePath
										.equals(newPath.toString());

								if (!equals) {
									try {
										if (comprimeImagen) {
											String decodeFile = ScalingUtilities
													.decodeFileTL(sharePath);
											FileUtils.copyFile(
													new File(decodeFile), newPath);
										} else {
											FileUtils.copyFile(new File(sharePath),
													newPath);
										}
										sharePath = newPath.toString();
									} catch (Exception x) {
										ConnectorManager.notificarExcepcion(x);
										sharePath = null;
									}
								}
								// The thumbnail is always written by scaling, whatever the
								// compress preference says.
								File newPathThumb = new File(
										AppConstants.FILE_THUMB, shareName
												+ ".thumb.jpg");
								equals = sharePathThumb.equals(newPathThumb
										.toString());
								if (!equals) {
									try {
										String decodeFile = ScalingUtilities
												.decodeFileTL(sharePathThumb);
										FileUtils.copyFile(new File(decodeFile),
												newPathThumb);
										sharePathThumb = newPathThumb.toString();
									} catch (Exception x) {
										ConnectorManager.notificarExcepcion(x);
										sharePathThumb = null;
									}
								}
							}

							// A missing path, thumbnail or name marks the message "-1" and skips
							// any upload, so canContinue stays false.
							if (sharePath == null || sharePathThumb == null
									|| shareName == null) {
								men.setLeido("-1");
							} else {
								File imgFile = new File(sharePath);
								File imgFileThumb = new File(sharePathThumb);
								String md5 = null;
								String md5Thumb = null;
								// Hashes are computed only when both files exist; otherwise they
								// stay null and are passed on as null.
								if (imgFile.exists() && imgFileThumb.exists()) {
									FileInputStream fis = new FileInputStream(
											imgFile);
									md5 = new String(
											Hex.encodeHex(DigestUtils.md5(fis)));
									men.setMd5File(md5);

									FileInputStream fisThumb = new FileInputStream(
											imgFileThumb);
									md5Thumb = new String(
											Hex.encodeHex(DigestUtils
													.md5(fisThumb)));
									men.setMd5Thumb(md5Thumb);
								}

								boolean needUpload = true;
								// A forward first asks the server about this name and these
								// hashes; a reply with code 0 and a respObj equal to the name,
								// ignoring case, skips the upload and marks the message "-2".
								if (!sharing) {
									// Asks the server if the file already exists
									JSONObject jsObj = ConnectorManager
											.resendFile(ChadApplication.INSTANCE,
													shareName, groupMedia, md5,
													md5Thumb);
									if (jsObj != null && jsObj.has("code")
											&& jsObj.getInt("code") == 0
											&& jsObj.has("respObj")) {
										String url = jsObj.getString("respObj");
										if (shareName != null && url != null
												&& url.equalsIgnoreCase(shareName)) {
											needUpload = false;
											men.setLeido("-2");
											canContinue = true;
										}
									}
								}

								if (needUpload) {
									// Otherwise the forwarded photo is copied under a new name,
									// scaled per the preference, and hashed again, so the upload
									// never reuses the stored name.
									if (!sharing) { // Copies the photo with a new
										// name to upload it again
										boolean comprimeImagen = true;
										try {
											SharedPreferences prefs = PreferenceManager
													.getDefaultSharedPreferences(getApplicationContext());
											String sCompress = prefs
													.getString("compress_images", "0");
											if (sCompress.equals("0")) {
												comprimeImagen = false;
											} else {
												comprimeImagen = true;
											}
										} catch (Exception z) {
											ConnectorManager.notificarExcepcion(z, false);
										}

										// For example user 42 at time 1000 gives "42-1000-r.jpg".
										shareName = ChadApplication.INSTANCE.getUser_2()
												.getUserId()
												+ "-"
												+ (new Date()).getTime()
												+ "-r"
												+ "."
												+ "jpg";
										men.setMessage(shareName);
										File newPath = new File(AppConstants.FILE_IMAGE,
												shareName);
										boolean equals = sharePath
												.equals(newPath.toString());

										if (!equals) {
											try {
												if (comprimeImagen) {
													String decodeFile = ScalingUtilities
															.decodeFileTL(sharePath);
													FileUtils.copyFile(
															new File(decodeFile), newPath);
												} else {
													FileUtils.copyFile(new File(sharePath),
															newPath);
												}
												sharePath = newPath.toString();
											} catch (Exception x) {
												ConnectorManager.notificarExcepcion(x);
												sharePath = null;
											}
										}
										File newPathThumb = new File(
												AppConstants.FILE_THUMB, shareName
														+ ".thumb.jpg");
										equals = sharePathThumb.equals(newPathThumb
												.toString());
										if (!equals) {
											try {
												String decodeFile = ScalingUtilities
														.decodeFileTL(sharePathThumb);
												FileUtils.copyFile(new File(decodeFile),
														newPathThumb);
												sharePathThumb = newPathThumb.toString();
											} catch (Exception x) {
												ConnectorManager.notificarExcepcion(x);
												sharePathThumb = null;
											}
										}

										if (sharePath != null && sharePathThumb != null
												&& shareName != null) {
											imgFile = new File(sharePath);
											imgFileThumb = new File(sharePathThumb);
											if (imgFile.exists()
													&& imgFileThumb.exists()) {

												FileInputStream fis = new FileInputStream(
														imgFile);
												md5 = new String(
														Hex.encodeHex(DigestUtils.md5(fis)));
												men.setMd5File(md5);

												FileInputStream fisThumb = new FileInputStream(
														imgFileThumb);
												md5Thumb = new String(
														Hex.encodeHex(DigestUtils
																.md5(fisThumb)));
												men.setMd5Thumb(md5Thumb);
											}
										}
									}

									// Upload the files to server
									if (sharePath != null && sharePathThumb != null) {
										// The upload carries name, both paths, type "1", the group
										// mode and both hashes; success means the server returns
										// the same name, ignoring case, which marks the message
										// "-2".
										Bundle respuesta = new Bundle();
										respuesta.putString("body", shareName);
										respuesta.putString("path", sharePath);
										respuesta.putString("thumbPath", sharePathThumb);
										respuesta.putString("tipo", "1");
										respuesta.putString("groupMedia", groupMedia);
										respuesta.putString("md5File", men.getMd5File());
										respuesta.putString("md5Thumb",
												men.getMd5Thumb());

										String result = DownloadUtils.uploadFile(
												ChadApplication.INSTANCE, respuesta,
												null);
										if (shareName != null && result != null
												&& result.equalsIgnoreCase(shareName)) {
											men.setLeido("-2");
											canContinue = true;
										} else {
											ConnectorManager
													.notificarTexto("ShareActivity: Error en uploadFile: "
															+ result);
										}
									} else {
										men.setLeido("-1");
									}
								}
							}
						} else if ("2".equals(men.getTipo())) {
							// A shared video is copied into the video folder under the share name;
							// if its path was cleared earlier, the path is set to where that file
							// would sit in the video folder.
							if (sharing) { // Prepares the video file to send
								String dirVideo = AppConstants.FILE_VIDEO
										.getAbsolutePath();
								if (sharePath != null) {
									File newPath = new File(
											AppConstants.FILE_VIDEO, shareName);
									boolean equals = sharePath.equals(newPath
											.toString());
									if (!equals) {
										try {
											FileUtils.copyFile(new File(
													sharePath), newPath);
											sharePath = newPath.toString();
										} catch (Exception x) {
											ConnectorManager.notificarExcepcion(x);
											sharePath = null;
										}
									}
								} else {
									sharePath = dirVideo
											+ File.separator
											+ shareName;
								}
							}

							// As for photos, a missing path, thumbnail or name marks the message
							// "-1" and nothing is uploaded.
							if (sharePath == null || sharePathThumb == null
									|| shareName == null) {
								men.setLeido("-1");
							} else {
								File videoFile = new File(sharePath);
								File thumbFile = new File(sharePathThumb);
								String md5 = null;
								String md5Thumb = null;

								if (videoFile.exists() && thumbFile.exists()) {
									FileInputStream fis = new FileInputStream(
											videoFile);
									md5 = new String(
											Hex.encodeHex(DigestUtils.md5(fis)));
									men.setMd5File(md5);

									FileInputStream fisThumb = new FileInputStream(
											thumbFile);
									md5Thumb = new String(
											Hex.encodeHex(DigestUtils
													.md5(fisThumb)));
									men.setMd5Thumb(md5Thumb);
								}

								boolean needUpload = true;
								// Same server check as for photos, sending both hashes.
								if (!sharing) {
									// Asks the server if the file already exists
									JSONObject jsObj = ConnectorManager
											.resendFile(ChadApplication.INSTANCE,
													shareName, groupMedia, md5,
													md5Thumb);
									if (jsObj != null && jsObj.has("code")
											&& jsObj.getInt("code") == 0
											&& jsObj.has("respObj")) {
										String url = jsObj.getString("respObj");
										if (shareName != null && url != null
												&& url.equalsIgnoreCase(shareName)) {
											needUpload = false;
											men.setLeido("-2");
											canContinue = true;
										}
									}
								}

								if (needUpload) {
									// A forwarded video is copied under a name ending "-r.mp4",
									// its thumbnail copied to match, and both are hashed again.
									if (!sharing) { // Copies the video with a new
										// name to upload it again
										shareName = ChadApplication.INSTANCE.getUser_2()
												.getUserId()
												+ "-"
												+ (new Date()).getTime()
												+ "-r"
												+ "."
												+ "mp4";
										men.setMessage(shareName);
										File newPath = new File(
												AppConstants.FILE_VIDEO, shareName);
										boolean equals = sharePath.equals(newPath
												.toString());
										if (!equals) {
											try {
												FileUtils.copyFile(new File(
														sharePath), newPath);
												sharePath = newPath.toString();
											} catch (Exception x) {
												ConnectorManager.notificarExcepcion(x);
												sharePath = null;
											}
										}

										File newPathThumb = new File(
												AppConstants.FILE_THUMB, shareName
														+ ".thumb.jpg");
										// Unlike a photo thumbnail, the video thumbnail is copied
										// without scaling.
										equals = sharePathThumb.equals(newPathThumb
												.toString());
										if (!equals) {
											try {
												FileUtils.copyFile(
														new File(sharePathThumb),
														newPathThumb);
												sharePathThumb = newPathThumb.toString();
											} catch (Exception x) {
												ConnectorManager.notificarExcepcion(x);
												sharePathThumb = null;
											}
										}

										if (sharePath != null && sharePathThumb != null
												&& shareName != null) {
											videoFile = new File(sharePath);
											thumbFile = new File(sharePathThumb);

											if (videoFile.exists()
													&& thumbFile.exists()) {

												FileInputStream fis = new FileInputStream(
														videoFile);
												md5 = new String(
														Hex.encodeHex(DigestUtils.md5(fis)));
												men.setMd5File(md5);

												FileInputStream fisThumb = new FileInputStream(
														thumbFile);
												md5Thumb = new String(
														Hex.encodeHex(DigestUtils
																.md5(fisThumb)));
												men.setMd5Thumb(md5Thumb);

											}
										}
									}

									// Sube a servidor
									if (sharePath != null && sharePathThumb != null) {
										// Video upload uses type "2"; only a returned name equal
										// to shareName, ignoring case, marks the message "-2" and
										// lets it be sent.
										Bundle respuesta = new Bundle();
										respuesta.putString("body", shareName);
										respuesta.putString("path", sharePath);
										respuesta.putString("thumbPath", sharePathThumb);
										respuesta.putString("tipo", "2");
										respuesta.putString("groupMedia", groupMedia);
										respuesta.putString("md5File", men.getMd5File());
										respuesta.putString("md5Thumb",
												men.getMd5Thumb());

										String result = DownloadUtils.uploadFile(
												ChadApplication.INSTANCE, respuesta,
												null);
										if (shareName != null && result != null
												&& result.equalsIgnoreCase(shareName)) {
											men.setLeido("-2");
											canContinue = true;
										}
									} else {
										men.setLeido("-1");
									}
								}
							}
						} else { // Flujo para manejo de audio
							// Audio has no thumbnail, so only the file path and name are required
							// and only the file hash is computed.
							if (sharePath == null || shareName == null) {
								men.setLeido("-1");
							} else {
								File audioFile = new File(sharePath);
								String md5 = null;
								if (audioFile.exists()) {
									FileInputStream fis = new FileInputStream(
											audioFile);
									md5 = new String(Hex.encodeHex(DigestUtils
											.md5(fis)));
									men.setMd5File(md5);
								}
								boolean needUpload = true;
								// Server check without a thumbnail hash; the nested tests match
								// the photo and video checks.
								if (!sharing) {
									JSONObject jsObj = ConnectorManager
											.resendFile(ChadApplication.INSTANCE,
													shareName, groupMedia, md5,
													null); // Envia solicitud de
									// existencia del
									// archivo en el
									// servidor
									if (jsObj != null && jsObj.has("code")) {
										if (jsObj.getInt("code") == 0) {
											if (jsObj.has("respObj")) {
												String url = jsObj
														.getString("respObj");
												if (shareName != null
														&& url != null) {
													if (url.equalsIgnoreCase(shareName)) {
														needUpload = false;
														men.setLeido("-2");
														canContinue = true;
													}
												}
											}
										}
									}
								}
								if (needUpload) {
									if (!sharing) {
										// A forwarded audio gets a new name ending "-r.aac", is
										// copied into the audio folder and hashed again.
										shareName = ChadApplication.INSTANCE.getUser_2()
												.getUserId()
												+ "-"
												+ (new Date()).getTime()
												+ "-r"
												+ ".aac";
										men.setMessage(shareName);
										File newPath = new File(
												AppConstants.FILE_AUDIO, shareName);
										boolean equals = sharePath
												.equals(newPath.toString());

										if (!equals) {
											try {
												FileUtils.copyFile(new File(
														sharePath), newPath);
												sharePath = newPath.toString();
											} catch (Exception x) {
												ConnectorManager.notificarExcepcion(x);
												sharePath = null;
											}
										}

										if (sharePath != null && shareName != null) {
											audioFile = new File(sharePath);
											if (audioFile.exists()) {
												FileInputStream fis = new FileInputStream(
														audioFile);
												md5 = new String(Hex
														.encodeHex(DigestUtils.md5(fis)));
												men.setMd5File(md5);
											}
										}
									}

									if (sharePath == null) {
										men.setLeido("-1");
									} else { // Sube a servidor
										// Audio upload sends "audioFile" true; unlike photo and
										// video, the reply is parsed as JSON and only a "code" of
										// 0 counts as success, with -3 used when the key is
										// absent.
										Bundle respuesta = new Bundle();
										respuesta.putString("body", shareName);
										respuesta.putString("path", sharePath);
										respuesta.putString("tipo", "6");
										respuesta.putBoolean("audioFile", true);
										respuesta.putString("groupMedia",
												groupMedia);
										respuesta.putString("md5File",
												men.getMd5File());

										String result = DownloadUtils.uploadFile(
												ChadApplication.INSTANCE, respuesta,
												null);
										boolean uploadOk = false;
										if (result != null) {
											try {
												JSONObject jObject = new JSONObject(
														result);
												if (jObject != null) {
													int code = jObject.optInt(
															"code", -3);
													if (code == 0) {
														uploadOk = true;
													}
												}
											} catch (Exception z) {
												ConnectorManager.notificarExcepcion(z);
											}
										}
										if (uploadOk) {
											men.setLeido("-2");
											canContinue = true;
										}
									}
								}
							}
						}
					} else {
						// Text and location keep their body as it is, and canContinue stays true,
						// so they are sent at once.
						men.setMessage(men.getMessage());
					}

					DBManager dbManager = DBManager.getInstance();
					// En forward se guarda el mensaje tantas veces le envien a
					// grupos individuales a los que quiera el usuario
					for (int i = 0; i < codes.length; i++) { // Creates a
						// conversation for
						// those without
						// it
						String codigo = codes[i];
						// Each selected chat gets its own stored copy of the message, with its
						// conversation id and destination code set before the insert.
						if (codigo != null) {
							Conversacion conv = ChadApplication.INSTANCE
									.getConversacion(codigo);
							// A user chat not yet in the conversation map is created with state
							// "0", stored and added to the map; a group code with no conversation
							// gets no message.
							if (!codigo.contains("@groups.messaging.example")
									&& conv == null) { // Es chat con usuario y
								// no existe
								conv = new Conversacion();
								conv.setEstado("0");
								Contacto contacto = ChadApplication.INSTANCE
										.getContacto(codigo);
								conv.addContacto(contacto);
								conv.setCodigo(codigo);

								conv = dbManager.addPrivateChat(conv);
								ChadApplication.INSTANCE.getHshConv()
										.put(codigo, conv);
							}

							if (conv != null) {
								men.setIdConv(conv.getIdConv());
								men.setUsuarioDestino(codigo);
								// Se inserta el mensaje en la db y en caso de
								// exito envia mensaje por xmpp y actualiza
								dbManager.insertMensaje(men, false);
								// A positive id after insertMensaje is the success test; otherwise
								// the conversation is left alone and nothing is sent for this
								// code.
								if (men.getIdMessage() > 0) {
									conv.setIdUltimoMensajeRecibido(men
											.getIdMessage());

									// The conversation's last message preview is the text for type
									// "0" and a fixed label for each media or location type.
									conv.setFechaMensaje(men == null ? DateUtils
											.getCurrentTimeDB() : men
											.getFecha());
									if (men.getTipo().equals("0")) {
										conv.setUltimoMensaje(men.getMessage());
									} else if (men.getTipo().equals("1")) {
										conv.setUltimoMensaje(getString(R.string.imagen));
									} else if (men.getTipo().equals("2")) {
										conv.setUltimoMensaje(getString(R.string.video));
									} else if (men.getTipo().equals("5")) {
										conv.setUltimoMensaje(getString(R.string.com_fusiontic_ubicacion));
									} else if (men.getTipo().equals("6")) {
										conv.setUltimoMensaje(getString(R.string.com_fusiontic_nota_de_voz));
									}
									dbManager.addPrivateChat(conv);

									// Only with the file on the server, or with no file, is the
									// chat list told by broadcast and the message sent over XMPP;
									// if this chat is the one open, the message is also appended
									// in memory and flagged "forward".
									if (canContinue) {
										Intent intentRes = new Intent(
												IntentConstants.CHAT_UPDATED_RECEIVED);
										intentRes.putExtra("codigo",
												conv.getCodigo());
										intentRes.putExtra("msgId",
												men.getIdMessage());

										if (ChadApplication.INSTANCE.getCodigoConv() != null) {
											if (conv.getCodigo().equals(
													ChadApplication.INSTANCE.getCodigoConv())) {
												conv.getMensajes().add(men);
												intentRes.putExtra("forward",
														true);
											}
										}

										sendBroadcast(intentRes);

										XMPPCommandManager xmppCommandManager = new XMPPCommandManager(
												ShareActivity.this,
												new Object[] { XMPPService.INSTANCE, men });
										xmppCommandManager
												.init(CommandManager.ACTION.ACTION_XMPP_MESSAGE_SEND);
										xmppCommandManager.execute();
									} else {
										// The stored copy is marked "-1" and the whole send
										// reports "-3", while later codes are still processed.
										men.setLeido("-1"); // No
										// se
										// pudo
										// subir
										// el
										// archivo
										dbManager.updateMensaje(
												men.getIdMessage(),
												men.getLeido());
										res = Integer.toString(-3);
									}
								}
							}
						}
						// Each processed code is removed whether or not its message went out, so
						// after an exception only the codes not yet reached stay selected.
						selectedContacts.remove(codigo);

					} // end for
				} catch (Exception e) {
					// On an exception the copy inserted last is deleted and "-3" is returned.
					if (men != null && men.getIdMessage() > 0) {
						DBManager.getInstance().deleteMensaje(men);
					}
					res = Integer.toString(-3);
					ConnectorManager.notificarExcepcion(
							ChadApplication.INSTANCE, e);
				}
				return res;
			}

			@Override
			protected void onPostExecute(Object result) {
				try {
					super.onPostExecute(result);

					try {
						// The loading view is hidden only while the activity is resumed; "0"
						// closes the screen and any other result shows an error alert.
						if (onResume) {
							hideLoading();
						}
						if (result != null
								&& Integer.parseInt((String) result) == 0) {
							closeShare();
						} else {
							showAlert(R.string.com_fusiontic_se_ha_producido_error);
						}
					} catch (Exception e1) {
						ConnectorManager.notificarExcepcion(e1);
					}

				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
			}
		}.execute();
	}

	/**
	 * Keeps one fragment per position in pagesCache, so getItem returns the same instance each
	 * time and refreshes its list.
	 */
	class UserChooserAdapter extends FragmentStatePagerAdapter {
		// Used to keep the instances already created and just forward the
		// request
		private SparseArray<Fragment> pagesCache = new SparseArray<Fragment>(
				pagesCount);

		public UserChooserAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pagesCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages whenever this adapter's data set is
			// reported as changed.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int pos) {
			UserChooserFragment fragment;
			// The first call for a position creates the fragment; later calls refresh its list
			// adapter, which the page listener in onCreate relies on to reach the live fragment.
			if (pagesCache.get(pos) == null) {
				// Calls a new instance of the fragment with just the position
				// of
				// the instance
				fragment = UserChooserFragment.newInstance(pos);
				pagesCache.put(pos, fragment);
			} else {
				fragment = (UserChooserFragment) pagesCache.get(pos);

				if (fragment.getListAdapter() instanceof C2WListAdapter) {
					((C2WListAdapter) fragment.getListAdapter())
							.notifyDataSetChanged();
				}
			}
			return fragment;
		}

	}

	/**
	 * List page that shows allUsers or allGroups, chosen by the page type in its arguments.
	 */
	public static class UserChooserFragment extends ListFragment {
		private int pageType;
		private TextView txtEmpty;

		/**
		 * Maps the pager position to a page type through pagesTypes, so the position must be 0 or
		 * 1.
		 */
		static UserChooserFragment newInstance(int position) {
			UserChooserFragment f = new UserChooserFragment();

			// Page type and selection mode
			Bundle args = new Bundle();
			args.putInt(PAGES_TYPES, pagesTypes[position]);
			args.putBoolean(PAGES_MULTIPLE_CHOICE, isMultipleChoice);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without arguments a page falls back to the users type and to single choice.
			pageType = (getArguments() != null) ? getArguments().getInt(
					PAGES_TYPES) : PAGES_TYPE_USERS;

			isMultipleChoice = (getArguments() != null) ? getArguments()
					.getBoolean(PAGES_MULTIPLE_CHOICE) : false;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(
					R.layout.fragment_user_chooser_list, container, false);
			txtEmpty = (TextView) v.findViewById(R.id.chooser_txt_empty);

			return v;
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);
			// The empty text depends on the page type and shows only when the adapter has no rows;
			// if reading the adapter throws, the error is reported and the text hidden.
			if (txtEmpty != null) {
				switch (pageType) {
				case PAGES_TYPE_USERS:
					txtEmpty.setText(getString(R.string.no_users));
					break;
				case PAGES_TYPE_GROUPS:
					txtEmpty.setText(getString(R.string.no_groups));
					break;
				default:
					txtEmpty.setText("");
				}

				try {
					if (getListAdapter().getCount() > 0) {
						txtEmpty.setVisibility(View.GONE);
					} else {
						txtEmpty.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
					txtEmpty.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ArrayList<C2WBean> items = new ArrayList<C2WBean>();

			// An unknown page type keeps the empty list made above.
			switch (pageType) {
			case PAGES_TYPE_USERS:
				items = allUsers;
				break;
			case PAGES_TYPE_GROUPS:
				items = allGroups;
				break;
			default:
				break;
			}

			setListAdapter(new UserChooserFragmentAdapter(getActivity(),
					R.layout.fragment_user_chooser_row, items));
		}

		/**
		 * Binds a row for either a group conversation or a contact and keeps its checkbox in step
		 * with selectedContacts.
		 */
		class UserChooserFragmentAdapter extends C2WListAdapter {

			public UserChooserFragmentAdapter(Context context,
					int textViewResourceId, ArrayList<C2WBean> objects) {
				super(context, textViewResourceId, objects);
			}

			class ViewHolder {
				TextView contact;
				TextView status;
				TextView typePhone;
				CheckBox checkChoose;
				View btnInfoLayout;
				ImageView avatar;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				// reuse views
				final ViewHolder holder;
				// Rows are reused through a ViewHolder stored as the tag; a recycled view without
				// a tag is inflated anew.
				if (rowView == null || rowView.getTag() == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(
							R.layout.fragment_user_chooser_row, parent, false);
					holder = new ViewHolder();
					rowView.setTag(holder);
					holder.contact = (TextView) rowView
							.findViewById(R.id.text_contact);
					holder.status = (TextView) rowView
							.findViewById(R.id.text_status);
					holder.typePhone = (TextView) rowView
							.findViewById(R.id.text_type_phone);
					holder.btnInfoLayout = rowView
							.findViewById(R.id.btn_info_layout);
					holder.avatar = (ImageView) rowView
							.findViewById(R.id.avatar);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}
				// Rows are told apart by exact runtime class; anything that is not a Conversacion
				// is cast to Contacto.
				if (getItem(position).getClass().equals(Conversacion.class)) {

					final Conversacion conv = (Conversacion) getItem(position);
					holder.contact.setText(conv.getAsunto());
					holder.status.setText("");
					holder.typePhone.setText("");

					holder.status.setVisibility(View.GONE);
					holder.typePhone.setVisibility(View.GONE);

					// The checkbox is looked up on every bind, not at holder creation.
					holder.checkChoose = (CheckBox) rowView
							.findViewById(R.id.check_choose);
					// The listener is replaced before setChecked, so restoring a reused row's
					// state updates the selection with this row's code and not the previous row's.
					if (isMultipleChoice) {
						holder.checkChoose
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										String codigo = conv.getCodigo();
										if (isChecked) {
											selectedContacts.add(codigo);
										} else {
											selectedContacts.remove(codigo);
										}

									}
								});
						// Validates the actual state
						holder.checkChoose.setChecked(selectedContacts
								.contains(conv.getCodigo()));
						holder.checkChoose.setVisibility(View.VISIBLE);
						// Tapping the info area toggles the checkbox, which in turn updates the
						// selection.
						holder.btnInfoLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										holder.checkChoose.toggle();
									}
								});
					} else {
						// In single choice the checkbox is hidden and tapping the row does
						// nothing.
						holder.checkChoose.setVisibility(View.INVISIBLE);
						rowView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
					}

					ImageUtils.displayImage(conv, holder.avatar);
				} else {
					final Contacto item = (Contacto) getItem(position);
					holder.contact.setText(item.getNombre());
					holder.status.setText(item.getEstadoApp());
					holder.typePhone.setText(item.getPhoneLabel());

					holder.status.setVisibility(View.VISIBLE);
					holder.typePhone.setVisibility(View.VISIBLE);

					item.getCapabilities();
					holder.checkChoose = (CheckBox) rowView
							.findViewById(R.id.check_choose);
					// Same selection handling as for groups, keyed by the contact's code.
					if (isMultipleChoice) {
						holder.checkChoose
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										String codigo = item.getCodigo();
										if (isChecked) {
											selectedContacts.add(codigo);
										} else {
											selectedContacts.remove(codigo);
										}
									}
								});
						// displays the actual state of the contact

						holder.checkChoose.setChecked(selectedContacts
								.contains(item.getCodigo()));
						holder.checkChoose.setVisibility(View.VISIBLE);
						holder.btnInfoLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										holder.checkChoose.toggle();
									}
								});
					} else {
						// In single choice the checkbox is hidden and tapping the row does
						// nothing.
						holder.checkChoose.setVisibility(View.INVISIBLE);

						rowView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
					}
					ImageUtils.displayImage(item, holder.avatar);
				}
				return rowView;
			}
		}
	}
}
