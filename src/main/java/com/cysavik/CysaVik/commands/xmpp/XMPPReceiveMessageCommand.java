/*
 * Processes an incoming XMPP chat or group-chat message in three phases. preExecute builds a
 * Mensaje from the packet, validates and filters it, and fetches the thumbnail, audio or map image
 * that media types need. execute stores it under its conversation, creating missing contacts and
 * private conversations. postExecute refreshes notifications, broadcasts the update and sends a
 * receipt. The fields mensaje, conv, contacto and codigoConv carry state between phases, and a
 * null mensaje at any step skips the later storage; needReceipt then decides whether the packet is
 * still acknowledged.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.ChatContact;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.utils.AppUtils;
import com.cysavik.CysaVik.utils.AttachUtils;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.xmpp.extension.ElementExtension;
import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;
import com.cysavik.CysaVik.xmpp.extension.FechaEnvioExtension;
import com.cysavik.CysaVik.xmpp.extension.FechaVisExtension;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.Nick;

public class XMPPReceiveMessageCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	
	private Mensaje mensaje;
	private Conversacion conv;
	private Contacto contacto;
	/**
	 * Used both to parse the sender's UTC dates and to write the local dates stored on the
	 * message.
	 */
	private static final String DD_MM_YYYY_HH_MM_SS = "dd/MM/yyyy HH:mm:ss";
	private String codigoConv;
	/**
	 * Set when a message is rejected as invalid, misaddressed or not inserted, so postExecute
	 * still acknowledges it although mensaje is null; failed downloads leave it false, so no
	 * receipt is sent for them.
	 */
	private boolean needReceipt = false;
	
	public XMPPReceiveMessageCommand(Context context, Object... params) {
		super(context, params);
	}

	@Override
	public void preExecute() {
		
		// Bare address without resource: everything before the first "/", e.g. "a@host/res" gives
		// "a@host".
		codigoConv = message.getFrom().split("/")[0];
		// parseInt throws if the packet id is missing or not numeric; an id of 0 is only logged
		// and processing continues.
		idMessage = Integer.parseInt(message.getIdMessage());
		if ( idMessage == 0 )
		    C2WLog.e("receive message 0 :",""+idMessage);
		// Must run before validateData and filterMessage, which both read mensaje.
		createMessage();
		
		// validamos los datos del mensaje
		if (!validateData()) {
			needReceipt =true; 
			mensaje = null;
		}else {
			// comprovamos que llegue a donde debe llegar
			if (!filterMessage()) {
				needReceipt =true; 
				mensaje = null;
			}else {
				// si son mensajes de tipo archivo, descargar primero la imágen
				if (mensaje.getTipo().equals("1") || mensaje.getTipo().equals("2")) {
					if(!AppConstants.FILE_THUMB.exists())
						{
							AppConstants.FILE_THUMB.mkdirs();		
							// The media-hiding step only runs when the folder is first created.
							AppUtils.hideMediaFolder(AppConstants.FILE_THUMB);
						}
					
					// Thumbnail name is the body plus a suffix, e.g. body "abc" requests
					// "abc.thumb.jpg".
					String imgThumb = mensaje.getMessage() + ".thumb.jpg";
					
					File fileDownloaded = DownloadUtils.dThumbFile(imgThumb, Message.Type.groupchat.equals(message.getType()), true);
					// A failed download drops the message without setting needReceipt.
					if(fileDownloaded==null)
						mensaje=null;
					else
					{
						try
						{
							ElementExtension e = (ElementExtension)message.getExtension("md5File");
							if(e!=null)
							{
								String fMd5 =e.getValue();
								if(fMd5 != null && !fMd5.equals(""))
									mensaje.setMd5File(fMd5);
							}
							e = (ElementExtension)message.getExtension("md5Thumb");
							if(e!=null)
							{
								String fMd5 =e.getValue();
								if(fMd5 != null && !fMd5.equals(""))
								{
									mensaje.setMd5Thumb(fMd5);
									
									// Computes the hex MD5 of the downloaded thumbnail to compare
									// it exactly with the value sent in the md5Thumb extension.
									FileInputStream fis = new FileInputStream(fileDownloaded);
									String md5CalcThumb = new String(Hex.encodeHex(DigestUtils.md5(fis)));
									DBManager.getInstance();
									
									// On mismatch the downloaded thumbnail is deleted and the
									// message is dropped.
									if(md5CalcThumb!=null && !md5CalcThumb.equals(fMd5))
									{
										ConnectorManager.notificarTexto("MD5 no coincide al descargar fichero: md5 calculado: " + md5CalcThumb + " <> md5 original: " + fMd5 );
										fileDownloaded.delete();
										mensaje=null;
									}
								}
							}
						} catch (Exception ex) {
							// Errors while reading extensions or hashing are reported, but the
							// message is kept.
							ConnectorManager.notificarExcepcion(ex);
						}
					}
				}
				else
				{
					// Type "6" (voice note) downloads the audio itself, not a thumbnail.
					if( mensaje.getTipo().equals("6") )
					{
						if(!AppConstants.FILE_AUDIO.exists())
							AppConstants.FILE_AUDIO.mkdirs();
						
						try
						{
							// The md5File value is read before the download because dAudioFile
							// receives it.
							ElementExtension e = (ElementExtension)message.getExtension("md5File");
							if(e!=null)
							{
								String fMd5 =e.getValue();
								if(fMd5 != null && !fMd5.equals(""))
									mensaje.setMd5File(fMd5);
							}
							
						} catch (Exception ex) {
							ConnectorManager.notificarExcepcion(ex);
						}
						
						String audioName = mensaje.getMessage();
						File fileDownloaded = DownloadUtils.dAudioFile(audioName, mensaje.getMd5File(),Message.Type.groupchat.equals(message.getType()), true);
						if(fileDownloaded==null)
							mensaje=null;
					}
					else
					{
						if(mensaje.getTipo().equals("5"))
						{
							// Type "5" (location) renders a map thumbnail from the body; failure
							// drops the message.
							if(!AttachUtils.saveMapThumbFromLocation(mensaje.getMessage()))
								mensaje = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rejects empty bodies and messages whose emitter equals the current user's code, so one's own
	 * messages echoed back are not stored again.
	 */
	private boolean validateData() {
		return mensaje.getMessage() != null && mensaje.getMessage().length() != 0 && !getApplication().getUser_2().getCodigo().equals(mensaje.getEmisor());
	}

	/**
	 * Accepts a message only when the numeric prefix of the recipient before "#" equals the
	 * current user's id, e.g. "42#..." for user 42; every branch with a matching id returns true.
	 * A mismatch is reported and any exception, such as a non-numeric prefix, is logged, both
	 * returning false. conv and contacto are set here as side effects.
	 */
	private boolean filterMessage() {
		boolean res = false;
		try {
			
			int userIdTo = Integer.parseInt(message.getTo().split("#")[0]);
			
			if (getApplication().getUser_2().getUserId() == userIdTo) {
				// comprovamos si la conversación exsite en la lista de conversaciones
				conv = getApplication().getConversacion(codigoConv);
				
				if (conv == null) {
					res = true;
				}else {
					
					// Comprobamos si el contacto que nos ha mandado el mensaje lo tenemos en nuestra lista de contactos
					contacto = getApplication().getContacto(mensaje.getEmisor());
					if (Message.Type.groupchat.equals(message.getType())) {
						if (contacto != null) {
							res = true;
						}else {
							res = true;
						}
					}else {
						if (Message.Type.chat.equals(message.getType()) && contacto == null) {
							// buscamos el contacto por el código de la conversación
							contacto = getApplication().getContacto(codigoConv);
							if (contacto == null) {
								return true;
							}
						}
						res = true;
					}
				}
			}else {
				ConnectorManager.notificarExcepcion(getApplication() , new Exception("Mensaje recibido erroneamente: "+message.getTo()+": \""+mensaje.getMessage()+"\""));
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "Error filterMessage"+e.getMessage()+" --- "+e.toString());
		}
		return res;
	}

	/**
	 * Messages of any type other than chat or groupchat are neither stored nor broadcast.
	 */
	@Override
	public void execute() {
		if (mensaje != null) {
			if (Message.Type.chat.equals(message.getType())) {
				initPrivateMessage();
			}else {
				if (Message.Type.groupchat.equals(message.getType())) {
					initGroupMessage();
				}
			}
		}
	}

	@Override
	public Object postExecute() {

		if(mensaje != null) {
				
		    // A group message whose conversation is unknown triggers a group list refresh with the
		    // same manager and packet instead of a notification, and no receipt is sent.
		    if (Message.Type.groupchat.equals(message.getType()) && (codigoConv == null || getApplication().getConversacion(codigoConv) == null)) {
	            C2WLog.e("CysaVik", "Sala perdida: " + codigoConv);
	            Object[] params = {xmppManager, message};
	            XMPPCommandManager xmppCommandManager = new XMPPCommandManager(context, params);
	            xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_LIST);
	            xmppCommandManager.execute();
	            return true;
	        } 
	        else  
	        {
	        	getApplication().updateNotifications(conv, mensaje);
	
	        	// The broadcast carries the conversation code and message id so listeners can
	        	// refresh that chat.
	        	Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
				i.putExtra("codigo", codigoConv);
				i.putExtra("msgId", mensaje.getIdMessage());
				sendBroadcast(i);
	
				receipt();
				
				return true;
	    	}
		} else if (needReceipt) {
			receipt();
		}
		return true;
	}
	
	/**
	 * Stores a group message only when its conversation already exists; otherwise nothing is
	 * written and postExecute requests the group list. An unknown emitter is saved as a new
	 * contact named by the nick, or by the phone part of the emitter, e.g. "15#600123456@host"
	 * gives id 15 and phone "600123456".
	 */
	public void initGroupMessage() {
	
		if (codigoConv == null) {
            ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "Se ha recibido un mensaje de grupo y el código de conversación es nulo");
        }else {
    		
    		conv = getApplication().getConversacion(codigoConv);
    		
    		if (conv != null) {
    			
    			contacto = getApplication().getContacto(mensaje.getEmisor());
    			
    			if (contacto == null) {
    				contacto = new Contacto(mensaje.getEmisor());
    				int idContacto=Integer.parseInt(mensaje.getEmisor().split("#")[0]);
    				contacto.setNombre(mensaje.getNick()!= null?mensaje.getNick():mensaje.getEmisor().split("#")[1].split("@")[0]);
					contacto.setTelefono(mensaje.getEmisor().split("#")[1].split("@")[0]);
					contacto.setIdContacto(idContacto);
					contacto.setEstadoApp("");
					contacto.setFechaConexion("");
					contacto.setBidirectional(1);
					contacto.setClosable(1);
					contacto.setContactVisible(1);
					contacto.setGroupable(1);
					addContact(contacto);
    			}else
    			if(contacto.getNombre().equals(contacto.getTelefono())){
    				contacto.setNombre(mensaje.getNick()!= null?mensaje.getNick():mensaje.getEmisor().split("#")[1].split("@")[0]);
    				addContact(contacto);
			    	Intent i = new Intent(IntentConstants.CONTACT_NAME_UPDATED);
					i.putExtra("codigo", contacto.getCodigo());
					sendBroadcast(i);
    			}
    			
    			mensaje.setUsuarioOrigen(contacto.getIdContacto());
				// The same status value the confirm-receive command writes through
				// updateMensajeReadStatus.
				mensaje.setLeido("2");
				mensaje.setIdConv(conv.getIdConv());
    			try {
					DBManager con = DBManager.getInstance();
					
					boolean res = con.insertMensaje(mensaje);

					if(res) {

						// Ids of zero or below leave the last received id unchanged.
						if (mensaje.getIdMessage() > 0) {
							conv.setIdUltimoMensajeRecibido(mensaje.getIdMessage());
						}

						conv.setEstado("0");
						conv.setFechaMensaje(mensaje == null?DateUtils.getCurrentTimeDB():mensaje.getFecha());
						
						// Preview text gets a "nick: " prefix when a nick exists, and media types
						// are replaced by a localized label, e.g. nick "N" with type "1" gives "N:
						// " plus the image string.
						if (mensaje.getNick() != null) {
							if (mensaje.getTipo().equals("1")) {
								conv.setUltimoMensaje(mensaje.getNick()+": "+context.getString(R.string.imagen));
							}
							else {
								if (mensaje.getTipo().equals("2"))
									conv.setUltimoMensaje(mensaje.getNick()+": "+context.getString(R.string.video));
								else
									if (mensaje.getTipo().equals("5"))
										conv.setUltimoMensaje(mensaje.getNick()+": "+context.getString(R.string.com_fusiontic_ubicacion));
									else
									{	
										if (mensaje.getTipo().equals("6"))
											conv.setUltimoMensaje(mensaje.getNick()+": "+context.getString(R.string.com_fusiontic_nota_de_voz));
										else
											conv.setUltimoMensaje(mensaje.getNick()+": "+mensaje.getMessage());
									}	
							}
						}else {
							if (mensaje.getTipo().equals("1")) {
								conv.setUltimoMensaje(context.getString(R.string.imagen));
							}
							else
							{
								if (mensaje.getTipo().equals("2")) {
									conv.setUltimoMensaje(context.getString(R.string.video));
								}
								else
								{	if (mensaje.getTipo().equals("5"))
									{
										conv.setUltimoMensaje(context.getString(R.string.com_fusiontic_ubicacion));
									}
									else
									{
										if (mensaje.getTipo().equals("6"))
											conv.setUltimoMensaje(context.getString(R.string.com_fusiontic_nota_de_voz));
										else
											conv.setUltimoMensaje(mensaje.getMessage());
									}
								}
							}
						}
	    						
						// If the user is currently viewing this conversation, the message is
						// appended to its in-memory list; otherwise the unread counter, kept as a
						// string, is incremented, e.g. "3" becomes "4".
						if (getApplication().getCodigoConv() != null && conv.getCodigo().equals(getApplication().getCodigoConv())) {
							conv.getMensajes().add(mensaje);
						}else {
							// A non-numeric counter throws here; the catch below only logs, and
							// mensaje stays non-null.
							int numSinLeer = Integer.parseInt(conv.getNumMensajesSinLeer())+1;
							conv.setNumMensajesSinLeer(""+numSinLeer);
						}
						
						// Persists the conversation and records the sender as a member (chat id,
						// user id, nick).
						con.addPrivateChat(conv);
	   					ChatContact r = new ChatContact();
					    r.setIdChat(conv.getIdConv());
					    r.setIdUsuario(mensaje.getUsuarioOrigen());
					    r.setNick(mensaje.getNick());
					    con.addChatContact(r);
						
					}else {
						needReceipt =true; 
						mensaje=null;
					}
				} catch (Exception e) {
					C2WLog.e(TAG, "Error initGroupMessage"+e.getMessage()+" --- "+e.toString());
				}
    		}
    	}
		
	}

	/**
	 * Looks the conversation up by emitter, which createMessage set to codigoConv for chat
	 * messages. Missing contacts and conversations are created and registered in both the database
	 * and the application. The inner catch drops the message without needReceipt, so no receipt
	 * follows; the outer catch only logs.
	 */
	public void initPrivateMessage() {
		
		try {	
			conv = getApplication().getConversacion(mensaje.getEmisor());
			
			contacto = getApplication().getContacto(mensaje.getEmisor());
			
			if(contacto == null) {
				contacto = new Contacto(mensaje.getEmisor());
				int idContacto=Integer.parseInt(mensaje.getEmisor().split("#")[0]);
				contacto.setNombre(mensaje.getEmisor().split("#")[1].split("@")[0]);
				contacto.setTelefono(mensaje.getEmisor().split("#")[1].split("@")[0]);
				contacto.setIdContacto(idContacto);
				contacto.setEstadoApp("");
				contacto.setFechaConexion("");
				contacto.setBidirectional(1);
				contacto.setClosable(1);
				contacto.setContactVisible(1);
				contacto.setGroupable(1);
				addContact(contacto);
			}
			
			mensaje.setLeido("2");
	        mensaje.setUsuarioOrigen(contacto.getIdContacto());
	        
	        try {
				DBManager con = DBManager.getInstance();

				if (conv == null) {
					conv = new Conversacion();
					conv.addContacto(contacto);
					conv.setCodigo(codigoConv);
					// The object returned by addPrivateChat replaces conv before it is registered,
					// and its getIdConv is used below.
					conv = con.addPrivateChat(conv);
					getApplication().addConversacion(conv);
				}
				
				mensaje.setIdConv(conv.getIdConv());
				boolean res = con.insertMensaje(mensaje);

				if(res) {

					if (mensaje.getIdMessage() > 0) {
						conv.setIdUltimoMensajeRecibido(mensaje.getIdMessage());
					}

					conv.setEstado("0");
					conv.setFechaMensaje(mensaje == null?DateUtils.getCurrentTimeDB():mensaje.getFecha());

					if (getApplication().getCodigoConv() != null && conv.getCodigo().equals(getApplication().getCodigoConv())) {
						conv.getMensajes().add(mensaje);
					}else {
						int numSinLeer = Integer.parseInt(conv.getNumMensajesSinLeer())+1;
						conv.setNumMensajesSinLeer(""+numSinLeer);
					}

					// Type "0" previews the body; types without a branch here keep the previous
					// preview.
					if (mensaje.getTipo().equals("0")) {
						conv.setUltimoMensaje(mensaje.getMessage());
					}
					else 
					{	if(mensaje.getTipo().equals("1")) {
						conv.setUltimoMensaje(getApplication().getString(R.string.imagen));
					}
					else {
						if(mensaje.getTipo().equals("2")) {
							conv.setUltimoMensaje(getApplication().getString(R.string.video));
						}
						else
						{
							if(mensaje.getTipo().equals("5"))
							{
								conv.setUltimoMensaje(getApplication().getString(R.string.com_fusiontic_ubicacion));
							}
							else
							{	if (mensaje.getTipo().equals("6"))
								conv.setUltimoMensaje(getApplication().getString(R.string.com_fusiontic_nota_de_voz));
							}	
						}
					}
					}
					con.updateChat(conv);
				}else {
					needReceipt =true; 
					mensaje = null;
				}
	        }catch(Exception e){
	        	mensaje = null;
	        }
		} catch (Exception e) {
			C2WLog.e(TAG, "Error initPrivateMessage"+e.getMessage()+" --- "+e.toString());
		}
	}

	/**
	 * Writes the contact to the database first and then to the in-memory list; failures are only
	 * logged.
	 */
	public void addContact(Contacto contacto) {
		try {
			DBManager con = DBManager.getInstance();
			con.addContact(contacto);
			getApplication().addContact(contacto);
		} catch (Exception e) {
			C2WLog.e(TAG, "Error insertMensaje"+e.getMessage()+" --- "+e.toString());
		}
	}
	
	/**
	 * Builds mensaje from the packet. The emitter comes from the EmisorExtension (with the nick)
	 * for group chat, or from the sender address for chat. Send and display dates arrive as UTC
	 * "dd/MM/yyyy HH:mm:ss" and are rewritten in the device zone, e.g. 10:00:00 UTC becomes
	 * 11:00:00 in a UTC+1 zone. An unparseable date keeps its raw text.
	 */
	protected void createMessage() {
		
		codigoConv = message.getFrom().split("/")[0];
		mensaje = new Mensaje();
		mensaje.setTipo(message.getTipo());
		mensaje.setMessage(message.getBody());
		// The remote id is set only when the packet carries one.
		if(message.getIdMessage()!= null)
			mensaje.setIdMessageRemote(Integer.parseInt(message.getIdMessage()));
		
		
		String fecha = null;
		String fechaVis = null;
		
		SimpleDateFormat C2W_DATE_FORMAT = new SimpleDateFormat(DD_MM_YYYY_HH_MM_SS);
		
		FechaEnvioExtension extFechaEnvio = (FechaEnvioExtension)message.getExtension(FechaEnvioExtension.getName());
		FechaVisExtension extFechaVis = (FechaVisExtension)message.getExtension(FechaVisExtension.getName());
		
		if (Message.Type.groupchat.equals(message.getType())) {
			EmisorExtension extEmisor = (EmisorExtension)message.getExtension(EmisorExtension.getName());
			mensaje.setEmisor(extEmisor == null ? null : extEmisor.getValue());
			Nick extNick = (Nick)message.getExtension("http://jabber.org/protocol/nick");
			mensaje.setNick(extNick == null ? null : extNick.getName());
		}else {
			mensaje.setEmisor(codigoConv);
		}
		fecha = extFechaEnvio == null ? null : extFechaEnvio.getValue();
		
		if (fecha != null) {
			try {
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dttFechaEnvio  = C2W_DATE_FORMAT.parse(fecha);
				// The zone is restored to the default so the format below and the later
				// future-date checks work in local time.
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
				fecha = C2W_DATE_FORMAT.format(dttFechaEnvio);
			} catch (ParseException e) {
				C2WLog.e(TAG, "Error Incorrect UTC date"+e.getMessage()+" --- "+e.toString());
				ConnectorManager.notificarExcepcion(getApplication() , 
						new Exception("Error conversión UTC: "+fecha));
			}
		}
		
		fechaVis = extFechaVis == null ? null : extFechaVis.getValue();
		
		if (fechaVis != null) {
			try {
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dttFechaVis= C2W_DATE_FORMAT.parse(fechaVis);
				C2W_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
				fechaVis= C2W_DATE_FORMAT.format(dttFechaVis);
			} catch (ParseException e) {
				C2WLog.e(TAG, "Error Incorrect UTC date"+e.getMessage()+" --- "+e.toString());
				ConnectorManager.notificarExcepcion(getApplication() , 
						new Exception("Error conversión UTC: "+fecha));
			}
		}else
		{
		    // Without a display date the send date is used.
		    fechaVis = fecha;
		}
		
		// las fechas futuras se sustituyen por la fecha actual
		try {
			// A missing date or one in the future is replaced with the current time; an
			// unparseable date is left unchanged because the exception is swallowed.
			if (fecha == null || C2W_DATE_FORMAT.parse(fecha).after(new Date())) {
				fecha = C2W_DATE_FORMAT.format(new Date());
			}
		} catch (ParseException e) {
		}
		
		try {
			// Same rule for the display date; when both dates are missing, each gets the current
			// time.
			if (fechaVis == null || C2W_DATE_FORMAT.parse(fechaVis).after(new Date())) {
				fechaVis = C2W_DATE_FORMAT.format(new Date());
			}
		} catch (ParseException e) {
		}
		
		mensaje.setFecha(fecha);
		mensaje.setFechaVis(fechaVis);
    }
	
	/**
	 * Acknowledges the packet with the confirm-receive action.
	 */
	public void receipt() {
        xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_MESSAGE_CONFIRM_RECEIVE);
  }
	
}
