/*
 * Leaves a group conversation in the background by storing a local notification saying we left and
 * then sending an XMPP group-leave command with the conversation and that message's id. The
 * response code decides what happens to the message. On 0, a one-shot timer deletes it and hides
 * the loading view after 20 seconds; on any other code, it is deleted at once. deleteTimer hides
 * the loading view and cancels the timer if it has not fired.
 */
package com.cysavik.CysaVik.utils.task;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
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

import java.util.Timer;
import java.util.TimerTask;

public class LeaveGroupTask extends C2WAsyncTask {

    private Conversacion conv;
    /**
     * Single notification inserted by doInBackground and later deleted by the timer, the non-zero
     * branch or the catch block.
     */
    private Mensaje mensajeLeave;
    private Timer timerHandler;

    public Mensaje getMensajeLeave() {
        return mensajeLeave;
    }

    public void setMensajeLeave(Mensaje mensajeLeave) {
        this.mensajeLeave = mensajeLeave;
    }

    public Timer getTimerHandler() {
        return timerHandler;
    }

    public void setTimerHandler(Timer timerHandler) {
        this.timerHandler = timerHandler;
    }

    public LeaveGroupTask(Fragment fragment, View progressView, Conversacion conv) {
        super(fragment, progressView);
        this.conv = conv;
    }

    @Override
    protected Object doInBackground(Object... datos) {
        try {
            if (conv != null) {
                 /* Create notification message for ourselves */
                this.mensajeLeave = new Mensaje();
                this.mensajeLeave.setIdConv(conv.getIdConv());
                this.mensajeLeave.setLeido("2");
                this.mensajeLeave.setFecha(DateUtils.now());
                this.mensajeLeave.setFechaVis(DateUtils.now());
                this.mensajeLeave.setMessage(fragment.getResources().getString(R.string.me_leave));
                this.mensajeLeave.setTipo(Mensaje.TIPO.NOTIFICACION);
                this.mensajeLeave.setUsuarioOrigen(-1);

                DBManager dbManager = DBManager.getInstance();
                dbManager.insertMensaje(mensajeLeave);
                // The message is inserted before the command so that its id can be sent along as a
                // string.
                Object[] p = {XMPPService.INSTANCE, conv, Integer.toString(mensajeLeave.getIdMessage())};
                XMPPCommandManager xmppCommandManager = new XMPPCommandManager(fragment.getActivity(), p);
                xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_LEAVE);
                return xmppCommandManager.execute();
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "LeaveGroupTask: Se ha producido un error al intentar abandonar un grupo");
            DBManager dbManager = DBManager.getInstance();
            // Undoes the insert so a failed leave leaves no notification behind.
            dbManager.deleteMensaje(mensajeLeave);
            // -3 reaches the non-zero branch of onPostExecute, which calls deleteMensaje on the
            // same message once more.
            return -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object saved) {
        try {
            int codigoRespuesta = (Integer) saved;
            if (codigoRespuesta == 0) {
                super.onPostExecute(saved, false);
                //Creamos el Objeto del timerTask
                TimerTask doAsynchronousTask = new TimerTask() {
                    public void run() {
                        DBManager dbManager = DBManager.getInstance();
                        // Runs on the Timer thread after 20 seconds; the message is removed before
                        // the loading view is hidden.
                        dbManager.deleteMensaje(mensajeLeave);
                        try {
                        /* Ocultar progress bar */
                            if (fragment  != null) {
                                C2WActivity act = (C2WActivity) fragment.getActivity();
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
                // Fires once; it is stored so deleteTimer can cancel it.
                this.timerHandler.schedule(doAsynchronousTask, 20000); //execute once after 20000 ms
            } else {
                super.onPostExecute(saved);
                // Any non-zero code, including -3 from the catch, removes the notification at once
                // instead of waiting for a timer.
                DBManager dbManager = DBManager.getInstance();
                dbManager.deleteMensaje(mensajeLeave);
            }
        } catch (Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }//try-catch
    }

    /**
     * Hides the loading view and cancels a pending timer; cancelling before it fires means
     * mensajeLeave is not deleted by the timer.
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
        } catch (final Exception e) {
            ConnectorManager.notificarExcepcion(e);
        }
        if (this.timerHandler != null) {
            // cancel stops the scheduled task, purge clears the queue, and setting the field to
            // null makes a repeated call skip this block.
            this.timerHandler.cancel();
            this.timerHandler.purge();
            this.timerHandler = null;
        }
    }
}
