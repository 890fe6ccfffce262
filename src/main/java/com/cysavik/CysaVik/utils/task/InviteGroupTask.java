/*
 * Invites several contacts to a group conversation in the background. For each new user it stores
 * a local notification message in the database and records it in newUsersMensajes. It then sends
 * one XMPP group-invite command carrying the conversation, the id of the last stored message and
 * the user list. On a zero response it schedules a one-shot timer that deletes those messages and
 * hides the loading view after 20 seconds, and deleteTimer cancels that timer. An exception in the
 * background step deletes the stored messages and yields -3.
 */
package com.cysavik.CysaVik.utils.task;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.DateUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InviteGroupTask extends C2WAsyncTask {

    private Conversacion conv;
    private ArrayList<Contacto> newUsers;

    private Timer timerHandler;
    /**
     * Notification messages created for this invitation; filled in doInBackground and deleted by
     * deletePendingMessages.
     */
    private ArrayList<Mensaje> newUsersMensajes;

    public Timer getTimerHandler() {
        return timerHandler;
    }

    public void setTimerHandler(Timer timerHandler) {
        this.timerHandler = timerHandler;
    }

    public ArrayList<Contacto> getNewUsers() {
        return newUsers;
    }

    public void setNewUsers(ArrayList<Contacto> newUsers) {
        this.newUsers = newUsers;
    }

    public ArrayList<Mensaje> getNewUsersMensajes() {
        return newUsersMensajes;
    }

    public void setNewUsersMensajes(ArrayList<Mensaje> newUsersMensajes) {
        this.newUsersMensajes = newUsersMensajes;
    }

    public InviteGroupTask(Fragment fragment, View progressView, Conversacion conv, ArrayList<Contacto> newUsers) {
        super(fragment, progressView);
        this.conv = conv;
        this.newUsers = newUsers;
        // Starts empty so deletePendingMessages works even when nothing was inserted.
        this.setNewUsersMensajes(new ArrayList<Mensaje>());
    }

    @Override
    protected Object doInBackground(Object... datos) {
        try {
            if (conv != null) {
                //creamos el mensaje de aviso
                int idMensaje = -1;
                // newUsers must be non-null; an empty list inserts no message and leaves idMensaje
                // at -1, which is then sent in the command.
                for (int i = 0; i < newUsers.size(); i++) {
                    Contacto newUser = newUsers.get(i);
                /* Create notification message for ourselves */
                    Mensaje mensajeInvite = new Mensaje();
                    mensajeInvite.setIdConv(conv.getIdConv());
                    mensajeInvite.setLeido("2");
                    mensajeInvite.setFecha(DateUtils.now());
                    mensajeInvite.setFechaVis(DateUtils.now());
                    mensajeInvite.setMessage(fragment.getResources().getString(R.string.user_join, newUser.getNombre()));
                    mensajeInvite.setTipo(Mensaje.TIPO.NOTIFICACION);
                    mensajeInvite.setUsuarioOrigen(-1);

                    DBManager dbManager = DBManager.getInstance();
                    dbManager.insertMensaje(mensajeInvite);
                    this.newUsersMensajes.add(mensajeInvite);
                    // Overwritten on each pass, so with three users only the third message's id
                    // goes into the command.
                    idMensaje = mensajeInvite.getIdMessage();
                }

                /* Envio del mensaje de invitar al grupo*/
                Object[] p = {XMPPService.INSTANCE, conv, Integer.toString(idMensaje), newUsers};
                XMPPCommandManager xmppCommandManager = new XMPPCommandManager(fragment.getActivity(), p);
                xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE);
                // The command's result becomes the response code in onPostExecute, where 0 is the
                // success case.
                return xmppCommandManager.execute();
            }
        } catch (Exception e) {
            // Removes every message inserted before the failure, so a loop that stops partway
            // leaves none behind.
            this.deletePendingMessages();
            ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "InviteGroupTask: Se ha producido un error al intentar abandonar un grupo");
            // -3 marks a local failure and takes the non-zero branch of onPostExecute.
            return -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object saved) {
        try {
            int codigoRespuesta = (Integer) saved;
            // Success calls the parent's two-argument variant with false; every other code uses
            // the single-argument one.
            if (codigoRespuesta == 0) {
                super.onPostExecute(saved, false);
                //Creamos el Objeto del timerTask
                TimerTask doAsynchronousTask = new TimerTask() {
                    public void run() {
                        // Runs on the Timer's own thread 20 seconds later; it removes all the
                        // stored notifications before hiding the loading view.
                        InviteGroupTask.this.deletePendingMessages();
                        try {
                        /* Ocultar progress bar */
                            if (InviteGroupTask.this.fragment != null) {
                                C2WActivity act = (C2WActivity) InviteGroupTask.this.fragment.getActivity();
                                if (act != null) {
                                    act.hideLoading();
                                }
                            }
                        } catch (final Exception e) {
                            ConnectorManager.notificarExcepcion(e);
                        }
                    }
                };
                //establecemos en timerHandler el timer asociado al anterior TimerTask
                this.timerHandler = new Timer();
                this.timerHandler.schedule(doAsynchronousTask, 20000); //execute once after 20000 ms
            } else {
                super.onPostExecute(saved);
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }//try-catch
    }

    /**
     * Deletes each message in newUsersMensajes from the database; the list itself is not cleared.
     */
    private void deletePendingMessages() {
        DBManager dbManager = DBManager.getInstance();
        for (int i = 0; i < this.newUsersMensajes.size(); i++) {
            Mensaje mensaje = this.newUsersMensajes.get(i);
            dbManager.deleteMensaje(mensaje);
        }
    }

    /**
     * Hides the loading view and cancels a pending timer; if this runs before the 20 seconds pass,
     * the timer never deletes the messages. With no timer set, it only hides the loading view.
     */
    public void deleteTimer() {
		/* Ocultar progress bar */
        try {
            if (fragment != null) {
                C2WActivity act = (C2WActivity) fragment.getActivity();
                if (act != null) {
                    act.hideLoading();
                }
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }
        if (this.timerHandler != null) {
            // cancel stops the scheduled task, purge drops it from the queue, and setting the
            // field to null makes a later call skip this block.
            this.timerHandler.cancel();
            this.timerHandler.purge();
            this.timerHandler = null;
        }
    }
}
