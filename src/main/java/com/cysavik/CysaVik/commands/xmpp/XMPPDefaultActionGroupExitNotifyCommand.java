/*
 * Shared base for group commands: it holds the incoming XMPP Message and the XMPPService, and
 * derives the bare conversation code and numeric message id in preExecute. It also turns a group
 * event into a local notification message. notify gets the text through
 * getTextMessageFromNotification and the date through getFechaMessage, stores the message with
 * DBManager and appends it to the in-memory conversation, updating that conversation's last
 * message and date. Subclasses either use the two-argument constructor with the inherited
 * preExecute, or fill xmppManager themselves and override preExecute.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.util.Log;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.xmpp.extension.FechaEnvioExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;

public abstract class XMPPDefaultActionGroupExitNotifyCommand extends Command {
 	/**
 	 * Each event kind maps to a string resource. ME_ variants are used when the current user
 	 * performed the action; USER_ variants are used when someone else did, and may take a nick as
 	 * a format argument.
 	 */
 	enum NOTIFICATION {
 		ROOM_CREATED  ( R.string.room_created),
 		ROOM_DELETED  ( R.string.room_deleted),
 		USER_SUBJECT  ( R.string.subject_changed ), 		     
 		USER_PHOTO    ( R.string.photo_changed   ),
 		USER_JOIN     ( R.string.user_join       ),
 		USER_KICK	  ( R.string.user_kick		 ),
 		USER_LEAVE	  ( R.string.user_leave		 ),
 		ME_SUBJECT 	  ( R.string.me_subject_changed),
 		ME_PHOTO   	  ( R.string.me_photo_changed),
 		ME_JOIN		  ( R.string.me_join 		 ),
 		ME_KICK	      ( R.string.me_kick 		 ),
 		ME_LEAVE	  ( R.string.me_leave		 );
 		
 		 private int resource;
 		 NOTIFICATION( int resource ){
 			 this.resource = resource;
 		 }
 		 
 		 public int getResource(){
 			 return this.resource;
 		 }
 	};
 	
	/**
	 * Bare conversation code set by preExecute; notify looks up the conversation with it.
	 */
	protected String codigoConv;
	/**
	 * Stays 0 when the incoming id is not numeric; the parse error is reported, not thrown.
	 */
	protected int idMessage;
	protected XMPPService xmppManager;
	protected Message message;
	
	public XMPPDefaultActionGroupExitNotifyCommand(Context context) {
		super(context);
	}
	
	public XMPPDefaultActionGroupExitNotifyCommand(Context context, Object... params) {
		super(context);
		xmppManager = (XMPPService)params[0];
		message     = (Message)params[1];
	}
	
	@Override
	public void preExecute() {
		// Drops any resource after "/", so "group@host/nick" gives "group@host".
		codigoConv = message.getFrom().split("/")[0];
		try{
		   idMessage  = Integer.parseInt(message.getIdMessage());
		}
		catch(Exception e){
			ConnectorManager.notificarExcepcion( ChadApplication.INSTANCE, e, "Error parse int: " + message.getIdMessage() + "---" + e.getMessage() );
		}
	}

	@Override
	public void execute() {
	}

	@Override
	public Object postExecute() {
		return true;
	}
	
	/**
	 * The short overloads all end in the five-argument notify, defaulting nick to null and
	 * dateFake to false.
	 */
	public void notify( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not ){
		notify(not, null, true);
	}
	
	public void notify( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not, String nick ){
		notify(not, nick, true);
	}
	
	public void notify( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not, boolean notifyNumSinLeer, boolean notifyRefreshChatList ){
		notify(not, null, notifyNumSinLeer, notifyRefreshChatList, false);
	}
	
	public void notify( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not, String nick, boolean notifyNumSinLeer ){
		notify(not, nick, notifyNumSinLeer, true, false);
	}
	
		
	public void notify( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not, String nick, boolean notifyNumSinLeer, boolean requireRefreshChatList, boolean dateFake ){
		String txt = getTextMessageFromNotification( not, nick );
		
		// The conversation must already be loaded in the application, since its id and fields are
		// used below without a null check.
		Conversacion conv = getApplication().getConversacion( codigoConv );

		Mensaje notification = new Mensaje();
		String fechaEnvioValue = getFechaMessage();
		notification.setFecha(fechaEnvioValue);
		
		// With dateFake, both the visible date and the conversation date use DateUtils.DATE_FAKE
		// instead of the sender's date.
		if( dateFake == true ){
			notification.setFechaVis(DateUtils.parseDate( DateUtils.DATE_FAKE ));
		}
		else{
			notification.setFechaVis(DateUtils.parseDate( fechaEnvioValue ));
		}
		
		int idMessageRemote = 0;
		
		// The remote id is kept only for events naming another user; for the current user's own
		// nick, or for no nick, it stays 0.
		if( nick != null ){
			try{
				if( ! ChadApplication.INSTANCE.getUser_2().getCodigo().equals(nick) ){
					idMessageRemote = Integer.parseInt( message.getIdMessage() );
				}
			}
			catch(Exception e){
				ConnectorManager.notificarExcepcion( e );
			}
		}
		
		notification.setIdConv( conv.getIdConv() );
		notification.setIdMessageRemote( idMessageRemote );
		notification.setLeido( "2" );
		notification.setMessage( txt );
		notification.setTipo( Mensaje.TIPO.NOTIFICACION );
		notification.setUsuarioDestino( getApplication().getUser_2().getCodigo() );
		notification.setUsuarioOrigen( -1 );//Estribaba para indicar notificaciones
		
		//Tanto el último mensaje como la fecha del mismo, se modifican en el objeto de persistencia
		//anque el cambio es virtual, puesto se carga en memoria de la aplicación.
		//Para respetar fechaMensaje - UltimoMensaje será necesario añadir el mensaje a la conversación.
		//Haciendo que el último mensaje sea el último y la fecha de este el máximo
		conv.setUltimoMensaje(txt);
		if( dateFake == true ){
			conv.setFechaMensaje(DateUtils.DATE_FAKE);
		}
		else{
			conv.setFechaMensaje(fechaEnvioValue);
		}
		
		try{
			DBManager dbManager = DBManager.getInstance();
			//Insertar mensaje y actulizar último mensaje recibido
			boolean res = dbManager.insertMensaje( notification, true );
			// The conversation is updated and saved only when the insert succeeds; its last
			// message text and date were already changed in memory either way.
			if( res == true ){
				conv.setIdUltimoMensajeRecibido( notification.getIdMessage() );
				conv.getMensajes().add(notification);
				dbManager.updateChat(conv);
			}
		}
		catch( Exception e ){
			ConnectorManager.notificarExcepcion( ChadApplication.INSTANCE, e, "Error insert mensaje: " + message.getIdMessage() + "---" + e.getMessage() );
		}
	}

	public String getTextMessageFromNotification( XMPPDefaultActionGroupExitNotifyCommand.NOTIFICATION not, String nick ){
		String txt;
		try{
			// Without a nick the plain resource text is used; a nick becomes the format argument.
			if(nick == null){
				txt = getApplication().getResources().getString( not.getResource() );
			}
			else{
				if(nick.contains("@messaging.example")){
					Contacto contacto = getApplication().getContacto( nick );
					if( contacto != null && contacto.getNombre() != null ){
						nick = contacto.getNombre();
					}
					else{
						try{
							nick = nick.split("@")[0].split("#")[1];
						}
						catch(Exception ei){
							nick = "Unknown";
						}
					}
				}
				txt = getApplication().getResources().getString( not.getResource(), nick );
			}
		}
		catch( Exception e ){
			//Si falla, se intenta con el texto sin nick
			try{
				txt = getApplication().getResources().getString( not.getResource() );
			}
			catch( Exception e2 ){
				Log.e("i18n", e.toString());
				ConnectorManager.notificarExcepcion( getApplication(), e );
				// Empty text is the last resort, so notify still stores a message.
				txt = ""; 
			}
		}
		
		return txt;
	}
	
	/**
	 * Obtener la fecha del mensaje convertida de UTC a la zona horaria local
	 */
	public String getFechaMessage(){
		// The send-date extension must be present on the message; its value is parsed as UTC in
		// the "dd/MM/yyyy HH:mm:ss" pattern.
		FechaEnvioExtension fechaEnvio = (FechaEnvioExtension)message.getExtension(FechaEnvioExtension.getName());
		
		String fechaEnvioValue = fechaEnvio.getValue();
		// A missing value falls back to the current time from DateUtils.getCurrentTimeDB.
		if( fechaEnvioValue == null ){
			fechaEnvioValue = DateUtils.getCurrentTimeDB();
		}
		else{
			try{
				SimpleDateFormat C2W_DATE_FORMAT = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dttFechaEnvio = C2W_DATE_FORMAT.parse( fechaEnvioValue );
				// Same pattern, local zone: "10:00:00" in UTC comes out as "11:00:00" on a device
				// at UTC+1.
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
				fechaEnvioValue = C2W_DATE_FORMAT.format( dttFechaEnvio );
			}
			catch(ParseException e){
				// On a parse failure the original UTC string is returned unchanged and the error
				// is reported.
				ConnectorManager.notificarExcepcion( getApplication(), new Exception( "Error conversi\u00f3n UTC: " + fechaEnvioValue ) );
			}
		}
		return fechaEnvioValue;
	}
}
