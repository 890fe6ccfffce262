/*
 * Shows, creates and edits a chat group: its subject, avatar and member list. A creation screen or
 * a view of an existing group is chosen from the fragment arguments. Actions run in background
 * tasks that send XMPP group commands, such as create, kick, leave, invite, subject and photo
 * change. After a command is sent, a timer is armed, and the static handler later gets either the
 * confirmation or a timeout message that turns into an error. The handler then updates the
 * database, the in-memory conversation and the list adapter, and broadcasts chat updates. A
 * broadcast receiver refreshes the subject and member avatars when other parts of the app change
 * them.
 */
package com.cysavik.CysaVik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.ImageViewerActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.UserChooserActivity;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.ChatContact;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.commands.xmpp.XMPPResponse;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.AttachUtils;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.FileUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.task.InviteGroupTask;
import com.cysavik.CysaVik.utils.task.LeaveGroupTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Grupo: lleva a cabo tareas de muestra, modificacion y creacion de grupos
 * 
 */
public class GroupFragment extends C2WFragmentList implements View.OnClickListener {
    /**
     * Upper member limit, shown in the subtitle and checked before creation. It is static so the
     * static updateContactCounter can read it, and it is reloaded on every onCreate.
     */
    private static Integer MAX_GROUP_COMPONENTS;
    /**
     * Task references are kept so onDestroy can cancel the kick and create tasks, and so the
     * handler can tell whether an invite or leave is waiting for its confirmation.
     */
    private GroupUserKickTask groupUserKickTask;
    private GroupCreateTask groupCreateTask;
    private LeaveGroupTask leaveGroupTask;
    private InviteGroupTask inviteGroupTask;

    /**
     * True when the fragment builds a new group. This changes the menu, the title, how members are
     * listed and what happens after an avatar change.
     */
    private boolean isCreation;

    /**
     * Local path of the avatar image, or null when there is none. It is set from the existing
     * avatar file or from a newly picked image, and the avatar upload task reads it.
     */
    String avatarPath;
    private ImageView avatar;
    private View addButton;
    private TextView titleCount;
    private Button btnAttachments;
    private Button btnClearChat;

    private View addLayout;
    private EditText titleText;

    /**
     * The group being shown. When creating, this is a new unsaved object with id -1 until
     * GroupCreateTask stores it.
     */
    private Conversacion conversacion;
    private String codigoConversacion;

    /**
     * The notification message of the pending create or kick command. It is added to the
     * conversation on confirmation, or deleted on error or timeout.
     */
    private Mensaje mensaje;

    /**
     * Static so the static updateContactCounter can set the subtitle from any thread.
     */
    private static ActionBar actionbar;

    /**
     * The member being kicked. It is set in GroupUserKickTask, used on the kick confirmation, and
     * always cleared when the handler or the error path ends.
     */
    private Contacto contactToRemove;

    /**
     * Subject as it was when the view was filled. checkChangesInGroup compares it with the edited
     * text to decide whether to send a subject change.
     */
    private String titleTextValue;

    private LayoutInflater inflater;
 
    /**
     * Public and static so outside code and the timers can post results to the open fragment. It
     * is nulled in onDestroy.
     */
    public static Handler handler;

    private MessageBroadcastReceiver msgReceiver;

    /**
     * Single timeout timer shared by every task. Each task replaces it when it sends a command,
     * and the handler or showErrorOnCreateGroup cancels it when a result comes in.
     */
    private Timer timerHandler;

    private static C2WActivity activity;

    /**
     * Whether the current user is the group admin. It controls the add-member controls and whether
     * new members are invited in checkChangesInGroup.
     */
    private boolean isAdmin;

    /**
     * Set only when the create confirmation arrives. onDestroy uses it to delete the half-created
     * chat row if creation never finished.
     */
    private boolean groupCreated;

    public boolean isCreation() {
        return isCreation;
    }

    public void setCreation(boolean isCreation) {
        this.isCreation = isCreation;
    }

    /**
     * Reads the arguments, loads or builds the conversation, and installs the handler that
     * finishes every group command. It must run before onCreateView, because the view setup reads
     * isCreation, isAdmin and conversacion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (C2WActivity) getActivity();
        actionbar = getSherlockActivity().getSupportActionBar();

        Bundle bundle = getArguments();
        if (bundle == null) {
            getSherlockActivity().finish();
            Log.e("CysaVik", "No args defined");
        }

        // A missing or non-numeric parameter makes parseInt throw. Any such exception falls back
        // to the app's default member limit.
        DBManager dbManager = DBManager.getInstance();        
        try {
            MAX_GROUP_COMPONENTS = Integer.parseInt(dbManager.getParametroValue(AppConstants.PARAMETRO.MAX_GROUP_COMPONENTS
                    .ordinal()));
        } catch (Exception e) {
            MAX_GROUP_COMPONENTS = AppConstants.DEFAULT_NUM_GROUP_USERS;
        }
        
        avatarPath = null;

        inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The "new" flag picks creation mode. Otherwise "codigoConversacion" must name a
        // conversation already loaded in the application, or the activity is closed.
        isCreation = bundle.getBoolean("new", false);
        codigoConversacion = bundle.getString("codigoConversacion");

        if (!isCreation && codigoConversacion == null) {
            Log.e("CysaVik", "Codigo de conversaci\u00f3n no definido");
            getSherlockActivity().finish();
        } else if (!isCreation && codigoConversacion != null) {
            conversacion = ChadApplication.INSTANCE.getConversacion(codigoConversacion);
            if (conversacion == null) {
                getSherlockActivity().finish();
                return;
            }

            // Compares the logged-in user's id with the group's admin id, so only the admin gets
            // add and kick rights.
            isAdmin = ChadApplication.INSTANCE.getUser_2().getId() == conversacion.getAdminGrupo();

            // A computed avatar path is kept only if the file exists on disk. Otherwise avatarPath
            // stays null and no old image is offered for re-upload.
            avatarPath = ImageUtils.getConversacionAvatarPath(conversacion);
            File fichero = new File(avatarPath);

            if (!fichero.exists()) {
                avatarPath = null;
            }
        } else {
            // Creation mode starts from an empty conversation with estado "0", which keeps the
            // options active, and id -1, which onCreateView uses to skip loading details. The
            // current user is made admin.
            codigoConversacion = null;
            conversacion = new Conversacion();
            conversacion.setEstado("0");
            conversacion.setIdConv(-1);
            conversacion.setAdminGrupo(ChadApplication.INSTANCE.getUser_2().getId());
            this.isAdmin = true;

            groupCreated = false;
        }

        // Options exist only while the conversation is not in estado "1". See
        // areConversationOptionsActive.
        setHasOptionsMenu(areConversationOptionsActive());
        
        // Central result dispatcher. arg1 0 means success, and msg.obj tells which command it is
        // for. arg1 101 means the group already exists. Any other arg1, such as the -1 posted by
        // the timeout timers, shows the generic error. The pending timer is cancelled first, so a
        // late timeout cannot follow a real result.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (timerHandler != null) {
                        timerHandler.cancel();
                        timerHandler.purge();
                        timerHandler = null;
                    }

                    if (msg != null && Integer.valueOf(msg.arg1) != null && Integer.valueOf(msg.arg1) == 0) {
                        // Invite, leave and photo confirmations come as an XMPPResponse that
                        // carries the action and the conversation code. Kick and create
                        // confirmations come as the bare action constant, compared by reference.
                        if (msg.obj != null && msg.obj.getClass().equals(XMPPResponse.class)) {
                            XMPPResponse response = (XMPPResponse) msg.obj;
                            if (response != null && response.getAction() != null && response.getCodigoConv() != null) {
                                if (response.getAction().equals(CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE_RECEIPT)) {
                                    // The confirmation is applied only if this fragment started
                                    // the invite and its timer is still armed. Each new user is
                                    // saved as a ChatContact row and added to the conversation.
                                    if (inviteGroupTask != null && inviteGroupTask.getTimerHandler() != null) {
                                        inviteGroupTask.deleteTimer();

                                        DBManager dbManager = DBManager.getInstance();

                                        for (int i = 0; i < inviteGroupTask.getNewUsers().size(); i++) {
                                            Contacto contacto = inviteGroupTask.getNewUsers().get(i);

                                            ChatContact chatContact = new ChatContact();
                                            chatContact.setIdChat(conversacion.getIdConv());
                                            chatContact.setIdUsuario(contacto.getIdContacto());
                                            
                                            dbManager.addChatContact(chatContact);

                                            conversacion.addContacto(contacto);
                                        }

                                        // Invite messages are merged only when the response is for
                                        // this group. One CHAT_UPDATED_RECEIVED broadcast is sent
                                        // per message, and the conversation preview takes the last
                                        // message's text and date before being saved.
                                        if (response.getCodigoConv().equals(conversacion.getCodigo())) {
                                            conversacion.getMensajes().addAll(inviteGroupTask.getNewUsersMensajes());

                                            for (int i = 0; i < inviteGroupTask.getNewUsersMensajes().size(); i++) {
                                                Mensaje nuevoMensaje = inviteGroupTask.getNewUsersMensajes().get(i);

                                                Intent intent = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
                                                intent.putExtra("codigo", conversacion.getCodigo());
                                                intent.putExtra("msgId", nuevoMensaje.getIdMessage());
                                                getActivity().sendBroadcast(intent);
                                            }

                                            Mensaje lastMensaje = inviteGroupTask.getNewUsersMensajes().get(
                                            		inviteGroupTask.getNewUsersMensajes().size() - 1);
                                            if (lastMensaje != null) {
                                                conversacion.setUltimoMensaje(lastMensaje.getMessage());
                                                conversacion.setFechaMensaje(lastMensaje.getFecha());

                                                dbManager.updateChat(conversacion);
                                            }
                                        }

                                        inviteGroupTask = null;
                                    }

                                    // The screen closes after any invite receipt for this group,
                                    // even when no local invite task was waiting.
                                    if (response.getCodigoConv().equals(conversacion.getCodigo())) {
                                        getSherlockActivity().finish();
                                    }
                                } else if (response.getAction().equals(CommandManager.ACTION.ACTION_XMPP_GROUP_LEAVE_CONFIRM)) {
                                    // On a leave confirmation, the pending leave message is
                                    // appended once. Then both this screen and the open chat
                                    // detail activity are closed, because the user is no longer a
                                    // member.
                                    if (leaveGroupTask != null && leaveGroupTask.getTimerHandler() != null) {
                                        leaveGroupTask.deleteTimer();

                                        if (response.getCodigoConv().equals(conversacion.getCodigo())) {
                                            conversacion.getMensajes().add(leaveGroupTask.getMensajeLeave());
                                        }

                                        leaveGroupTask = null;
                                    }

                                    if (response.getCodigoConv().equals(conversacion.getCodigo())) {
                                        Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
                                        i.putExtra("codigo", conversacion.getCodigo());
                                        getSherlockActivity().sendBroadcast(i);

                                        getSherlockActivity().finish();

                                        if (ChadApplication.INSTANCE.getDetailActivity() != null) {
                                            ChadApplication.INSTANCE.getDetailActivity().finish();
                                        }
                                    }
                                } else if (response.getAction().equals(CommandManager.ACTION.ACTION_XMPP_GROUP_PHOTO_CHANGE_CONFIRM)) {
                                    // Photo change confirmed. For an existing group, the picked
                                    // file and the old conversation avatar are removed first. The
                                    // image is then saved under a name made from the group code,
                                    // for example "7#3#42@..." becomes "7_3_42.jpg", and shown in
                                    // the avatar view.
                                    File f = new File(avatarPath);
                                    if (f.exists()) {
                                        try {
                                            if (!isCreation) {
                                                ImageUtils.removeImageFile(avatarPath);
                                                
                                                String pathConv = ImageUtils.getConversacionAvatarPath(conversacion);
                                                if (pathConv != null) {
                                                    ImageUtils.removeImageFile(pathConv);
                                                }
                                            }

                                            if (conversacion != null && conversacion.getCodigo() != null) {
                                                String nombre = conversacion.getCodigo().split("@")[0].replace("#", "_") + ".jpg";
                                                
                                                String imagePathGallery = AttachUtils.saveFile(
                                                        GroupFragment.this, avatarPath, AppConstants.FILE_AVATAR, nombre, "jpg", true);
                                                if (imagePathGallery != null) {
                                                	File newFile = new File(imagePathGallery);                                       			
                                        			if(newFile.exists()){
                                        				ImageUtils.displayImage(newFile, avatar);
                                        			}
                                                }
                                            }
                                        } catch (Exception e) {
                                            ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "GroupFragment - CAMERA_PIC_REQUEST");
                                        }
                                    }

                                    try {
                                        ((C2WActivity) getActivity()).hideLoading();
                                    } catch (Exception e) {
                                        ConnectorManager.notificarExcepcion(e);
                                    }

                                    // In creation mode the avatar upload was the last step, so the
                                    // chat list is told and the screen closes. Otherwise only an
                                    // avatar refresh is broadcast, and the screen stays open.
                                    if (isCreation) {
                                        Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
                                        i.putExtra("codigo", conversacion.getCodigo());
                                        getSherlockActivity().sendBroadcast(i);

                                        getSherlockActivity().finish();
                                    } else {
                                        Intent i = new Intent(IntentConstants.CONTACT_AVATAR_APP_UPDATED);
                                        i.putExtra("codigo", conversacion.getCodigo());
                                        getSherlockActivity().sendBroadcast(i);
                                    }
                                }
                            }
                        } else if (msg.obj != null && msg.obj == CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM) {
                            // Kick confirmed: the member leaves the adapter, the conversation's
                            // member codes and the chat-user table, and the subtitle count is
                            // updated. Then the kick notification is stored as the last, already
                            // read message.
                            DBManager dbManager = DBManager.getInstance();

                            if (contactToRemove != null) {
                                adapter.remove(contactToRemove);

                                conversacion.getCodigosContactos().remove(contactToRemove.getCodigo());
                                dbManager.deleteChatUser(conversacion.getIdConv(), contactToRemove.getId());

                                updateContactCounter(getTotalContacts());
                            }

                            if (mensaje != null) {
                                mensaje.setFecha(DateUtils.now());
                                mensaje.setFechaVis(DateUtils.now());
                                dbManager.updateMensajeReadStatus(mensaje.getIdMessage(), mensaje.getEstado(), DateUtils.now());

                                conversacion.getMensajes().add(mensaje);

                                conversacion.setUltimoMensaje(mensaje.getMessage());
                                conversacion.setNumMensajesSinLeer("0");
                                conversacion.setFechaMensaje(DateUtils.now());

                                dbManager.addPrivateChat(conversacion);
                            }

                            Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
                            i.putExtra("codigo", conversacion.getCodigo());
                            i.putExtra("msgId", mensaje.getIdMessage());
                            getActivity().sendBroadcast(i);

                            try {
                                ((C2WActivity) getActivity()).hideLoading();
                            } catch (Exception e) {
                                ConnectorManager.notificarExcepcion(e);
                            }
                        } else if (msg.obj != null && msg.obj == CommandManager.ACTION.ACTION_XMPP_GROUP_CREATE_CONFIRM) {
                            // Setting groupCreated first stops onDestroy from deleting the new
                            // chat row. The message and the conversation are then saved as
                            // confirmed and put in the application's conversation map.
                            groupCreated = true;
                            
                            DBManager dbManager = DBManager.getInstance();

                            mensaje.setFecha(DateUtils.now());
                            mensaje.setFechaVis(DateUtils.now());
                            dbManager.updateMensajeReadStatus(mensaje.getIdMessage(), mensaje.getEstado(), DateUtils.now());

                            conversacion.getMensajes().add(mensaje);

                            conversacion.setUltimoMensaje(getString(R.string.room_created));
                            conversacion.setNumMensajesSinLeer("0");
                            conversacion.setFechaMensaje(DateUtils.now());
                            conversacion.setGrupoConfirmado(1);

                            dbManager.addPrivateChat(conversacion);
                            ChadApplication.INSTANCE.getHshConv().put(
                            		conversacion.getCodigo(), conversacion);
                            
                            // Builds a comma-separated list of member ids; members with ids 5 and
                            // 9 give "5,9". It is sent, with the room name before "@", to a
                            // connectivity check on a separate thread so the UI thread is not
                            // blocked.
                            String users = "";
        					ArrayList<Contacto> contactos = conversacion.getContactosMem();

        					for (int i = 0; i < contactos.size(); i++) {
        						Contacto con = contactos.get(i);
        						if (con != null) {
        							if (users.equals("")) {
        								users = "" + con.getId();
        							} else {
        								users = users + "," + con.getId();
        							}
        						}
        					}

        					final String recStringFinal = users;
        					
        					new Thread(new Runnable() {
        						public void run() {
        							ConnectorManager
        									.validaUsuarioConectadoGrupo(
        											ChadApplication.INSTANCE,
        											conversacion.getCodigo()
        													.split("@")[0],
        											recStringFinal);
        						}
        					}).start();

                            try {
                                ((C2WActivity) getActivity()).hideLoading();
                            } catch (Exception e) {
                                ConnectorManager.notificarExcepcion(e);
                            }

                            // If an avatar was picked during creation, it is uploaded next, and
                            // the photo confirmation finishes the screen. Without one, creation
                            // ends here.
                            if (avatarPath != null) {
                                execute(new GroupImageAvatarTask(GroupFragment.this, avatar));
                            } else {
                                Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
                                i.putExtra("codigo", conversacion.getCodigo());
                                getSherlockActivity().sendBroadcast(i);

                                getSherlockActivity().finish();
                            }
                        }
                    } else if (msg != null && Integer.valueOf(msg.arg1) != null && Integer.valueOf(msg.arg1) == 101) {
                        try {
                            ((C2WActivity) getActivity()).hideLoading();

                            showErrorOnCreateGroup(true);
                        } catch (Exception e) {
                            ConnectorManager.notificarExcepcion(e);
                        }
                    } else if (msg != null) {
                        try {
                            ((C2WActivity) getActivity()).hideLoading();

                            showErrorOnCreateGroup(false);
                        } catch (Exception e) {
                            ConnectorManager.notificarExcepcion(e);
                        }
                    }
                } catch (Exception e) {
                }

                // Runs after every message, success or error, so a stale kick target is never
                // reused.
                contactToRemove = null;
            }
        };

        // Removes any loading indicator left over when the fragment is recreated.
        try {
            ((C2WActivity) getActivity()).hideLoading();
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }
    }


    /**
     * Number of rows in the member list, or 0 when the adapter does not exist yet.
     */
    private int getTotalContacts() {
        int res = 0;

        if (adapter != null && adapter.getCount() > 0) {
            res = adapter.getCount();
        }

        return res;
    }

    private static void updateContactCounter(final int totalContacts) {
        updateContactCounter(totalContacts, false);
    }

    /**
     * Writes "members/limit" plus the members label to the action bar subtitle, for example 3
     * members and limit 10 give "3/10 …". A count of 0, or hide set to true, clears it. It runs
     * through runOnUiThread because tasks and background threads call it.
     */
    private static void updateContactCounter(final int totalContacts, final boolean hide) {
        if (activity != null && actionbar != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (totalContacts != 0 && !hide) {
                        String msg = totalContacts + "/" + MAX_GROUP_COMPONENTS + " " + activity.getString(R.string.group_members);
                        actionbar.setSubtitle(msg);
                    } else {
                        actionbar.setSubtitle(null);
                    }
                }
            });
        }
    }

    /**
     * Copies the picked avatar file to the conversation's own avatar path and deletes the picked
     * copy. Nothing happens when no avatar was picked or no target path can be computed.
     */
    protected void cleanAvatar() {
        if (avatarPath != null) {
            try {
                String realAvatarPath = ImageUtils.getConversacionAvatarPath(conversacion);
                if (realAvatarPath != null) {
                    File imgFile = new File(avatarPath);
                    File newImgFile = new File(realAvatarPath);

                    FileUtils.copyFile(imgFile, newImgFile);

                    imgFile.delete();
                }
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "GroupFragment - Limpieza avatar");
            }
        }
    }

    /**
     * Unregisters the receiver and cancels the create and kick tasks. Nulling the static handler
     * stops later posts from reaching a destroyed fragment. A group that was started but never
     * confirmed is deleted from the database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (msgReceiver != null) {
            try {
                getActivity().unregisterReceiver(msgReceiver);
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error al desregistrar el receiver");
            }
        }
        if (groupUserKickTask != null && !groupUserKickTask.isCancelled()) {
            groupUserKickTask.cancel(true);
        }
        if (groupCreateTask != null && !groupCreateTask.isCancelled()) {
            groupCreateTask.cancel(true);
        }
        handler = null;

        if (isCreation && !groupCreated) {
            try {
                DBManager dbManager = DBManager.getInstance();
                dbManager.deleteChat(conversacion.getIdConv());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wires the header views. Editing the subject and avatar depends on the options being active,
     * and adding members depends on being admin. For an existing group it loads the subject and
     * avatar and decides which action buttons to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);

        titleCount = (TextView) view.findViewById(R.id.titleCount);
        titleText = (EditText) view.findViewById(R.id.titleText);

        if (areConversationOptionsActive()) {
            titleText.setEnabled(true);
            titleText.addTextChangedListener(new GroupSubjectWatcher());
        } else {
            titleText.setEnabled(false);
        }

        btnAttachments = (Button) view.findViewById(R.id.btn_info_attachments_group);
        btnAttachments.setOnClickListener(this);
        btnAttachments.setVisibility(View.GONE); // Oculto hasta comprobar los mensajes

        btnClearChat = (Button) view.findViewById(R.id.btn_clear_chat);
        btnClearChat.setOnClickListener(this);
        btnClearChat.setVisibility(View.GONE); // Oculto hasta comprobar los mensajes

        addButton = view.findViewById(R.id.contactAddButton);
        addButton.setVisibility(isAdmin ? View.VISIBLE : View.INVISIBLE);

        TextView txtAddContact = (TextView) view.findViewById(R.id.txtAddContact);
        if (txtAddContact != null) {
            txtAddContact.setVisibility(isAdmin ? View.VISIBLE : View.INVISIBLE);
        }

        avatar = (ImageView) view.findViewById(R.id.avatar);

        if (areConversationOptionsActive()) {
            avatar.setOnClickListener(this);
        } else {
            avatar.setEnabled(false);
        }

        // Skipped for a new group, whose id is -1. The attachments button needs stored media
        // messages. The clear-chat button needs at least one message of any kind.
        if (conversacion != null && conversacion.getIdConv() != -1) {
            if (!isCreation) {
                DBManager dbManager = DBManager.getInstance();

                ArrayList<Mensaje> mensajes = dbManager.readMediaMensajes(conversacion.getIdConv());
                if (mensajes.size() > 0) {
                    btnAttachments.setVisibility(View.VISIBLE);
                    btnClearChat.setVisibility(View.VISIBLE);
                } else {
                    if (conversacion.getMensajes().size() > 0) {
                        btnClearChat.setVisibility(View.VISIBLE);
                    }
                }
            }

            ImageUtils.displayImage(conversacion, avatar);

            titleText.setText(conversacion.getAsunto());

            // Baseline subject for checkChangesInGroup. It is taken after setText, so it matches
            // what the field really shows.
            titleTextValue = titleText.getText().toString();
        }

        addLayout = view.findViewById(R.id.addContactLayout);
        if (isAdmin) {
            addLayout.setOnClickListener(this);
            addLayout.setVisibility(View.VISIBLE);
        } else {
            addLayout.setVisibility(View.GONE);
        }
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(false);
        // The menu is reset and then set again from the option state, because the activity may
        // have changed it while the view was built.
        this.setHasOptionsMenu(false);

        setHasOptionsMenu(areConversationOptionsActive());
        return view;
    }

    /**
     * Sends an analytics screen name that depends on the mode and refreshes the subtitle count.
     * The receiver is registered only when msgReceiver is still null.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isCreation) {
    		ChadApplication.INSTANCE.sendAnalyticsTracker("/CrearGrupo");
        } else {
        	ChadApplication.INSTANCE.sendAnalyticsTracker("/GruposInfo");
        }

        updateContactCounter(getTotalContacts());

        // One receiver is registered for both actions, once, on the first resume.
        if (msgReceiver == null) {
            msgReceiver =  new MessageBroadcastReceiver();
            getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CONTACT_AVATAR_APP_UPDATED));
            getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.CHAT_UPDATED_RECEIVED));
        }
    }

    /**
     * The member subtitle is hidden when leaving an existing group's screen. In creation mode it
     * is left as it is.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!isCreation) {
            updateContactCounter(getTotalContacts(), true);
        }
    }

    /**
     * Builds the member list. In creation mode every in-memory member is used. For an existing
     * group, only members with a non-negative contact id that the database still lists for this
     * conversation are kept. The current user is put first while options are active, or removed
     * when they are not. The subtitle is updated with the resulting count.
     */
    @Override
    protected C2WListAdapter getAdapterInstance() {
        if (conversacion == null) {
            return null;
        }
        ArrayList<Contacto> contactosMem = conversacion.getContactosMem();
        ArrayList<Contacto> contactosMemActive = new ArrayList<Contacto>();

        // Sorts the list returned by getContactosMem in place, using Contacto's natural order.
        Collections.sort(contactosMem);

        if (!isCreation) {
            DBManager dbManager = DBManager.getInstance();
            for (int i = 0; i < contactosMem.size(); i++) {
                Contacto con = contactosMem.get(i);
                if (con != null && con.getIdContacto() >= 0
                        && dbManager.existContactInGroupChatForConversation(con, Integer.toString(conversacion.getIdConv()))) {
                	contactosMemActive.add(con);
                	
        		}
            }
        } else {
            contactosMemActive = contactosMem;
        }

        if (areConversationOptionsActive()) {
            Contacto co = ChadApplication.INSTANCE.getUserContacto();
            if (!isCreation && co != null && !contactosMemActive.contains(co)) {
                contactosMemActive.add(0, co);
            }
        } else {
            Contacto co = ChadApplication.INSTANCE.getUserContacto();
            if (co != null) {
                contactosMemActive.remove(co);
            }
        }

        ArrayList<C2WBean> contactos = new ArrayList<C2WBean>();
        contactos.addAll(contactosMemActive);

        updateContactCounter(contactosMemActive.size());

        return new GroupContactAdapter(getSherlockActivity(), R.layout.fragment_group_contact_layout, contactos);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_group_layout;
    }

    @Override
    public int getFragmentTitle() {
        return isCreation ? R.string.com_fusiontic_grupos : R.string.group_info;
    }

    /**
     * Handles the header clicks: pick members, change the avatar, open attachments, or clear the
     * chat.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case android.R.id.empty:
        // Sin break a propósito: igual que addContactLayout
        case R.id.addContactLayout:
            // The codes already in the list are passed to the chooser as "items". Request code
            // 1000 brings the selection back to onActivityResult, which rebuilds the adapter from
            // it.
            String[] items = new String[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                Contacto contacto = (Contacto) adapter.getItem(i);
                items[i] = contacto.getCodigo();
            }

            Intent chooserIntent = new Intent(getSherlockActivity(), UserChooserActivity.class);
            chooserIntent.putExtra("items", items);
            chooserIntent.putExtra("title", getSherlockActivity().getSupportActionBar().getTitle());
            chooserIntent.putExtra("pagesMultipleChoice", true);
            chooserIntent.putExtra("pagesTypes", new int[] { 3, 1 });

            startActivityForResult(chooserIntent, 1000);
            break;
        case R.id.avatar:
            if (areConversationOptionsActive()) {
                // The "compress_images" preference value "0", which is also the default, turns
                // compression off. Any read error keeps compression on.
                boolean compress = true;
                try {
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "compress_images", "0").equals("0")) {
                        compress = false;
                    }
                } catch (Exception e) {
                    ConnectorManager.notificarExcepcion(e, false);
                }
                AttachUtils.showPickMenu(this, getString(R.string.imagen), avatarPath, true, compress);
            }
            break;
        case R.id.btn_info_attachments_group:
            if (!isCreation && conversacion != null && conversacion.getCodigo() != null) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("codigo", conversacion.getCodigo());
                intent.putExtra("title", conversacion.getAsunto());
                intent.putExtra("initOnGrid", true);
                startActivity(intent);
            }
            break;
        case R.id.btn_clear_chat:
            // The confirmation text uses the subject currently in the field. The conversation code
            // is copied into a final local, so the dialog callback can use it after the click
            // handler returns.
            String nameUser = "";
	        if (titleText != null && titleText.getText() != null && titleText.getText().toString() != null) {
	            nameUser = titleText.getText().toString();
	        }

            final String messageAlert = getString(R.string.com_fusiontic_ask_clear_chat, nameUser);
            String codigoTemp = null;
            if (conversacion != null) {
            	codigoTemp = conversacion.getCodigo();
            }
            final String codigoConv = codigoTemp;

			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();

            DialogFragment dialog = new DialogFragment() {                
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(messageAlert)
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        	// Clears the chat through the application only when
                                        	// the conversation has a code, then hides the button
                                        	// because nothing is left to clear.
                                        	if (codigoConv != null) {
                                        		ChadApplication.INSTANCE.clearChat(codigoConv);
                                        	}

                                            if (btnClearChat != null) {
                                                btnClearChat.setVisibility(View.GONE);
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dismiss();
                                        }
                                    });

                    return builder.create();
                }
            };
            dialog.setCancelable(true);
            dialog.show(fm, "DELETE_DIALOG_FRAGMENT");
            break;
        default:
            break;
        }
    }

    /**
     * Inflates the create menu in creation mode and the info menu otherwise. This is only called
     * when setHasOptionsMenu was set to true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater().inflate(isCreation ? R.menu.group_create_menu : R.menu.group_info_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        // Creation needs a subject of at least 3 characters, so "Ab" is rejected. It also needs 2
        // to MAX_GROUP_COMPONENTS members: with limit 10, a list of 1 or 11 shows the
        // minimum-members alert.
        case R.id.new_group:
            if (titleText != null && titleText.getText().length() >= 3) {
                if (conversacion == null || adapter.getCount() < 2 || MAX_GROUP_COMPONENTS.intValue() < adapter.getCount()) {
                    showAlert(R.string.com_fusiontic_grupo_minimo_dos_usuarios);
                } else {
                    groupCreateTask = new GroupCreateTask(this, item.getActionView());
                    execute(groupCreateTask);
                }
            } else {
            	showAlert(R.string.use_three_chars_at_least_as_a_group_name);
            }
            break;
        // Replaces this screen in the group_fragment container with the settings screen, passing
        // the subject and code. Adding it to the back stack lets the user return here.
        case R.id.edit_group:
            if (areConversationOptionsActive()) {
                GroupSettingsFragment fragment = new GroupSettingsFragment();

                Bundle data = new Bundle();

                data.putString("asunto", conversacion.getAsunto());
                data.putString("conversacion", conversacion.getCodigo());

                fragment.setArguments(data);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack("CysaVik");
                ft.replace(R.id.group_fragment, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies pending edits when leaving the screen. It returns true when the caller should wait,
     * either because loading is showing or because invitations were sent. A subject change is sent
     * on a background thread and does not affect the result.
     */
    public boolean checkChangesInGroup() {
        boolean res = false;

        if (((C2WActivity) getActivity()).isLoadingShowing()) {
            res = true;
        } else {
            // Asunto del grupo
            if (titleText != null && titleText.getText().length() > 0 && titleTextValue != null && !titleTextValue.equals(titleText.getText().toString())) {
                new Thread(new Runnable() {                    
                    @Override
                    public void run() {
                        try {
                            // The notification is inserted only so the database gives it an id. It
                            // is deleted right away, and the id travels with the subject-change
                            // command.
                            Mensaje mensajeSubject = new Mensaje();
                            mensajeSubject.setIdConv(conversacion.getIdConv());
                            mensajeSubject.setLeido("2");
                            mensajeSubject.setFecha(DateUtils.now());
                            mensajeSubject.setFechaVis(DateUtils.now());
                            mensajeSubject.setMessage(getResources().getString(R.string.me_subject_changed));
                            mensajeSubject.setTipo(Mensaje.TIPO.NOTIFICACION);
                            mensajeSubject.setUsuarioOrigen(-1);

                            DBManager dbManager = DBManager.getInstance();
                            dbManager.insertMensaje(mensajeSubject);

                            String mensajeSubjectId = Integer.toString(mensajeSubject.getIdMessage());

                            dbManager.deleteMensaje(mensajeSubject);

                            Object[] p = new Object[] {
                                    XMPPService.INSTANCE, conversacion,
                                    titleText.getText().toString(), mensajeSubjectId };
                            XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), p);
                            xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_SUBJECT_CHANGE);
                            xmppCommandManager.execute();
                        } catch (Exception e) {
                            ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "GroupFragment - changeSubject");
                        }
                    }
                }).start();
            }

            // Nuevos miembros del grupo
            if (isAdmin) {
                ArrayList<Contacto> newUsers = new ArrayList<Contacto>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Contacto contacto = (Contacto) adapter.getItem(i);
                    if (contacto != null && contacto.getId() != ChadApplication.INSTANCE.getUser_2().getId()
                            && !conversacion.getContactosMem().contains(contacto)) {
                        newUsers.add(contacto);
                    }
                }

                if (newUsers.size() > 0) {
                    res = true;

                    inviteGroupTask = new InviteGroupTask(this, null, conversacion, newUsers);
                    inviteGroupTask.execute();
                }
            }
        }

        return res;
    }

    /**
     * Handles the image picker or camera result, and the member chooser result (request 1000).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case AttachUtils.REQ_CODE_PICK_IMAGE:
        case AttachUtils.CAMERA_PIC_REQUEST:
            if (resultCode == Activity.RESULT_OK) {
                // A null path or a video mime type is rejected with a generic error. For an
                // existing group, a valid image is uploaded at once. In creation mode it is only
                // shown, and the upload waits until the group is confirmed.
                avatarPath = AttachUtils.onActivityResult(requestCode, resultCode, data);
                if (avatarPath == null) {
                    showAlert(R.string.com_fusiontic_se_ha_producido_error);
                } else {
                    String fileType = AttachUtils.getMimeType(avatarPath);
                    if (fileType != null && fileType.contains("video")) {
                        showAlert(R.string.com_fusiontic_se_ha_producido_error);
                    } else {
                        File imgFile = new File(avatarPath);
                        if (imgFile != null && imgFile.exists()) {
                            if (isCreation) {
                                try {
                                	ImageUtils.removeImageFile(avatarPath);
                                	
                                	ImageUtils.displayImage(imgFile, avatar);
                                } catch (Exception e) {
                                    ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "GroupFragment - CAMERA_PIC_REQUEST");

                                }
                            } else {
                                execute(new GroupImageAvatarTask(this, avatar));
                            }
                        }
                    }
                }
            }
            break;
        case 1000:
            switch (resultCode) {
            case Activity.RESULT_OK:
                String[] items = data.getStringArrayExtra("items");
                String codigo;

                // The chooser returns the full selection, so the list is rebuilt from scratch. The
                // current user is put back first for existing groups. Chosen codes that match the
                // current user or no loaded contact are skipped.
                adapter.clear();

                if (!isCreation && areConversationOptionsActive()) {
                    Contacto co = ChadApplication.INSTANCE.getUserContacto();
                    if (co != null) {
                        adapter.add(co);
                    }
                }

                for (int i = 0; i < items.length; i++) {
                    codigo = items[i];
                    try {
                        Contacto contacto = ChadApplication.INSTANCE.getContacto(codigo);

                        if (contacto != null && contacto.getIdContacto() != ChadApplication.INSTANCE.getUser_2().getId()) {
                            adapter.add(contacto);
                        }
                    } catch (NullPointerException e) {
                    	C2WLog.w("CysaVik", "Contact not loaded in memory");
                    } catch (Exception e) {
                    	C2WLog.e("CysaVik", e.toString());
                    }
                }

                break;
            case Activity.RESULT_CANCELED:
                break;
            }
            break;
        }
    }

    /**
     * Shared failure path: cancels the timeout timer, hides loading and alerts. On a generic error
     * for an existing group, the pending notification message is deleted, so a failed kick leaves
     * no trace in the chat.
     */
    private void showErrorOnCreateGroup(boolean groupAlreadyExists) {
        if (timerHandler != null) {
            timerHandler.cancel();
            timerHandler.purge();
            timerHandler = null;
        }

        try {
            ((C2WActivity) getActivity()).hideLoading();
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }

        if (groupAlreadyExists) {
            showAlert(R.string.already_existing_group);
        } else {
            showAlert(R.string.unknown_group_error);

            if (!isCreation) {
                try {
                    if (mensaje != null) {
                        DBManager dbManager = DBManager.getInstance();
                        dbManager.deleteMensaje(mensaje);
                    }
                } catch (Exception e) {
                    ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "CysaVik");
                }
            }
        }

        contactToRemove = null;
    }

    /**
     * Group options are on unless the conversation's estado is exactly "1". A null conversation or
     * a null estado counts as active.
     */
    private boolean areConversationOptionsActive() {
        return (conversacion == null ||
                conversacion.getEstado() == null ||
                !conversacion.getEstado().equals("1"));
    }

    /**
     * Shows how many characters are left out of 25; "Friends" (7 characters) shows 18.
     */
    private class GroupSubjectWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            try {
                titleCount.setText(Integer.toString(25 - s.toString().length()));
            } catch (Exception e) {
                if (titleCount != null) {
                    titleCount.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * One row per member, with a delete icon whose action is either a local removal, a leave, or a
     * kick.
     */
    private class GroupContactAdapter extends C2WListAdapter implements View.OnClickListener {
        public GroupContactAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder holder;

            // Rows are reused through the ViewHolder tag. A recycled view without a tag is
            // inflated again.
            if (rowView == null || rowView.getTag() == null) {
                rowView = inflater.inflate(R.layout.fragment_group_contact_layout, parent, false);
                holder = new ViewHolder();
                rowView.setTag(holder);
                holder.contact = (TextView) rowView.findViewById(R.id.text_contact);
                holder.typePhone = (TextView) rowView.findViewById(R.id.text_type_phone);
                holder.deleteContact = (ImageView) rowView.findViewById(R.id.del_contact);
                holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final Contacto item = (Contacto) getItem(position);

            if (item != null) {
                holder.contact.setText(item.getNombre());
                holder.typePhone.setText(item.getPhoneLabel());

                // The admin sees the delete icon on every row. Other users see it only on their
                // own row, where it means leaving the group.
                boolean canDeleteAll = false;
                if (conversacion != null && conversacion.getAdminGrupo() == ChadApplication.INSTANCE.getUser_2().getId()) {
                    canDeleteAll = true;
                }

                if (canDeleteAll) {
                    holder.deleteContact.setVisibility(View.VISIBLE);
                } else {
                    if (item.getId() == ChadApplication.INSTANCE.getUser_2().getId()) {
                        holder.deleteContact.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteContact.setVisibility(View.GONE);
                    }
                }

                // The admin label is looked up on every bind and shown only on the row of the
                // group's admin.
                holder.adminText = (TextView) rowView.findViewById(R.id.adminText);
                if (conversacion != null && conversacion.getAdminGrupo() == item.getId()) {
                    holder.adminText.setVisibility(View.VISIBLE);
                } else {
                    holder.adminText.setVisibility(View.GONE);
                }

                final ViewHolder holder1 = holder;
                holder.deleteContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click re-checks the rights. A member who was added in this session
                        // but is not yet in the conversation's member list is only dropped from
                        // the list, with no command sent. Real members need confirmation first.
                        if (conversacion != null && conversacion.getAdminGrupo() == ChadApplication.INSTANCE.getUser_2().getId() ||
                                ChadApplication.INSTANCE.getUser_2().getId() == item.getId()) {
                            boolean isTemporalUser = true;
                            if (conversacion.getContactosMem().contains(item) || item.getIdContacto() == ChadApplication.INSTANCE.getUser_2().getId()) {
                                isTemporalUser = false;
                            }

                            if (isTemporalUser) {
                                adapter.remove(item);

                                updateContactCounter(getTotalContacts());
                            } else {
                                String messageText = getResources().getString(R.string.ask_kick_user_group, item.getNombre());

                                if (item.getId() == ChadApplication.INSTANCE.getUser_2().getId()) {
                                    messageText = getResources().getString(R.string.ask_leave_group, conversacion.getAsunto());
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(true);
                                builder.setTitle(getResources().getString(R.string.app_name));
                                builder.setMessage(messageText);
                                builder.setInverseBackgroundForced(true);
                                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming on one's own row starts the leave task, and
                                        // the handler closes the screens on confirmation. On any
                                        // other row the kick task starts, and the icon is handed
                                        // to the task.
                                        if (item.getId() == ChadApplication.INSTANCE.getUser_2().getId()) {
                                            try {
                                                leaveGroupTask = new LeaveGroupTask(GroupFragment.this, null, conversacion);
                                                leaveGroupTask.execute();
                                            } catch (Exception e) {
                                                try {
                                                    ((C2WActivity) getActivity()).hideLoading();
                                                } catch (Exception ex) {
                                                    ConnectorManager.notificarExcepcion(ex);
                                                }

                                                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, ChadsFragment.class.getName() + ": Se ha producido un error al intentar abandonar un grupo");
                                            }
                                        } else {
                                            groupUserKickTask = new GroupUserKickTask(GroupFragment.this, holder1.deleteContact, item);
                                            execute(groupUserKickTask);
                                        }
                                    }
                                });
                                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the member's info screen in the same container with a back-stack
                        // entry. This is not done in creation mode or for the user's own row.
                        if (!isCreation && item != null && item.getId() != ChadApplication.INSTANCE.getUser_2().getId()) {
                            UserInfoFragment fragment = new UserInfoFragment();

                            Bundle data = new Bundle();
                            data.putInt("personId", item.getIdContacto());
                            data.putString("codigo", item.getCodigo());
                            data.putString("phone", item.getTelefono());
                            data.putString("telefonoActual", item.getTelefono());

                            fragment.setArguments(data);

                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.addToBackStack("CysaVik");
                            ft.replace(R.id.group_fragment, fragment);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.commit();
                        }
                    }
                });

                ImageUtils.displayImage(item, holder.avatar);
            }

            return rowView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            default:
                break;
            }
        }

        class ViewHolder {
            ImageView avatar;
            TextView contact;
            TextView typePhone;
            TextView adminText;
            ImageView deleteContact;
        }
    }

    /**
     * Sends the kick command for one member. contactToRemove and mensaje are set here and read
     * later by the handler on confirmation or by showErrorOnCreateGroup on failure.
     */
    class GroupUserKickTask extends C2WAsyncTask {
        private Contacto contacto;

        public GroupUserKickTask(Fragment fragment, View button, Contacto contacto) {
            super(fragment, button);

            this.contacto = contacto;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object o = null;

            try {
                contactToRemove = contacto;

                // The notification message is inserted before sending, so its id can be stored as
                // the conversation's last received message.
                mensaje = new Mensaje();
                mensaje.setIdConv(conversacion.getIdConv());
                mensaje.setLeido("2");
                mensaje.setFecha(DateUtils.now());
                mensaje.setFechaVis(DateUtils.now());
                mensaje.setMessage(getString(R.string.user_kick, contacto.getNombre()));
                mensaje.setTipo(Mensaje.TIPO.NOTIFICACION);
                mensaje.setUsuarioOrigen(-1);

                DBManager dbManager = DBManager.getInstance();
                dbManager.insertMensaje(mensaje);

                conversacion.setIdUltimoMensajeRecibido(mensaje.getIdMessage());

                Object[] p = new Object[] { XMPPService.INSTANCE, conversacion, contacto.getCodigo() };
                XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), p);
                xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER);
                o = xmppCommandManager.execute();
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, (fragment != null ? fragment.getClass() : getClass()).toString());
            }

            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!this.isCancelled()) {
                    try {
                        // Result 0 means the command was sent, and a 20-second timer then posts an
                        // arg1 -1 message that the handler turns into the unknown-error alert if
                        // no confirmation arrives first. Any other code fails at once, and a
                        // non-Integer result lands in the catch.
                        switch ((Integer) result) {
                        case 0:
                            super.onPostExecute(result, false);

                            TimerTask task = new TimerTask() {
                                public void run() {
                                    try {
                                        Message result = new Message();
                                        result.arg1 = -1;
                                        result.obj = getResources().getString(R.string.unknown_group_error);

                                        handler.sendMessageAtFrontOfQueue(result);
                                    } catch (Exception e) {
                                        ConnectorManager.notificarExcepcion(e);
                                    }
                                }
                            };

                            timerHandler = new Timer();
                            timerHandler.schedule(task, 20000);
                            break;
                        default:
                            super.onPostExecute(result);

                            showErrorOnCreateGroup(false);
                            break;
                        }
                    } catch (Exception e) {
                        super.onPostExecute(result);

                        ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, (fragment != null ? fragment.getClass() : getClass()).toString());
                    }
                }
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(e);
            }
        }
    }

    /**
     * Saves the new group locally, gives it its final code, stores the "room created" message and
     * sends the create command. A result of -1 stays when anything throws.
     */
    class GroupCreateTask extends C2WAsyncTask {
        public GroupCreateTask(Fragment fragment, View button) {
            super(fragment, button);
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object o = -1;

            try {
                // The subject and the member codes are taken from the current field and list,
                // because the user may have changed them since the screen opened.
                conversacion.setAsunto(titleText.getText().toString());

                conversacion.getCodigosContactos().clear();

                for (int i = 0; i < adapter.getCount(); i++) {
                    Contacto contacto = (Contacto) adapter.getItem(i);

                    conversacion.getCodigosContactos().add(contacto.getCodigo());
                }

                conversacion.setAdminGrupo(ChadApplication.INSTANCE.getUser_2().getId());
                conversacion.setTipo(Conversacion.TIPO.GRUPO);

                conversacion.setUltimoMensaje(getString(R.string.room_created));
                conversacion.setNumMensajesSinLeer("0");
                conversacion.setFechaMensaje(DateUtils.now());
                // "-1" is only a temporary code for the first save. The real code is built after
                // addPrivateChat, because it embeds getIdConv().
                conversacion.setCodigo("-1");
                conversacion.setGrupoConfirmado(0);

                DBManager dbManager = DBManager.getInstance();
               
                dbManager.addPrivateChat(conversacion);

                // The code is "userId#sequentialId#conversationId@" followed by the group domain.
                // For example, user 7 with sequence 3 and conversation 42 gives "7#3#42@…".
                codigoConversacion = ChadApplication.INSTANCE.getUser_2().getId() + 
                        "#" + ChadApplication.INSTANCE.getUser_2().getSequentialId() + "#" +
                        conversacion.getIdConv() + "@groups.messaging.example";

                conversacion.setCodigo(codigoConversacion);

                mensaje = new Mensaje();
                mensaje.setIdConv(conversacion.getIdConv());
                mensaje.setLeido("2");
                mensaje.setFecha(DateUtils.now());
                mensaje.setFechaVis(DateUtils.now());
                mensaje.setMessage(getString(R.string.room_created));
                mensaje.setTipo(Mensaje.TIPO.NOTIFICACION);
                mensaje.setUsuarioOrigen(-1);
                dbManager.insertMensaje(mensaje);

                conversacion.setIdUltimoMensajeRecibido(mensaje.getIdMessage());

                Object[] p = new Object[] { XMPPService.INSTANCE, conversacion };
                XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), p);
                xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_CREATE);
                o = xmppCommandManager.execute();
            } catch (Exception e) {
            }

            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!isCancelled() && isAdded()) {
                    super.onPostExecute(result, false);

                    // The 20-second timeout is armed before the result is checked. On a non-zero
                    // result, showErrorOnCreateGroup cancels it right away, and the stored message
                    // is deleted.
                    TimerTask task = new TimerTask() {
                        public void run() {
                            try {
                                Message result = new Message();
                                result.arg1 = -1;
                                result.obj = getResources().getString(R.string.unknown_group_error);

                                handler.sendMessageAtFrontOfQueue(result);

                                if (mensaje != null && mensaje.getIdMessage() > 0) {
                                    DBManager dbManager = DBManager.getInstance();
                                    dbManager.deleteMensaje(mensaje);
                                }
                            } catch (Exception e) {
                                ConnectorManager.notificarExcepcion(e);
                            }
                        }
                    };

                    timerHandler = new Timer();
                    timerHandler.schedule(task, 20000);

                    try {
                        switch ((Integer) result) {
                        case 0:
                            break;
                        default:
                            showErrorOnCreateGroup(false);

                            if (mensaje != null && mensaje.getIdMessage() > 0) {
                                DBManager dbManager = DBManager.getInstance();
                                dbManager.deleteMensaje(mensaje);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, (fragment != null ? fragment.getClass() : getClass()).toString());

                        if (mensaje != null && mensaje.getIdMessage() > 0) {
                            DBManager dbManager = DBManager.getInstance();
                            dbManager.deleteMensaje(mensaje);
                        }
                    }
                }
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(e);
            }
        }
    }

    /**
     * Uploads avatarPath as the group avatar and then sends the photo-change command. The
     * handler's photo confirmation finishes the work.
     */
    class GroupImageAvatarTask extends C2WAsyncTask {
        Mensaje mensajePhoto;

        public GroupImageAvatarTask(Fragment fragment, View button) {
            super(fragment, button);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // -3 stays when the upload does not return the expected file name. -1 means an
            // exception. Both go to the error branch in onPostExecute.
            int o = -3;

            try {
                mensajePhoto = null;

                // The upload name comes from the group code, with "#" replaced by "_". The server
                // must echo it back (case ignored) before the command is sent.
                String nombre = conversacion.getCodigo().split("@")[0].replace("#", "_") + ".jpg";

                Bundle bundle = new Bundle();
                bundle.putString("body", nombre);
                bundle.putString("path", avatarPath);
                bundle.putString("tipo", "1");
                bundle.putBoolean("groupAvatar", true);
                
                String result = ConnectorManager.uploadFile(ChadApplication.INSTANCE, bundle);

                if (nombre != null && result != null && result.equalsIgnoreCase(nombre)) {
                    mensajePhoto = new Mensaje();
                    mensajePhoto.setIdConv(conversacion.getIdConv());
                    mensajePhoto.setLeido("2");
                    mensajePhoto.setFecha(DateUtils.now());
                    mensajePhoto.setFechaVis(DateUtils.now());
                    mensajePhoto.setMessage(getResources().getString(R.string.me_photo_changed));
                    mensajePhoto.setTipo(Mensaje.TIPO.NOTIFICACION);
                    mensajePhoto.setUsuarioOrigen(-1);

                    DBManager dbManager = DBManager.getInstance();
                    // The message is inserted and deleted only to get a database id, which is sent
                    // with the photo-change command.
                    dbManager.insertMensaje(mensajePhoto);

                    String mensajePhotoId = Integer.toString(mensajePhoto.getIdMessage());

                    dbManager.deleteMensaje(mensajePhoto);

                    Object[] p = new Object[] { XMPPService.INSTANCE, conversacion, mensajePhotoId };
                    XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getSherlockActivity(), p);
                    xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_PHOTO_CHANGE);
                    o = (Integer) xmppCommandManager.execute();
                }
            } catch (Exception e) {
                o = -1;
            }

            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!isCancelled() && isAdded()) {
                    super.onPostExecute(result, false);

                    try {
                        switch ((Integer) result) {
                        case 0:
                            // This timeout is 30 seconds instead of 20. When it fires, it posts
                            // the error message and deletes the photo message.
                            TimerTask task = new TimerTask() {
                                public void run() {
                                    try {
                                        Message result = new Message();
                                        result.arg1 = -1;
                                        result.obj = getResources().getString(R.string.unknown_group_error);
                                        handler.sendMessageAtFrontOfQueue(result);

                                        if (mensajePhoto != null && mensajePhoto.getIdMessage() > 0) {
                                            DBManager dbManager = DBManager.getInstance();
                                            dbManager.deleteMensaje(mensajePhoto);
                                        }
                                    } catch (Exception e) {
                                        ConnectorManager.notificarExcepcion(e);
                                    }
                                }
                            };
                            timerHandler = new Timer();
                            timerHandler.schedule(task, 30000);
                            break;
                        default:
                            showErrorOnCreateGroup(false);
                            if (mensajePhoto != null && mensajePhoto.getIdMessage() > 0) {
                                DBManager dbManager = DBManager.getInstance();
                                dbManager.deleteMensaje(mensajePhoto);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, (fragment != null ? fragment.getClass() : getClass()).toString());
                    }
                }
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(e);
            }
        }
    }

    /**
     * Reacts only to broadcasts whose "codigo" extra equals this group's code.
     */
    class MessageBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "CysaVik-GroupFragment-MessageBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String codigo = intent.getStringExtra("codigo");

                if (conversacion != null && conversacion.getCodigo() != null && codigo != null
                        && conversacion.getCodigo().equals(codigo)) {
                    if (IntentConstants.CHAT_UPDATED_RECEIVED.equals(action)) {
                        // Se ha actualizado el asunto
                        if (intent.hasExtra("msgId") && intent.getBooleanExtra("subject", false) &&
                                titleText != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    titleText.setText(conversacion.getAsunto());
                                    titleTextValue = titleText.getText().toString();
                                }
                            });
                        }
                    } else if (IntentConstants.CONTACT_AVATAR_APP_UPDATED.equals(action)) {
                        // For an avatar change, the extra holds a contact code and must be one of
                        // this group's member codes. The list is redrawn only if that contact is
                        // in a visible row. If anything fails, the list is redrawn anyway.
                        if (conversacion != null && codigo != null &&
                            conversacion.getCodigosContactos().contains(codigo)) {
                            try {
                                Contacto contacto = ChadApplication.INSTANCE.getContacto(codigo);

                                if (contacto != null) {
                                    ListView list = getListView();

                                    int start = list.getFirstVisiblePosition();
                                    int fin = list.getLastVisiblePosition();

                                    for (int i = start, j = fin; i <= j; i++) {
                                        Contacto cont = (Contacto) list.getItemAtPosition(i);
                                        if (cont != null && cont.getIdContacto() ==
                                            contacto.getIdContacto()) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
                                
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(e);
            }
        }
    }
}
