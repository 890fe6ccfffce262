/*
 * Keeps the app's local SQLite store behind one process-wide DBManager instance and maps its rows
 * to and from entity objects: the single registered user, chats and their member links, contacts,
 * messages, parameters, impact values and balances, payouts and campaigns. Nearly every method
 * takes the static lock, calls open(), which closes any handle still open and fetches a new
 * writable one from the helper, and then queries or writes through mDb. Some methods close the
 * handle when done, while others leave it open for the next open() to close. Private helpers such
 * as insertSaldo and setVisualizacionesCampana skip open() and rely on a caller that already holds
 * the lock and an open handle. Most failures are logged and swallowed, so callers see defaults
 * such as null, -1, 0, false or an empty collection, while several delete methods and
 * insertMensaje let exceptions reach the caller.
 */
package com.cysavik.CysaVik.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.ChatContact;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Impacto;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.entity.Pais;
import com.cysavik.CysaVik.base.entity.Retribucion;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.base.entity.ValorImpacto;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.database.ChadSqlLiteHelper;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.C2WLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * All reads and writes go through the single instance from getInstance and serialise on the public
 * static lock. Java monitors are reentrant, so methods that call other methods can take the lock
 * again without blocking. Examples are addPrivateChat calling insertChat, updateChat and
 * addChatContact, and open() calling close().
 */
public class DBManager {

    /** Fechas en formato dd MM yyyy HH mm ss */
    @SuppressLint("SimpleDateFormat")
    private static final String DD_MM_YYYY_HH_MM_SS  = "dd/MM/yyyy HH:mm:ss";
    /**
     * Created lazily by getInstance on first use and then reused for the life of the process.
     */
    private static DBManager       INSTANCE              = null;
    /**
     * Shared monitor for every database method. Because it is public, code outside this class can
     * also synchronise on it to run several calls with no other thread's database call in between.
     */
    public static final Object     lock                  = new Object();
    /**
     * Created once in the constructor. open() uses it to obtain writable handles, and
     * deleteDatabase and deleteUser delegate to it.
     */
    private ChadSqlLiteHelper      mDbHelper;
    /**
     * Current handle, replaced on each open(). close() closes it but does not clear the reference,
     * so isOpen, not a null check, tells whether it is usable.
     */
    private SQLiteDatabase         mDb;
    private Context                context;
    /**
     * Text layout written to fechaIni, saldo.fecha and retribuciones.date. Its fields run from
     * year down to second with fixed widths, so plain text ordering matches time ordering; ORDER
     * BY fechaIni and MAX(date) depend on this. SQLite's strftime can also parse it for the month
     * grouping in the payout queries.
     */
    private String                 to_db_dtt_format      = "yyyy-MM-dd HH:mm:ss";
    private String                 STRFTIME_format       = "yyyy-MM-dd";

    /**
     * Only stores the context and builds the helper; no database handle is obtained until open()
     * runs.
     */
    private DBManager(Context context) {
        this.context = context;
        mDbHelper = new ChadSqlLiteHelper(context);
    }

    /**
     * Builds the instance from ChadApplication.INSTANCE, so the application object must already be
     * set before the first call.
     */
    public static DBManager getInstance() {
        if (DBManager.INSTANCE == null) {
            DBManager.INSTANCE = new DBManager(ChadApplication.INSTANCE);
        }
        return DBManager.INSTANCE;
    }

    /**
     * Delegates removal of the database to the helper; mDb itself is not touched here.
     */
    public void deleteDatabase() {
        if (mDbHelper != null) mDbHelper.deleteDatabase();
    }

    /**
     * Every data method calls this first. It closes any handle that is still open and then asks
     * the helper for a writable one, so each call sequence starts on a fresh connection and any
     * handle an earlier method left open is closed here. Errors in either step are only logged. If
     * getWritableDatabase throws, mDb keeps its previous, closed handle and the caller's next
     * statement throws.
     */
    public void open() throws SQLException {
        synchronized (lock) {
            try {
                // The isOpen check keeps close() from running on a handle that is already closed.
                // mDb is null only before the first open().
                if (mDb != null && mDb.isOpen()) close();
            } catch (Exception e) {
                C2WLog.i("LEAKED", e.toString());
            }
            try {
                mDb = mDbHelper.getWritableDatabase();
            } catch (Exception e) {
                if(ChadApplication.debug >= 1) Log.i("LEAKED", e.getMessage(), e);
            }
        }
    }

    /**
     * Closes the current handle but keeps the reference; a failure while closing is logged and
     * ignored.
     */
    public void close() {
        synchronized (lock) {
            if (mDb != null) {
                try {
                    mDb.close();
                } catch (Exception e) {
                    C2WLog.e("CysaVik", "Error closing database: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Obtiene el usuario
     */
    @SuppressLint("SimpleDateFormat")
    public Usuario validateUser() {
        // Reads the first row of usuario, which registerUser keeps to at most one row, and copies
        // every stored user column onto a new Usuario. Returns null when the table is empty, when
        // the query yields no cursor, or when any column read throws, for example on a missing
        // column. The handle is left open.
        synchronized (lock) {

            Usuario tuser;

            open();

            Cursor result = null;
            try {
                result = mDb.rawQuery("SELECT * FROM usuario", null);

                if (result == null) return null;
                // An empty usuario table means no user has been registered, so null is returned;
                // the finally block still closes the cursor.
                if (!result.moveToNext()) return null;
                int id = result.getInt(result.getColumnIndex("id"));
                String code = result.getString(result.getColumnIndex("codigo"));
                tuser = new Usuario();
                tuser.setUserId(id);
                tuser.setUserPhone(result.getString(result.getColumnIndex("telefono")));
                // A code stored with the marker 0# gets the user's id in its place: with id 42 and
                // stored code 0#abc, the Usuario receives 42#abc. String.replace changes every
                // occurrence of 0#, not only the first. The rewritten code is set only on the
                // returned object; the stored row is not updated.
                if (code.startsWith("0#")) {
                    code = code.replace("0#", id + "#");
                }
                tuser.setCodigo(code);
                tuser.setUserPais(result.getString(result.getColumnIndex("pais")));
                tuser.setCodPais(result.getString(result.getColumnIndex("cod_pais")));
                tuser.setNombre(result.getString(result.getColumnIndex("nombre")));
                tuser.setEstado(result.getString(result.getColumnIndex("estadoApp")));
                tuser.setSonarCajaReg(result.getString(result.getColumnIndex("sonar_caja_reg")));
                tuser.setCodigoValidacion(result.getString(result.getColumnIndex("codigo_validacion")));
                tuser.setRegistrado(result.getString(result.getColumnIndex("registrado")));
                tuser.setSequentialId(result.getString(result.getColumnIndex("seq_id")));
                tuser.setUserCurrency(result.getString(result.getColumnIndex("user_currency")));
                tuser.setAvatar(result.getString(result.getColumnIndex("avatar")));
                // parametros is read as an int; updateUserPersonalInfo writes the same column.
                tuser.setParametros(result.getInt(result.getColumnIndex("parametros")));

            } catch (Exception e) {
                C2WLog.e("CysaVik validate user", e.getMessage());
                return null;

            } finally {
                if (result != null) result.close();
            }

            return tuser;
        }
    }

    /**
     * Crear el chat
     */
    private int insertChat(Conversacion chat) {
        // Inserts one chats row from the conversation and returns the new row id. It returns -1
        // when SQLite rejects the row or when building the values throws. idConv is not supplied,
        // and addPrivateChat sets the returned id as the chat's idConv.
        synchronized (lock) {
            open();
            int idConv = -1;

            try {

                ContentValues cValues = new ContentValues();
                cValues.put("fecha", chat.getFechaMensaje());
                cValues.put("ultimo_mensaje", chat.getUltimoMensaje());
                // A null estado is left out, so the column takes its table default instead of
                // NULL.
                if (chat.getEstado() != null) cValues.put("estado", chat.getEstado());
                cValues.put("secuencial", chat.getIdUltimoMensajeRecibido());
                cValues.put("num_mensajes_sin_leer", chat.getNumMensajesSinLeer());
                cValues.put("codigo", chat.getCodigo());
                // tipo is stored as the enum ordinal and read back with
                // Conversacion.TIPO.values()[n]. Reordering or inserting constants in TIPO
                // therefore changes the meaning of rows already stored.
                cValues.put("tipo", chat.getTipo().ordinal());
                cValues.put("asunto", chat.getAsunto());
                cValues.put("adminGrupo", chat.getAdminGrupo());

                // The long row id is cast to int. SQLiteDatabase.insert returns -1 when the row is
                // rejected, and -1 passes through the cast unchanged.
                idConv = (int) mDb.insert("chats", null, cValues);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error inserting Chat: " + e.getMessage());
            }

            // Closes the handle, so a caller that keeps working afterwards must call open() again,
            // as addChatContact does at its start.
            close();
            return idConv;
        }
    }

    /**
     * Agregar nueva conversacion
     */
    public Conversacion addPrivateChat(Conversacion chat) {
        // Upserts a conversation by idConv. An existing row is rewritten through updateChat.
        // Otherwise the chat is inserted, given the new id, and linked to each member in
        // getContactosMem through addChatContact. Returns the same object with idConv filled in,
        // or null if any step throws. Member links are created only on insert; updating an
        // existing chat leaves conv_contacto untouched.
        synchronized (lock) {

            open();
            Cursor result = null;

            try {

                String sql = "SELECT * FROM chats WHERE idConv = ? limit 1";
                result = mDb.rawQuery(sql, new String[] { chat.getIdConv() + "" });

                // Only whether a row exists matters here; the cursor's columns are never read.
                if (result.moveToNext()) {

                    updateChat(chat);

                } else {

                    int idConv = insertChat(chat);
                    // If insertChat returned -1, idConv becomes -1 and the member links below are
                    // written with idConv -1.
                    chat.setIdConv(idConv);

                    // Agrega los contactos a la relacion
                    for (Contacto c : chat.getContactosMem()) {

                        // Each link records only the chat id and the member's contact id; no
                        // codigo or nick is set on the ChatContact before it is saved.
                        ChatContact r = new ChatContact();
                        r.setIdChat(chat.getIdConv());
                        r.setIdUsuario(c.getIdContacto());

                        addChatContact(r);
                    }
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in addChat: " + e.getMessage());
                chat = null;
            } finally {
                if (result != null) result.close();
            }

            return chat;
        }
    }

    /**
     * Agregar a la relacion chat-contacto
     */
    public void addChatContact(ChatContact r) {
        // Writes one conv_contacto row using REPLACE. When a uniqueness constraint on the table
        // matches an existing row, SQLite deletes that row and inserts this one, so columns not
        // set here fall back to their defaults instead of keeping old values. nick is included
        // only when non-null. Errors are logged and the handle is left open.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("idConv", r.getIdChat());
                cValues.put("idContacto", r.getIdUsuario());
                cValues.put("codigoContacto", r.getCodigo());
                if (r.getNick() != null) cValues.put("nick", r.getNick());

                mDb.replace("conv_contacto", null, cValues);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error inserting RelChatUser: " + e.getMessage());
            }
        }
    }

    /**
     * Desactiva la relacion de un usuario con un chat
     */
    public void deleteChatUser(int idChat, int idUser) {
        // Soft-removes a member by setting activo to 0 instead of deleting the row. readChats and
        // readContactos(idChat) only join rows with activo = 1, so the member disappears from
        // their results. readChatById joins without that filter and still lists the member. SQL
        // errors are not caught and reach the caller.
        synchronized (lock) {
            open();
            ContentValues cValues = new ContentValues();
            cValues.put("activo", 0);
            mDb.update("conv_contacto", cValues, "idConv=? AND idContacto=?",
                new String[] { Integer.toString(idChat), Integer.toString(idUser) });
        }
    }

    /**
     * Elimina todos los usuarios del grupo
     */
    public void deleteChatUsers(int idChat) {
        // Hard-deletes every membership row of the chat, active or not; the chats row and its
        // messages stay.
        synchronized (lock) {
            open();
            mDb.delete("conv_contacto", "idConv = ?", new String[] { idChat + "" });
        }
    }

    /**
     * Elimina el chat
     */
    public void deleteChat(int idChat) {
        // Removes the chat row, its membership rows and its messages as three separate statements
        // with no transaction. An exception in a later delete leaves the earlier deletes applied
        // and propagates to the caller.
        synchronized (lock) {
            // eliminar registro en la tabla chat
            open();
            mDb.delete("chats", "idConv = ?", new String[] { idChat + "" });
            // eliminar el registro en la tabla conv_contacto
            mDb.delete("conv_contacto", "idConv = ?", new String[] { idChat + "" });
            // eliminar el registro en la tabla message
            mDb.delete("message", "idConv = ?", new String[] { idChat + "" });
        }
    }

    /**
     * Elimina todos los mensajes del chat
     */
    public void deleteMessagesFromChat(int idChat) {
        // Clears the chat's messages but leaves the chats row as it was, including ultimo_mensaje
        // and num_mensajes_sin_leer.
        synchronized (lock) {
            open();
            // eliminar el registro en la tabla message
            mDb.delete("message", "idConv = ?", new String[] { idChat + "" });
        }
    }

    /**
     * Actualizar un chat
     */
    public void updateChat(Conversacion chat) {
        // Rewrites the chats row matched by idConv with the conversation's current fields. tipo is
        // not written, so a chat's type is fixed when insertChat creates it. Unlike insertChat,
        // this also stores idMensaje and grupoConfirmado. A chat with no stored row changes
        // nothing, and errors are only logged.
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("fecha", chat.getFechaMensaje());
                cValues.put("ultimo_mensaje", chat.getUltimoMensaje());
                // A null estado leaves the stored state unchanged.
                if (chat.getEstado() != null) cValues.put("estado", chat.getEstado());
                cValues.put("secuencial", chat.getIdUltimoMensajeRecibido());
                cValues.put("num_mensajes_sin_leer", chat.getNumMensajesSinLeer());
                cValues.put("codigo", chat.getCodigo());
                cValues.put("idMensaje", chat.getIdUltimoMensajeLeido());
                cValues.put("asunto", chat.getAsunto());
                cValues.put("adminGrupo", chat.getAdminGrupo());
                cValues.put("grupoConfirmado", chat.getGrupoConfirmado());

                mDb.update("chats", cValues, "idConv=?", new String[] { chat.getIdConv() + "" });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error updating Chat: " + e.getMessage());
            }
        }
    }

    /**
     * Stores idMsg in alertsVibrate when vibrate is true and in alerts otherwise, for the chat
     * matched by idConv. readChats and readChatById load both columns back onto the Conversacion.
     */
    public void updateChatPushAlert(Conversacion chat, boolean vibrate, String idMsg) {
        synchronized (lock) {
            open();

            try {
                String field = vibrate ? "alertsVibrate" : "alerts";

                ContentValues cValues = new ContentValues();
                cValues.put(field, idMsg);

                mDb.update("chats", cValues, "idConv=?", new String[] { chat.getIdConv() + "" });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error updating alerts Chat (id msg): " + e.getMessage());
            }
        }
    }

    /**
     * Obtiene las conversaciones que no estén eliminadas ni inválidas
     */
    public HashMap<String, Conversacion> readChats() {
        // Passing null selects the stricter filter in readChats(String), which also leaves out
        // chats with estado 9.
        return readChats(null);
    }

    /**
     * Obtiene las conversaciones no eliminadas <br/>
     * con sus contactos activos; si se indica un código <br/>
     * se incluyen también las conversaciones inválidas
     */
    public HashMap<String, Conversacion> readChats(String codigoUsuario) {
        // Builds a map of chats keyed by code. With a null argument, rows with estado 3 or 9 are
        // skipped; with a non-null argument, only estado 3 is skipped. For each chat, a second
        // query collects the codes of its active members into getCodigosContactos. An error stops
        // the scan and the chats collected so far are returned. The handle is closed in finally.
        synchronized (lock) {
            open();
            Cursor result = null;
            Cursor result2 = null;

            HashMap<String, Conversacion> cList = new HashMap<String, Conversacion>();

            try {

                String sql = "";

                if (codigoUsuario == null) {
                    sql = "SELECT * FROM chats WHERE estado NOT IN (3,9) ";
                } else {
                    sql = "SELECT * FROM chats "
                        + " WHERE "
                        + "\testado NOT IN (3) ";
                }

                result = mDb.rawQuery(sql, null);

                // An empty result returns the empty map; the finally block still closes the cursor
                // and the handle.
                if (result.getCount() == 0) return cList;

                Conversacion chatNew = null;

                while (result.moveToNext()) {

                    chatNew = new Conversacion();
                    chatNew.setIdConv(result.getInt(result.getColumnIndex("idConv")));
                    chatNew.setFechaMensaje(result.getString(result.getColumnIndex("fecha")));
                    chatNew.setCodigo(result.getString(result.getColumnIndex("codigo")));
                    chatNew.setUltimoMensaje(result.getString(result.getColumnIndex("ultimo_mensaje")));
                    chatNew.setNumMensajesSinLeer(result.getString(result.getColumnIndex("num_mensajes_sin_leer")));
                    // secuencial is read as a double and truncated to int, so a stored 12.9 yields
                    // 12.
                    chatNew.setIdUltimoMensajeRecibido((int) result.getDouble(result.getColumnIndex("secuencial")));
                    chatNew.setIdUltimoMensajeLeido(result.getInt(result.getColumnIndex("idMensaje")));
                    chatNew.setAlerts(result.getString(result.getColumnIndex("alerts")));
                    chatNew.setAlertsVibrate(result.getString(result.getColumnIndex("alertsVibrate")));
                    chatNew.setEstado(result.getString(result.getColumnIndex("estado")));
                    // Type, subject, admin and confirmation are read inside this guarded block. A
                    // tipo outside the TIPO range, or a missing column, ends the block early and
                    // leaves the remaining fields at their defaults. The chat is still added to
                    // the map.
                    try {
                        chatNew.setTipo(Conversacion.TIPO.values()[result.getInt(result.getColumnIndex("tipo"))]);
                        chatNew.setAsunto(result.getString(result.getColumnIndex("asunto")));
                        chatNew.setAdminGrupo(result.getInt(result.getColumnIndex("adminGrupo")));
                        chatNew.setGrupoConfirmado(result.getInt(result.getColumnIndex("grupoConfirmado")));

                    } catch (Exception e) {
                        // Si no existe no hacer nada...
                    }

                    // Only members whose conv_contacto row has activo = 1 are joined. The query
                    // has no ORDER BY, so the order of the codes, and so which member counts as
                    // first for the key below, is whatever order SQLite returns.
                    String sql2 = "SELECT co.idContacto, co.nombre, co.personID, telefono, co.estado_app, co.fecha_conexion, "
                                  + " co.phoneLabel, codigo, co.capabilities, co.avatar, co.closable, co.bidirectional, co.contactVisible, co.groupable "
                                  + "FROM contacto co join conv_contacto cv on co.idContacto = cv.idContacto "
                                  + "WHERE idConv=? "
                                  + "\t\tAND cv.activo = " + 1;

                    result2 = mDb.rawQuery(sql2, new String[] { chatNew.getIdConv() + "" });

                    Contacto contactoFromChat;

                    // Every column is mapped onto a Contacto, but only its codigo is kept on the
                    // chat.
                    while (result2.moveToNext()) {

                        contactoFromChat = new Contacto();

                        contactoFromChat.setIdContacto((int) result2.getDouble(result2.getColumnIndex("idContacto")));
                        contactoFromChat.setNombre(result2.getString(result2.getColumnIndex("nombre")));
                        contactoFromChat.setEstadoApp(result2.getString(result2.getColumnIndex("estado_app")));
                        contactoFromChat.setFechaConexion(result2.getString(result2.getColumnIndex("fecha_conexion")));
                        contactoFromChat.setPersonId((int) result2.getDouble(result2.getColumnIndex("personID")));
                        contactoFromChat.setPhoneLabel(result2.getString(result2.getColumnIndex("phoneLabel")));
                        contactoFromChat.setTelefono(result2.getString(result2.getColumnIndex("telefono")));
                        contactoFromChat.setCodigo(result2.getString(result2.getColumnIndex("codigo")));
                        contactoFromChat.setCapabilities(result2.getString(result2.getColumnIndex("capabilities")));
                        contactoFromChat.setAvatar(result2.getString(result2.getColumnIndex("avatar")));
                        contactoFromChat.setClosable((int) result2.getDouble(result2.getColumnIndex("closable")));
                        contactoFromChat.setBidirectional((int) result2.getDouble(result2.getColumnIndex("bidirectional")));
                        contactoFromChat.setContactVisible((int) result2.getDouble(result2.getColumnIndex("contactVisible")));
                        contactoFromChat.setGroupable((int) result2.getDouble(result2.getColumnIndex("groupable")));

                        chatNew.getCodigosContactos().add(contactoFromChat.getCodigo());
                    }

                    // A private chat is keyed by its first active member's code, so callers can
                    // look it up by contact code. If it has no active member, it keeps its stored
                    // codigo as the key.
                    if (chatNew.getTipo() == Conversacion.TIPO.PRIVADO && !chatNew.getCodigosContactos().isEmpty()) {
                        chatNew.setCodigo(chatNew.getCodigosContactos().get(0));
                    }

                    // Keys can repeat across rows, for example two private chats whose first
                    // member is the same contact. The later row then replaces the earlier one in
                    // the map.
                    cList.put(chatNew.getCodigo(), chatNew);
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readChats: " + e.getMessage());
            } finally {
                if (result != null) result.close();
                if (result2 != null) result2.close();

                close();
            }

            return cList;
        }
    }

    /**
     * Obtiene la conversación activa por idConversacion
     */
    public Conversacion readChatById(int idConversacion) {
        // Loads one chat by idConv, only when its estado is the text '0', together with the codes
        // of all its members. Unlike readChats, members with activo = 0 are included. Returns null
        // when no such chat exists or on any error. A tipo value outside the TIPO range also ends
        // in that error path, because it is not caught separately here. The handle is closed in
        // finally.
        synchronized (lock) {
            open();
            Cursor c = null;

            try {

                String sql = "SELECT * FROM chats  WHERE estado = '0' " + "AND idConv = ?";

                c = mDb.rawQuery(sql, new String[] { idConversacion + "" });

                if (c.moveToNext()) {

                    Conversacion chatNew = new Conversacion();
                    chatNew.setIdConv(c.getInt(c.getColumnIndex("idConv")));
                    chatNew.setFechaMensaje(c.getString(c.getColumnIndex("fecha")));
                    chatNew.setCodigo(c.getString(c.getColumnIndex("codigo")));
                    chatNew.setUltimoMensaje(c.getString(c.getColumnIndex("ultimo_mensaje")));
                    chatNew.setNumMensajesSinLeer(c.getString(c.getColumnIndex("num_mensajes_sin_leer")));
                    chatNew.setIdUltimoMensajeRecibido((int) c.getDouble(c.getColumnIndex("secuencial")));
                    chatNew.setIdUltimoMensajeLeido(c.getInt(c.getColumnIndex("idMensaje")));
                    chatNew.setAlerts(c.getString(c.getColumnIndex("alerts")));
                    chatNew.setAlertsVibrate(c.getString(c.getColumnIndex("alertsVibrate")));
                    chatNew.setTipo(Conversacion.TIPO.values()[c.getInt(c.getColumnIndex("tipo"))]);
                    chatNew.setAsunto(c.getString(c.getColumnIndex("asunto")));
                    chatNew.setAdminGrupo(c.getInt(c.getColumnIndex("adminGrupo")));
                    chatNew.setGrupoConfirmado(c.getInt(c.getColumnIndex("grupoConfirmado")));

                    String sql2 = "SELECT co.idContacto, co.nombre, co.personID, telefono, co.estado_app, co.fecha_conexion, co.phoneLabel, codigo, co.capabilities, co.avatar, "
                                  + "co.closable, co.bidirectional, co.contactVisible, co.groupable "
                                  + "FROM contacto co "
                                  + "join conv_contacto cv on co.idContacto = cv.idContacto "
                                  + "where idConv=?";

                    Cursor cc = mDb.rawQuery(sql2, new String[] { chatNew.getIdConv() + "" });

                    Contacto contactoFromChat;

                    while (cc.moveToNext()) {

                        contactoFromChat = new Contacto();
                        contactoFromChat.setIdContacto((int) cc.getDouble(cc.getColumnIndex("idContacto")));
                        contactoFromChat.setNombre(cc.getString(cc.getColumnIndex("nombre")));
                        contactoFromChat.setEstadoApp(cc.getString(cc.getColumnIndex("estado_app")));
                        contactoFromChat.setFechaConexion(cc.getString(cc.getColumnIndex("fecha_conexion")));
                        contactoFromChat.setPersonId((int) cc.getDouble(cc.getColumnIndex("personID")));
                        contactoFromChat.setPhoneLabel(cc.getString(cc.getColumnIndex("phoneLabel")));
                        contactoFromChat.setTelefono(cc.getString(cc.getColumnIndex("telefono")));
                        contactoFromChat.setCodigo(cc.getString(cc.getColumnIndex("codigo")));
                        contactoFromChat.setCapabilities(cc.getString(cc.getColumnIndex("capabilities")));
                        contactoFromChat.setAvatar(cc.getString(cc.getColumnIndex("avatar")));
                        contactoFromChat.setClosable((int) cc.getDouble(cc.getColumnIndex("closable")));
                        contactoFromChat.setBidirectional((int) cc.getDouble(cc.getColumnIndex("bidirectional")));
                        contactoFromChat.setContactVisible((int) cc.getDouble(cc.getColumnIndex("contactVisible")));
                        contactoFromChat.setGroupable((int) cc.getDouble(cc.getColumnIndex("groupable")));

                        chatNew.getCodigosContactos().add(contactoFromChat.getCodigo());

                    }

                    return chatNew;
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readChatById: " + e.getMessage());
            } finally {
                if (c != null) c.close();
                close();
            }

            return null;
        }
    }

    /**
     * Elimina el contacto por su código
     */
    public void deleteContact(String codigo) {
        // Removes contacts by codigo. Their conv_contacto rows and messages are not touched.
        // Because readChats joins members through contacto, a deleted contact drops out of chat
        // member lists.
        synchronized (lock) {
            open();
            mDb.delete("contacto", "codigo = ?", new String[] { codigo });
        }
    }

    /**
     * Agrega o actualiza un contacto
     */
    public void addContact(Contacto contacto) {

        // Upserts a contact by idContacto. An existing id gets its columns updated; a new id is
        // inserted with idContacto set explicitly. Errors are logged and the handle is closed in
        // finally.
        synchronized (lock) {
            open();
            Cursor cursor = null;
            try {

                String sql = "SELECT idContacto FROM contacto where idContacto = ?";
                cursor = mDb.rawQuery(sql, new String[] { contacto.getIdContacto() + "" });

                ContentValues cValues = new ContentValues();
                cValues.put("nombre", contacto.getNombre());
                cValues.put("personID", contacto.getPersonId());
                cValues.put("telefono", contacto.getTelefono());
                cValues.put("estado_app", contacto.getEstadoApp());
                // A null code is stored as an empty string. readContactos calls endsWith on the
                // stored code, which would throw on a null value and drop that row.
                cValues.put("codigo", contacto.getCodigo() == null ? "" : contacto.getCodigo());
                cValues.put("fecha_conexion", contacto.getFechaConexion());
                cValues.put("phoneLabel", contacto.getPhoneLabel());
                cValues.put("capabilities", contacto.getCapabilities());
                cValues.put("avatar", contacto.getAvatar());
                cValues.put("closable", contacto.getClosable());
                cValues.put("bidirectional", contacto.getBidirectional());
                cValues.put("contactVisible", contacto.getContactVisible());
                cValues.put("groupable", contacto.getGroupable());

                // Only whether the id exists is checked; the selected column itself is not read.
                if (cursor.moveToNext()) {

                    mDb.update("contacto",
                        cValues,
                        "idContacto = ?",
                        new String[] { contacto.getIdContacto() + "" });

                } else {

                    cValues.put("idContacto", contacto.getIdContacto());
                    mDb.insert("contacto", null, cValues);
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in addContact: " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
                close();
            }
        }
    }

    /**
     * Insertar el mensaje con validación de duplicados
     */
    public boolean insertMensaje(Mensaje mensaje) throws Exception {
        // Same as insertMensaje(mensaje, true): remote messages are checked for duplicates before
        // the insert.
        return insertMensaje(mensaje, true);
    }

    /**
     * Insertar el mensaje con la posibilidad de no validar duplicados<br/>
     * En caso de que la validación no sea necesaria
     */
    public boolean insertMensaje(Mensaje mensaje, boolean validateRepeat) throws Exception {

        // Inserts a message and reports whether a row was written. A missing fechaVis is first
        // filled by parsing fecha with the dd/MM/yyyy HH:mm:ss pattern, before the lock is taken.
        // A fecha in another layout makes parse throw ParseException to the caller, and a null
        // fecha also throws.
        if (mensaje.getFechaVis() == null) {
            SimpleDateFormat c2wDateFormat = new SimpleDateFormat(DD_MM_YYYY_HH_MM_SS);
            mensaje.setFechaVis(c2wDateFormat.parse(mensaje.getFecha()));
        }

        synchronized (lock) {
            boolean res = true;

            open();

            // Se verifica duplicado si es un mensaje remoto
            if (validateRepeat && mensaje.getIdMessageRemote() > 0) {
                // Only messages with a remote id above 0 are checked; checkMensaje matches on
                // remote id, chat, sender and text. If it finds a copy, res becomes false and
                // nothing is written. If the check itself fails, it returns false and the message
                // is inserted.
                res = !checkMensaje(mensaje.getIdConv(), mensaje.getUsuarioOrigen(), mensaje.getMessage(), Integer.toString(mensaje.getIdMessageRemote()), mensaje.getFecha());
            }

            if (res) {

                // fechaIni is always written in the sortable yyyy-MM-dd HH:mm:ss layout, whatever
                // layout fecha uses. A fecha of the form dd/MM/yyyy HH:mm:ss therefore ends up in
                // fechaIni as yyyy-MM-dd HH:mm:ss, and the message list queries order by this
                // column.
                SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);

                ContentValues cValues = new ContentValues();
                cValues.put("idConv",            mensaje.getIdConv());
                cValues.put("usuario_origen",    mensaje.getUsuarioOrigen());
                cValues.put("message",           mensaje.getMessage());
                cValues.put("fecha",             mensaje.getFecha());
                cValues.put("leido",             mensaje.getLeido());
                cValues.put("tipo",              mensaje.getTipo());
                cValues.put("idMessageRemote",   mensaje.getIdMessageRemote());
                cValues.put("fechaIni",          TO_DB_DTT.format(mensaje.getFechaVis()));
                cValues.put("md5File",           mensaje.getMd5File());
                cValues.put("md5Thumb",          mensaje.getMd5Thumb());

                long id = mDb.insert("message", null, cValues);

                // insert returns -1 when SQLite rejects the row. The handle is then closed and an
                // SQLException carrying the message's toString is thrown.
                if (id == -1) {
                    String salida = "Error in insertMensaje: " + mensaje.toString();
                    C2WLog.e("CysaVik insert mensaje", salida);
                    close();
                    throw new SQLException(salida);
                }

                // On success the local row id is written back to the message and true is returned.
                // When a duplicate was found, false is returned and idMessage is left unchanged.
                mensaje.setIdMessage((int) id);

            }

            return res;
        }
    }

    /**
     * Actualizar el mensaje
     */
    public void updateMensaje(int idMessage, String estado) {

        // Sets leido for one local message id without checking its current value, unlike
        // updateMensajeReadStatus. The handle is closed afterwards.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("leido", estado);

                mDb.update("message", cValues, "idMessage = ?", new String[] { idMessage + "" });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateMensaje: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Método para realizar el update de los estados leidos del msg
     * 
     * @param currentIdMsg , es el id con el cual vamos a buscar el idMessage
     * @param readStatusMsg , es el nuevo estado al que se realizara la actualizacion
     */
    public int updateMensajeReadStatus(Integer currentIdMsg, String readStatusMsg, String fechaMsg) {

        // Raises a message's leido and optionally replaces its fecha, returning the number of rows
        // changed. The where clause adds leido < readStatusMsg, so the row changes only when the
        // stored status compares below the new one. With stored 1 and new 2, the row is updated
        // and 1 is returned; with stored 3 and new 2, nothing changes and 0 is returned. A null
        // argument leaves its column out of the values. Errors are logged and give 0; the handle
        // is left open.
        synchronized (lock) {
            int result = 0;

            open();
            try {

                ContentValues cValues = new ContentValues();
                if (readStatusMsg != null) cValues.put("leido", readStatusMsg);
                if (fechaMsg != null) cValues.put("fecha", fechaMsg);

                result = mDb.update("message",
                    cValues,
                    "idMessage = ? and leido < ?",
                    new String[] { currentIdMsg.toString(), readStatusMsg });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateMensaje: " + e.getMessage());
            }

            return result;
        }
    }

    /**
     * Obtiene el mensaje por id local
     */
    public Mensaje getMensaje(int id) {

        // Loads one message by local id, without md5File, md5Thumb or nick. Returns null when the
        // id is not found. An exception is passed to ConnectorManager.notificarExcepcion and null
        // is returned. The handle is left open.
        synchronized (lock) {
            open();

            try {
                Cursor c = mDb.rawQuery("SELECT * FROM message WHERE idMessage = ?", new String[] { id + "" });

                if (!c.moveToNext()) return null;

                Mensaje mensaje = new Mensaje();
                mensaje.setIdMessage(c.getInt(c.getColumnIndex("idMessage")));
                mensaje.setIdConv(c.getInt(c.getColumnIndex("idConv")));
                mensaje.setUsuarioOrigen(c.getInt(c.getColumnIndex("usuario_origen")));
                mensaje.setMessage(c.getString(c.getColumnIndex("message")));
                mensaje.setFecha(c.getString(c.getColumnIndex("fecha")));
                mensaje.setLeido(c.getString(c.getColumnIndex("leido")));
                mensaje.setTipo(c.getString(c.getColumnIndex("tipo")));
                mensaje.setIdMessageRemote(c.getInt(c.getColumnIndex("idMessageRemote")));
                mensaje.setFechaVis(c.getString(c.getColumnIndex("fechaIni")));

                return mensaje;
            } catch (Exception e) {
                ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
            }

            return null;
        }
    }

    /**
     * Indica si el usuario tiene mensajes pendientes de envio (estado 0 o -2)
     */
    public boolean isMensajesPendientes(Integer userId) {
        // True when getMensajesPendientes counts at least one message; an error there yields 0 and
        // so false.
        return getMensajesPendientes(userId) > 0;
    }

    /**
     * Obtiene el número de mensajes pendientes de envio del usuario (estado 0 o -2)
     */
    public int getMensajesPendientes(Integer userId) {
        // Counts the user's messages whose leido is 0 or -2, of every tipo. count(*) always yields
        // one row, so the result is 0 when none match; errors are logged and also give 0.
        synchronized (lock) {
            open();
            Cursor result = null;
            int nums = 0;
            try {

                String sql = "SELECT count(*) pendings FROM message m "
                             + "WHERE "
                             + "\tm.usuario_origen = ? "
                             + "AND "
                             + "\t(m.leido = 0 OR m.leido = -2)";

                result = mDb.rawQuery(sql, new String[] { userId.toString() });

                if (!result.moveToNext()) return nums;

                nums = result.getInt(result.getColumnIndex("pendings"));

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readMensajesPendientes: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            return nums;
        }
    }

    /**
     * Obtiene los mensajes de texto pendientes de envio del usuario
     */
    public ArrayList<Mensaje> readMensajesPendientes(Integer userId) {
        // Lists the user's pending messages with leido exactly 0 (not -2) and tipo 0 or 5. The
        // join with chats supplies the chat's codigo as each message's usuario_destino, so a
        // message whose idConv has no chats row is left out.
        synchronized (lock) {

            open();
            Cursor result = null;

            ArrayList<Mensaje> msgList = new ArrayList<Mensaje>();

            try {

                String sql = "SELECT c.codigo usuario_destino, m.* FROM message m, chats c "
                             + " WHERE "
                             + "\tm.idConv=c.idConv "
                             + " AND "
                             + "\tm.usuario_origen = ? "
                             + " AND "
                             + "\tm.leido = 0 "
                             + " AND "
                             + "\tm.tipo IN (0, 5) "
                             + " ORDER BY fechaIni DESC, idMessage ASC ";

                result = mDb.rawQuery(sql, new String[] { userId.toString() });

                while (result.moveToNext()) {
                    Mensaje msg = new Mensaje();
                    msg.setIdMessage(result.getInt(result.getColumnIndex("idMessage")));
                    msg.setUsuarioOrigen(result.getInt(result.getColumnIndex("usuario_origen")));
                    msg.setUsuarioDestino(result.getString(result.getColumnIndex("usuario_destino")));
                    msg.setMessage(result.getString(result.getColumnIndex("message")));
                    msg.setFecha(result.getString(result.getColumnIndex("fecha")));
                    msg.setFechaVis(result.getString(result.getColumnIndex("fechaIni")));
                    msg.setLeido(result.getString(result.getColumnIndex("leido")));
                    msg.setTipo(result.getString(result.getColumnIndex("tipo")));
                    msg.setIdMessageRemote(result.getInt(result.getColumnIndex("idMessageRemote")));
                    msg.setIdConv(result.getInt(result.getColumnIndex("idConv")));
                    // Rows arrive newest fechaIni first, and each is put at the front of the list,
                    // which reverses them. Take rows A (later time, id 5), B (earlier time, id 3)
                    // and C (earlier time, id 4): SQLite returns A, B, C and the list ends as C,
                    // B, A. The list therefore runs oldest first, and within one time the higher
                    // idMessage comes first.
                    msgList.add(0, msg);
                }

                return msgList;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readMensajesPendientes: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            return msgList;
        }
    }

    /**
     * Obtiene los mensajes multimedia pendientes de envio del usuario (estado 0 o -2)
     */
    public ArrayList<Mensaje> readMultimediasPendientes(Integer userId) {
        // Same as readMensajesPendientes, but for tipo 1, 2 or 6 and for leido 0 or -2. It uses
        // the same oldest-first ordering, from inserting each row at the front.
        synchronized (lock) {

            open();
            Cursor result = null;

            ArrayList<Mensaje> msgList = new ArrayList<Mensaje>();

            try {

                String sql = "SELECT c.codigo usuario_destino, m.* FROM message m, chats c "
                             + " WHERE "
                             + "\tm.idConv=c.idConv "
                             + " AND "
                             + "\tm.usuario_origen = ? "
                             + " AND "
                             + "\t(m.leido = 0 OR m.leido = -2) "
                             + " AND "
                             + "\tm.tipo in (1,2,6) "
                             + " ORDER BY fechaIni DESC, idMessage ASC ";

                result = mDb.rawQuery(sql, new String[] { userId.toString() });

                while (result.moveToNext()) {
                    Mensaje msg = new Mensaje();
                    msg.setIdMessage(result.getInt(result.getColumnIndex("idMessage")));
                    msg.setUsuarioOrigen(result.getInt(result.getColumnIndex("usuario_origen")));
                    msg.setUsuarioDestino(result.getString(result.getColumnIndex("usuario_destino")));
                    msg.setMessage(result.getString(result.getColumnIndex("message")));
                    msg.setFecha(result.getString(result.getColumnIndex("fecha")));
                    msg.setFechaVis(result.getString(result.getColumnIndex("fechaIni")));
                    msg.setLeido(result.getString(result.getColumnIndex("leido")));
                    msg.setTipo(result.getString(result.getColumnIndex("tipo")));
                    msg.setIdMessageRemote(result.getInt(result.getColumnIndex("idMessageRemote")));
                    msg.setIdConv(result.getInt(result.getColumnIndex("idConv")));
                    msgList.add(0, msg);
                }

                return msgList;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readMensajesPendientes: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            return msgList;
        }
    }

    /**
     * Obtiene el número de mensaje por chat
     */
    public int countMensajes(int idConv) {
        // Counts a chat's messages, giving 0 for an empty chat. Returns -1 only when the query
        // yields no row, or when it throws; that exception is swallowed without logging.
        synchronized (lock) {
            int total = -1;
            open();
            Cursor c = null;

            try {

                String sql = "SELECT count(m.idMessage) as total FROM message m "
                             + " WHERE m.idConv = ? ";

                c = mDb.rawQuery(sql, new String[] { idConv + "" });

                if (!c.moveToNext()) return total;

                total = c.getInt(c.getColumnIndex("total"));

                return total;

            } catch (Exception e) {

            } finally {

                if (c != null) c.close();
            }

            return total;
        }
    }

    /**
     * Obtiene los mensajes de un chat
     */
    public ArrayList<Mensaje> readMensajes(int idconv, int numMensajes) {
        // Returns the newest numMensajes messages of a chat in oldest-first order. The query sorts
        // by fechaIni and then remote id, both descending, and stops at the limit; inserting each
        // row at the front then reverses the page. With 50 stored messages and numMensajes 20, the
        // result is the latest 20, earliest of them first.
        synchronized (lock) {
            open();
            Cursor c = null;

            ArrayList<Mensaje> msgList = new ArrayList<Mensaje>();

            try {
                // The LEFT OUTER JOIN attaches the sender's nick from this chat's membership row.
                // Messages whose sender has no such row are still returned, with a null nick.
                String sql = "SELECT m.* , cc.nick FROM message m "
                             + " LEFT OUTER JOIN conv_contacto cc ON m.usuario_origen = cc.idContacto AND m.idConv = cc.idConv "
                             + " WHERE m.idConv = ? "
                             + " ORDER BY m.fechaIni DESC, m.idMessageRemote DESC"
                             + " LIMIT ?";

                c = mDb.rawQuery(sql, new String[] { idconv + "", numMensajes + "" });

                while (c.moveToNext()) {
                    Mensaje msg = new Mensaje();
                    msg.setIdMessage(c.getInt(c.getColumnIndex("idMessage")));
                    msg.setIdConv(c.getInt(c.getColumnIndex("idConv")));
                    msg.setUsuarioOrigen(c.getInt(c.getColumnIndex("usuario_origen")));
                    msg.setMessage(c.getString(c.getColumnIndex("message")));
                    msg.setFecha(c.getString(c.getColumnIndex("fecha")));
                    msg.setLeido(c.getString(c.getColumnIndex("leido")));
                    msg.setTipo(c.getString(c.getColumnIndex("tipo")));
                    msg.setIdMessageRemote(c.getInt(c.getColumnIndex("idMessageRemote")));
                    msg.setNick(c.getString(c.getColumnIndex("nick")));
                    msg.setFechaVis(c.getString(c.getColumnIndex("fechaIni")));
                    msg.setMd5File(c.getString(c.getColumnIndex("md5File")));
                    msg.setMd5Thumb(c.getString(c.getColumnIndex("md5Thumb")));
                    msgList.add(0, msg);
                }

                return msgList;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readMensajes: " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }

            return msgList;
        }
    }

    /**
     * Obtiene los mensajes multimedia de un chat
     */
    public ArrayList<Mensaje> readMediaMensajes(int idconv) {
        // Returns all messages of tipo 1 or 2 in a chat, with no limit. They come oldest first,
        // through the same reverse-and-prepend step as readMensajes.
        synchronized (lock) {
            open();
            Cursor c = null;

            ArrayList<Mensaje> msgList = new ArrayList<Mensaje>();

            try {
                String sql = "SELECT m.* , cc.nick FROM message m "
                             + " LEFT OUTER JOIN conv_contacto cc ON m.usuario_origen = cc.idContacto AND m.idConv = cc.idConv "
                             + " WHERE m.idConv = ? AND m.tipo in (1,2) "
                             + " ORDER BY m.fechaIni DESC, m.idMessageRemote DESC;";

                c = mDb.rawQuery(sql, new String[] { idconv + "" });

                while (c.moveToNext()) {
                    Mensaje msg = new Mensaje();
                    msg.setIdMessage(c.getInt(c.getColumnIndex("idMessage")));
                    msg.setIdConv(c.getInt(c.getColumnIndex("idConv")));
                    msg.setUsuarioOrigen(c.getInt(c.getColumnIndex("usuario_origen")));
                    msg.setMessage(c.getString(c.getColumnIndex("message")));
                    msg.setFecha(c.getString(c.getColumnIndex("fecha")));
                    msg.setLeido(c.getString(c.getColumnIndex("leido")));
                    msg.setTipo(c.getString(c.getColumnIndex("tipo")));
                    msg.setIdMessageRemote(c.getInt(c.getColumnIndex("idMessageRemote")));
                    msg.setNick(c.getString(c.getColumnIndex("nick")));
                    msg.setFechaVis(c.getString(c.getColumnIndex("fechaIni")));
                    msg.setMd5File(c.getString(c.getColumnIndex("md5File")));
                    msg.setMd5Thumb(c.getString(c.getColumnIndex("md5Thumb")));
                    msgList.add(0, msg);
                }

                return msgList;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readMensajes: " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }

            return msgList;
        }
    }

    /**
     * Verifica si un mensaje ya existe en una conversación
     */
    public boolean checkMensaje(Integer idConv, Integer origen, String msg, String idMessageRemote, String fecha) {
        // Reports whether a message with the same remote id, chat, sender and text already exists.
        // Errors are logged at info level and give false, which insertMensaje treats as no
        // duplicate.
        synchronized (lock) {
            Cursor c = null;
            open();
            try {

                String sql = "SELECT count(idMessage) nums "
                             + " FROM message "
                             + " WHERE "
                             + "\tidMessageRemote=? "
                             + "\tAND idConv=? "
                             + "\tAND usuario_origen=? "
                             + "\tAND message=? ";

                // The bind values must follow the placeholder order: remote id, chat, sender,
                // text.
                c = mDb.rawQuery(sql, new String[] { idMessageRemote, idConv.toString(), origen.toString(), msg });

                if (!c.moveToNext()) return false;

                int nums = c.getInt(c.getColumnIndex("nums"));

                return nums > 0;

            } catch (Exception e) {
                C2WLog.i("CysaVik", "Imposible verificar duplicado msg: " + e);
            } finally {
                if (c != null) c.close();
            }

            return false;
        }
    }

    /**
     * Elimina el mensaje
     */
    public void deleteMensaje(Mensaje mensaje) {
        // Deletes one message by local idMessage; SQL errors propagate and the handle is left
        // open.
        synchronized (lock) {
            open();
            mDb.delete("message", "idMessage = ?", new String[] { mensaje.getIdMessage() + "" });
        }
    }

    /**
     * Obtiene los contactos activos registrados localmente
     */
    public HashMap<String, Contacto> readContactos() {
        // With no chat id, every contact with estado '0' is considered, not only chat members.
        return readContactos(null);
    }

    /**
     * Obtiene los contactos registrados localmente y asociados a la conversación enviada por parametro
     */
    public HashMap<String, Contacto> readContactos(String idChat) {
        // Returns contacts with estado '0', keyed by code. Given a chat id, it returns only
        // contacts with an active membership row in that chat. Codes ending in
        // @groups.messaging.example are left out, as is the contact whose getId equals the current
        // user's getId. A row that throws while it is mapped or filtered, for example on a null
        // code, is skipped and the rest continue. The handle is left open.
        synchronized (lock) {

            open();
            Cursor result = null;
            HashMap<String, Contacto> hshContactos = new HashMap<String, Contacto>();

            try {

                if (idChat == null) {

                    String sql = "SELECT contacto.idContacto, nombre, personID, telefono, estado_app,"
                                 + "codigo, fecha_conexion, phoneLabel, capabilities, avatar, closable, bidirectional, contactVisible, groupable "
                                 + "FROM contacto "
                                 + " WHERE estado = '0'";

                    result = mDb.rawQuery(sql, null);

                } else {

                    String sql = "SELECT contacto.idContacto, nombre, personID, telefono, estado_app,"
                                 + "codigo, fecha_conexion, phoneLabel, capabilities, avatar, closable, bidirectional, contactVisible, groupable "
                                 + "FROM contacto "
                                 + " INNER JOIN conv_contacto"
                                 + " ON contacto.idContacto = conv_contacto.idContacto"
                                 + " WHERE estado = '0'"
                                 + "\tAND conv_contacto.idConv = ? "
                                 + "\tAND conv_contacto.activo = " + 1;

                    result = mDb.rawQuery(sql, new String[] { idChat });
                }

                while (result.moveToNext()) {
                    try {

                        Contacto contactoRec = new Contacto();
                        contactoRec.setIdContacto((int) result.getDouble(result.getColumnIndex("idContacto")));
                        // estadoConexion is not among the selected columns, so each loaded contact
                        // gets an empty string.
                        contactoRec.setEstadoConexion("");
                        contactoRec.setNombre(result.getString(result.getColumnIndex("nombre")));
                        contactoRec.setEstadoApp(result.getString(result.getColumnIndex("estado_app")));
                        contactoRec.setFechaConexion(result.getString(result.getColumnIndex("fecha_conexion")));
                        contactoRec.setPersonId((int) result.getDouble(result.getColumnIndex("personID")));
                        contactoRec.setPhoneLabel(result.getString(result.getColumnIndex("phoneLabel")));
                        contactoRec.setTelefono(result.getString(result.getColumnIndex("telefono")));
                        contactoRec.setCodigo(result.getString(result.getColumnIndex("codigo")));
                        contactoRec.setCapabilities(result.getString(result.getColumnIndex("capabilities")));
                        contactoRec.setAvatar(result.getString(result.getColumnIndex("avatar")));
                        contactoRec.setClosable((int) result.getDouble(result.getColumnIndex("closable")));
                        contactoRec.setBidirectional((int) result.getDouble(result.getColumnIndex("bidirectional")));
                        contactoRec.setContactVisible((int) result.getDouble(result.getColumnIndex("contactVisible")));
                        contactoRec.setGroupable((int) result.getDouble(result.getColumnIndex("groupable")));

                        // Se excluyen los grupos y el propio usuario
                        if (!contactoRec.getCodigo().endsWith("@groups.messaging.example")
                            && contactoRec.getId() != ChadApplication.INSTANCE.getUser_2().getId()) {

                            // When two rows share a code, only the last one read is kept.
                            hshContactos.put(contactoRec.getCodigo(), contactoRec);
                        }

                    } catch (Exception e) {
                        // Siguiente registro
                    }
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readContactos: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            return hshContactos;
        }
    }

    /**
     * Registra el usuario
     */
    public void registerUser(Usuario tuser) {
        // Keeps a single user row: every usuario row is deleted before the new one is inserted,
        // and validateUser reads only the first row. The delete runs outside the try, so its
        // errors reach the caller, while insert errors are only logged. If the insert fails, the
        // table stays empty and validateUser then returns null. The handle is left open.
        synchronized (lock) {
            open();
            mDb.delete("usuario", null, null);
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("id", tuser.getUserId());
                cValues.put("telefono", tuser.getUserPhone());
                cValues.put("pais", tuser.getUserPais());
                cValues.put("codigo", tuser.getCodigo());
                cValues.put("cod_pais", tuser.getCodPais());
                cValues.put("nombre", tuser.getNombre());
                cValues.put("estadoApp", tuser.getEstado());
                cValues.put("codigo_validacion", tuser.getCodigoValidacion());
                cValues.put("registrado", tuser.getRegistrado());
                cValues.put("seq_id", tuser.getSequentialId());
                cValues.put("user_currency", tuser.getUserCurrency());
                cValues.put("avatar", tuser.getAvatar());
                cValues.put("sonar_caja_reg", tuser.getSonarCajaReg());
                cValues.put("parametros", tuser.getParametros());

                mDb.insert("usuario", null, cValues);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error inserting Chat: " + e.getMessage());
            }
        }
    }

    /**
     * Actualizar las visualizaciones de la campaña
     */
    private void updateVisualizacionesCampana(int idCampana) {

        // Recomputes a campaign's view count from the tipo of each of its saldo rows and stores
        // the getImpactNumber result in campana.visualizaciones. The rows are taken in the order
        // SQLite returns them, since the query has no ORDER BY. The method neither calls open()
        // nor closes, so its caller must already have opened the handle.
        String sql = "SELECT tipo FROM saldo WHERE campana = ? ";
        Cursor results = null;

        synchronized (lock) {
            try {

                results = mDb.rawQuery(sql, new String[] { Integer.toString(idCampana) });

                ArrayList<Integer> tiposImpacto = new ArrayList<Integer>();

                while (results.moveToNext()) {
                    tiposImpacto.add(results.getInt(results.getColumnIndex("tipo")));
                }

                int impactNumber = getImpactNumber(tiposImpacto);
                setVisualizacionesCampana(idCampana, impactNumber);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateVisualizacionesCampana: " + e.getMessage());
            } finally {
                if (results != null) results.close();
            }
        }
    }

    /**
     * Devuelve el número de impactos
     */
    private int getImpactNumber(ArrayList<Integer> tiposImpacto) {

        // Counts positions that start or continue a run: position 0, any value equal to the one
        // before it, and a 0 that follows a 1. For types 0, 0, 1, 0, 1, 1, the count rises at
        // positions 0, 1, 3 and 5, giving 4; an empty list gives 0. The equality test between two
        // neighbouring boxed Integers compares references. For autoboxed values from -128 to 127
        // this matches value equality, because those come from the Integer cache.
        int impactNumber = 0;

        for (int i = 0; i < tiposImpacto.size(); i++) {

            if (i == 0 || tiposImpacto.get(i - 1) == tiposImpacto.get(i)
                || (tiposImpacto.get(i - 1) == 1
                    && tiposImpacto.get(i) == 0)) {
                impactNumber++;
            }
        }

        return impactNumber;
    }

    /**
     * Actualiza el número de visualizaciones
     */

    private void setVisualizacionesCampana(int idCampana, int visualizaciones) {

        // Writes the count through execSQL with bound arguments. No open() is done here, so the
        // handle must already be open.
        synchronized (lock) {

            try {

                mDb.execSQL("UPDATE campana SET visualizaciones = ? WHERE id = ?",
                    new Object[] { visualizaciones, idCampana });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateVisualizacionCampana: " + e.getMessage());
            }
        }
    }

    /**
     * Insertar saldo de campaña
     */
    private int insertSaldo(int idCampana, String tipo, String fecha, long idServidor) {

        // Inserts one saldo row and returns its row id, or -1 on failure. It takes no lock and
        // calls no open(); insertImpactos provides both. A null fecha is replaced with the current
        // time in yyyy-MM-dd HH:mm:ss form.
        int id = -1;

        try {

            SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);

            ContentValues cValues = new ContentValues();
            cValues.put("campana", idCampana);
            cValues.put("tipo", tipo);
            cValues.put("id_apunte_servidor", idServidor);
            cValues.put("fecha", fecha == null ? TO_DB_DTT.format(new Date()) : fecha.toString());

            id = (int) mDb.insert("saldo", null, cValues);

        } catch (Exception e) {

            C2WLog.e("CysaVik", "Error in insertMensaje: " + e.getMessage());
        }

        return id;
    }

    /**
     * Obtiene el listado de meses y años
     */
    public HashMap<String, HashMap<String, String>> getListadoMeses(String codigoCapa) {
        // Builds a map from year to month for the months that have payouts. Each distinct
        // strftime('%m-%Y', date) value, such as 03-YYYY, is split into month and year, giving
        // dic[year][month] = that MM-YYYY text. HashMaps keep no order, so the ORDER BY does not
        // reach the caller. Any error returns null, including a date that strftime cannot read and
        // so yields NULL. The handle is left open.
        synchronized (lock) {
            open();
            Cursor results = null;
            String sql = "";
            try {

                sql = "SELECT DISTINCT strftime('%m-%Y', date) as grupo " +
                      "FROM retribuciones ORDER BY date DESC;";

                results = mDb.rawQuery(sql, null);

                HashMap<String, HashMap<String, String>> dic = new HashMap<String, HashMap<String, String>>();

                while (results.moveToNext()) {
                    String resultado = results.getString(results.getColumnIndex("grupo"));
                    // Splitting on the dash gives month then year, so temp[0] is the month and
                    // temp[1] the year.
                    String[] temp = resultado.split("-");

                    String year = temp[1];
                    String month = temp[0];

                    // A year seen for the first time gets a new month map. Later months of the
                    // same year are added to that map, and a repeated month is ignored.
                    if (!dic.containsKey(year)) {
                        HashMap<String, String> listMonths = new HashMap<String, String>();
                        listMonths.put(month, resultado);
                        dic.put(year, listMonths);
                    } else {
                        HashMap<String, String> listMonths = dic.get(year);
                        if (!listMonths.containsKey(month)) {
                            listMonths.put(month, resultado);
                            dic.put(year, listMonths);
                        }
                    }
                }

                Calendar cal = GregorianCalendar.getInstance();
                Integer curYear = cal.get(Calendar.YEAR);
                // When the current year already has payouts, the current month is added even if it
                // has none. The lookup uses the unpadded month number while stored keys are
                // zero-padded, so for months 1 to 9 the check misses and put writes the padded
                // key. In month 3, containsKey("3") is false and "03" maps to "03-" plus the year,
                // the same value a stored month would have.
                if (dic.containsKey(curYear.toString())) {
                    HashMap<String, String> curMonths = dic.get(curYear.toString());
                    Integer curMonth = cal.get(Calendar.MONTH) + 1;
                    if (!curMonths.containsKey(curMonth.toString())) {

                        String tempMonth = curMonth.toString().length() == 1 ? "0" + curMonth.toString() : curMonth.toString();
                        curMonths.put(tempMonth, tempMonth + "-" + curYear.toString());
                    }
                }

                return dic;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in gestionarCampanas: " + e.getMessage());
            } finally {
                if (results != null) results.close();
            }

            return null;
        }
    }

    /**
     * Obtiene los Paises orden ASC
     */
    public HashMap<String, Pais> readPaises() {
        // Loads countries keyed by cod. Each name comes from the string resource country_name_
        // plus the code when getStringResourceByName finds one, and otherwise from the stored
        // nombre. The map keeps no order, so ORDER BY nombre does not reach the caller. The handle
        // is closed in finally.
        synchronized (lock) {
            open();
            HashMap<String, Pais> pList = new HashMap<String, Pais>();
            Cursor result = null;
            try {

                String sql = "SELECT id, cod, nombre, prefijo " +
                             "FROM pais ORDER by nombre ASC";

                result = mDb.rawQuery(sql, null);

                Pais p;

                while (result.moveToNext()) {
                    String cod = result.getString(result.getColumnIndex("cod"));
                    String nam = ChadApplication.INSTANCE.getStringResourceByName("country_name_" + cod);
                    if (nam == null) nam = result.getString(result.getColumnIndex("nombre"));

                    p = new Pais();
                    p.setIdPais(result.getString(result.getColumnIndex("id")));
                    p.setCod(cod);
                    p.setNombre(nam);
                    p.setPrefijo(result.getString(result.getColumnIndex("prefijo")));

                    pList.put(p.getCod(), p);
                }

                return pList;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in readPaises: " + e.getMessage());
            } finally {
                if (result != null) result.close();
                close();
            }

            return pList;
        }
    }

    /**
     * Actualiza los parametros informativos del usuario
     */
    public void updateUserPersonalInfo(int newInfo) {
        // Sets parametros on every usuario row, which registerUser keeps to one; validateUser
        // reads it back as an int.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("parametros", newInfo);

                mDb.update("usuario", cValues, null, null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateUserPersonalInfo: " + e.getMessage());
            }
        }
    }

    /**
     * Actualiza el estado del contacto
     */
    public void updateEstadoContacto(Contacto contacto) {
        // Updates only estado_app and fecha_conexion of the contact with this idContacto, leaving
        // its other columns alone.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("estado_app", contacto.getEstadoApp());
                cValues.put("fecha_conexion", contacto.getFechaConexion());

                mDb.update("contacto", cValues, "idContacto = ?", new String[] { contacto.getIdContacto() + "" });

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateEstadoContacto: " + e.getMessage());
            }
        }
    }

    /**
     * Colocar el usuario como registrado en la base de datos
     */
    public void updateRegistrado() {
        // Sets registrado to 1 on every usuario row through a compiled statement; validateUser
        // reads the column back as a string. The handle is closed afterwards.
        synchronized (lock) {

            open();

            try {

                SQLiteStatement st = mDb.compileStatement(
                    "UPDATE usuario SET " +
                    "registrado = 1;");

                st.execute();
            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in updateRegistrado: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Actualiza la moneda del usuario
     */
    public void updateUserCurrency(String currency) {

        // A null currency makes the call a no-op: no lock is taken and no handle is opened.
        if (currency != null) {
            synchronized (lock) {

                open();

                try {

                    SQLiteStatement st = mDb.compileStatement(
                        "UPDATE usuario SET " +
                        "user_currency = ?;");
                    st.bindString(1, currency);

                    st.execute();
                } catch (Exception e) {
                    C2WLog.e("CysaVik", "Error in updateUserCurrency: " + e.getMessage());
                } finally {
                    close();
                }
            }
        }
    }

    /**
     * Insertar mensaje log en la tabla de log
     */
    public void insertLogMessage(String message) {
        // Appends a log row whose fecha is Date.toString() text. That is not the sortable
        // yyyy-MM-dd HH:mm:ss layout used for the other tables. The handle is closed afterwards.
        synchronized (lock) {
            open();

            try {

                ContentValues cValues = new ContentValues();
                cValues.put("mensaje", message);
                cValues.put("fecha", new Date().toString());

                mDb.insert("logmensajes", null, cValues);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in insertLogMessage: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Gestiona el texto para compartir la app
     */
    public void gestionTextoCompartirApp(String textoCompartir) {
        // Updates parametros row 2 only if it exists; nothing is inserted when it is missing.
        // getTextoCompartirApp reads the same id back.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("valor", textoCompartir);

                mDb.update("parametros", cValues, "id_parametro = 2", null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in gestionTextoCompartirApp: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Gestiona el texto para compartir el saldo
     */
    public void gestionTextoCompartirSaldo(String textoCompartir) {
        // Same as gestionTextoCompartirApp, but for parametros row 3; the handle is left open
        // here.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("valor", textoCompartir);

                mDb.update("parametros", cValues, "id_parametro = 3", null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in gestionTextoCompartirSaldo: " + e.getMessage());
            }
        }
    }

    /**
     * valor.toString() runs before the String overload's null check, so a null valor throws
     * NullPointerException here instead of being ignored.
     */
    public void gestionParametro(AppConstants.PARAMETRO parametro, Integer valor) {
        gestionParametro(parametro, valor.toString());
    }

    /**
     * Gestiona un parametro de tipo texto
     */
    public void gestionParametro(AppConstants.PARAMETRO parametro, String valor) {

        // Writes a parameter with REPLACE, using the enum ordinal as id_parametro and its name as
        // nombre, so getParametroValue can find it by either. The ordinal is the stored key:
        // reordering PARAMETRO constants changes which row each constant maps to. These ordinals
        // share one id space with the fixed rows 2, 3 and 4 written elsewhere. A null valor makes
        // the call a no-op.
        if (parametro.name() != null && valor != null) {
            synchronized (lock) {
                open();
                try {

                    ContentValues cValues = new ContentValues();
                    cValues.put("id_parametro", parametro.ordinal());
                    cValues.put("nombre", parametro.name());
                    cValues.put("valor", valor);

                    mDb.replace("parametros", null, cValues);

                } catch (Exception e) {
                    C2WLog.e("CysaVik", "Error in gestionParametro: p: " + parametro.name() + " s: " + valor + e.getMessage());
                }
            }
        }
    }

    /**
     * Gestiona el saldo máximo mensual
     */
    public void gestionSaldoMaximoMensual(double saldo) {
        // Stores the monthly maximum in parametros row 4 as a number; nothing happens when that
        // row does not exist.
        synchronized (lock) {
            open();
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("valor", saldo);

                mDb.update("parametros", cValues, "id_parametro = 4", null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in gestionSaldoMaximoMensual: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Gestiona el listado de valores de los impactos
     */
    public void gestionValorImpactos(ArrayList<ValorImpacto> alValorImpacto) {
        // Writes each value in turn through replaceValorImpacto while holding the lock once.
        // replaceValorImpacto locks again, which the reentrant monitor allows.
        synchronized (lock) {
            open();

            for (ValorImpacto v : alValorImpacto) replaceValorImpacto(v);
        }
    }

    /**
     * Reemplaza el valor de los impactos
     */
    private void replaceValorImpacto(ValorImpacto valor) {
        // Uses REPLACE against the table's uniqueness constraints. saldo is not supplied, so a
        // replaced row gets the column default for saldo rather than keeping its old balance.
        synchronized (lock) {
            try {

                ContentValues cValues = new ContentValues();
                cValues.put("id_valor_impacto", valor.getIdValorImpacto());
                cValues.put("grupo", valor.getGrupo());
                cValues.put("valor_publi", valor.getValorPubli());
                cValues.put("valor_publi_amp", valor.getValorPubliAmp());

                mDb.replace("valor_impacto", null, cValues);

            } catch (Exception e) {

                C2WLog.e("CysaVik", "Error replaceValorImpacto: " + e.getMessage());
            }
        }
    }

    /**
     * Obtiene el texto para compartir la app
     */
    public String getTextoCompartirApp() {
        // Looks up the text 2, which matches id_parametro 2, the row that gestionTextoCompartirApp
        // updates.
        return getParametroValue("2");
    }

    public String getParametroValue(AppConstants.PARAMETRO param) {
        // The enum's ordinal is the id that gestionParametro stores.
        return getParametroValue(Integer.valueOf(param.ordinal()));
    }

    public String getParametroValue(Integer param) {
        return getParametroValue(param.toString());
    }

    /**
     * Obtiene el valor segun id o nombre de parametro
     */
    private String getParametroValue(String parametro) {
        // Returns valor from the first row whose id_parametro or nombre equals the given text.
        // Returns null when none matches or on error. The handle is left open.
        synchronized (lock) {
            open();
            Cursor result = null;
            try {

                String sql = "SELECT valor FROM parametros " +
                             "WHERE id_parametro = ?" +
                             "\tOR nombre = ?";

                result = mDb.rawQuery(sql, new String[] { parametro, parametro });

                if (!result.moveToNext()) return null;

                return result.getString(result.getColumnIndex("valor"));

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in getParametroValue: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            return null;
        }
    }

    /**
     * Elimina todos los datos del Usuario
     */
    public void deleteUser() {
        // Passes the current handle to the helper's regenerateDb without calling open() first, so
        // it receives mDb in whatever state the last method left it.
        synchronized (lock) {
            this.mDbHelper.regenerateDb(mDb);
        }
    }

    /**
     * Inserta el listado de impactos del servidor
     */
    public void insertImpactos(List<Impacto> impactos) {
        // Replaces all stored impacts. deleteImpactos first clears saldo and zeroes
        // valor_impacto.saldo, then each impact is inserted as a saldo row with its type as text.
        // The lock is taken and released for each item, so other threads' calls can run between
        // inserts. open() also runs per item, giving each insert a fresh handle. An empty list
        // leaves saldo empty.
        deleteImpactos();

        for (Impacto i : impactos) {
            synchronized (lock) {
                open();
                insertSaldo(i.getIdCampana(), Integer.toString(i.getType()), i.getDateFormatted(), i.getIdServidor());
            }
        }
    }

    /**
     * Eliminar todos los impactos
     */
    private void deleteImpactos() {
        // Deletes every saldo row and sets saldo to 0 on every valor_impacto row; errors propagate
        // to the caller.
        synchronized (lock) {
            open();
            mDb.delete("saldo", null, null);

            ContentValues cValues = new ContentValues();
            cValues.put("saldo", 0);

            mDb.update("valor_impacto", cValues, null, null);
        }
    }

    /**
     * Obtiene el listado de valores de los impactos y los actualiza con el saldo a cero
     */
    public void actualizarValorImpacto() {
        // Resets every valor_impacto saldo to 0 by reading all rows and writing each back by id.
        // Rows are collected in a map keyed by grupo, so when several rows share a grupo, only the
        // last one read is written back.
        synchronized (lock) {

            open();
            HashMap<String, ValorImpacto> hshValores = new HashMap<String, ValorImpacto>();
            Cursor result = null;
            try {

                String sql = "SELECT id_valor_impacto,valor_publi,grupo, valor_publi_amp, saldo FROM valor_impacto";

                result = mDb.rawQuery(sql, null);

                ValorImpacto p;

                while (result.moveToNext()) {

                    p = new ValorImpacto();
                    p.setIdValorImpacto(result.getInt(result.getColumnIndex("id_valor_impacto")));
                    p.setValorPubli(result.getDouble(result.getColumnIndex("valor_publi")));
                    p.setValorPubliAmp(result.getDouble(result.getColumnIndex("valor_publi_amp")));
                    p.setGrupo(result.getString(result.getColumnIndex("grupo")));
                    p.setSaldo(0);

                    hshValores.put(p.getGrupo(), p);
                }

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in getValorImpacto: " + e.getMessage());
            } finally {
                if (result != null) result.close();
            }

            // open() runs again before the writes, giving a fresh handle; the handle stays open
            // afterwards.
            open();

            for (ValorImpacto valor : hshValores.values()) {

                try {

                    ContentValues cValues = new ContentValues();
                    cValues.put("grupo", valor.getGrupo());
                    cValues.put("valor_publi", valor.getValorPubli());
                    cValues.put("valor_publi_amp", valor.getValorPubliAmp());
                    cValues.put("saldo", valor.getSaldo());

                    mDb.update("valor_impacto", cValues,
                        "id_valor_impacto=?",
                        new String[] { valor.getIdValorImpacto() + "" });

                } catch (Exception e) {
                    C2WLog.e("CysaVik", "Error in updateValorImpacto: " + e.getMessage());
                }
            }
        }
    }

    // ****************************************************************************
    // Retribuciones
    // ****************************************************************************
    public void removeCampana(Integer campanaId) {
        // Deletes the campaign with this id and closes the handle; saldo rows for that campaign
        // are not touched.
        synchronized (lock) {
            open();
            try {
                mDb.delete("campana", "id = ?", new String[] { campanaId + "" });
            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in removeCampana: " + e.getMessage());
            } finally {
                close();
            }
        }
    }

    /**
     * Writes each payout with REPLACE, its date in yyyy-MM-dd HH:mm:ss form. forced is not set, so
     * these rows carry the column default, and getLastRetribution filters on that column. A row
     * SQLite rejects is logged as a warning and the loop continues. An exception while formatting
     * a date ends the whole batch through the outer catch.
     */
    public void addRetribucion(ArrayList<Retribucion> cList) {
        try {
            synchronized (lock) {
                open();

                SimpleDateFormat DATE_DB_FORMAT = new SimpleDateFormat(to_db_dtt_format);

                for (Retribucion c : cList) {
                    ContentValues cValues = new ContentValues();
                    cValues.put("date", DATE_DB_FORMAT.format(c.getFecha()));
                    cValues.put("value", c.getValue());

                    try {
                        mDb.replace("retribuciones", null, cValues);
                    } catch (Exception e) {
                        C2WLog.w("CysaVik", "Retribución invalida: " + c.getFecha());
                    }
                }
            }

        } catch (Exception e) {
            String errMsg = "addRetribucion: " + e.getMessage();
            C2WLog.e("CysaVik", errMsg);
        }
    }

    /**
     * Agregar una retribución forzada (CPD)
     */
    public void addCPDRetribucion(Retribucion c) {
        // Stores one payout marked forced = 1. getLastRetribution skips such rows, while
        // getRetribution and listRetribucion include them. A null payout is ignored.
        if (c != null) {
            synchronized (lock) {
                open();

                SimpleDateFormat DATE_DB_FORMAT = new SimpleDateFormat(to_db_dtt_format);

                ContentValues cValues = new ContentValues();
                cValues.put("date", DATE_DB_FORMAT.format(c.getFecha()));
                cValues.put("value", c.getValue());
                cValues.put("forced", 1);

                try {
                    mDb.replace("retribuciones", null, cValues);
                } catch (Exception e) {
                    C2WLog.w("CysaVik", "addCPDRetribucion - Retribución invalida: " + c.getFecha());
                }
            }
        }
    }

    /**
     * Deletes every payout; any error is dropped without logging.
     */
    public void cleanRetribucion() {
        synchronized (lock) {
            open();
            try {
                mDb.delete("retribuciones", null, null);
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the greatest date text among payouts with forced = 0, or null on error. MAX works on
     * the text because the stored layout sorts in time order.
     */
    public String getLastRetribution() {
        synchronized (lock) {
            open();
            String lastRetribution = null;
            Cursor c = null;

            try {

                // Las retribuciones forzadas no cuentan como última retribución
                String sql = "SELECT MAX(date) as date FROM retribuciones WHERE forced = 0";

                c = mDb.rawQuery(sql, null);

                Retribucion r = new Retribucion();

                if (!c.moveToNext()) return lastRetribution;

                lastRetribution = c.getString(c.getColumnIndex("date"));

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in getLastRetribution: " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }

            return lastRetribution;
        }
    }

    /**
     * Sums all payouts, forced ones included.
     */
    public double getRetribution() {
        return getRetribution(null);
    }

    /**
     * Sums payout values, optionally for one month given as MM-YYYY, the same text getListadoMeses
     * produces. Errors and a missing row give 0.0.
     */
    public double getRetribution(String yearMonth) {
        synchronized (lock) {

            open();
            double retribution = 0.0;
            Cursor c = null;

            try {

                String sql = "SELECT sum(value) total FROM " +
                             "retribuciones " +
                             (yearMonth == null ? "" : " WHERE strftime('%m-%Y', date) = ?");

                c = mDb.rawQuery(sql, yearMonth == null ? null : new String[] { yearMonth });

                if (!c.moveToNext()) return retribution;

                retribution = c.getDouble(c.getColumnIndex("total"));

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in getRetribution: " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }

            return retribution;
        }
    }

    /**
     * Lists one month's payouts, given as MM-YYYY, oldest first. Only date and value are mapped,
     * so forced is not carried over. On an error, the payouts collected before it are returned.
     */
    public ArrayList<Retribucion> listRetribucion(String yearMonth) {
        synchronized (lock) {
            open();
            ArrayList<Retribucion> list = new ArrayList<Retribucion>();

            Cursor c = null;

            try {

                String sql = "select * FROM retribuciones " +
                             "\tWHERE strftime('%m-%Y', date) = ? " +
                             " ORDER BY date ASC";

                c = mDb.rawQuery(sql, new String[] { yearMonth });

                while (c.moveToNext()) {

                    Retribucion r = new Retribucion();
                    r.setFecha(c.getString(c.getColumnIndex("date")));
                    r.setValue(c.getDouble(c.getColumnIndex("value")));
                    list.add(r);
                }

            } catch (Exception e) {

                C2WLog.e("CysaVik", "Error in listRetribucion: " + e.getMessage());

            } finally {

                if (c != null) c.close();
            }

            return list;
        }
    }

    // ****************************************************************************
    // Campanas
    // ****************************************************************************
    public String privateListCampaigns(ChadApplication application) {
        // Returns the id-version pairs of every campaign, each followed by a comma, in the order
        // SQLite returns them. Campaigns 7 at version 2 and 9 at version 1 give 7-2,9-1, with the
        // trailing comma. An empty table or an error gives an empty string.
        synchronized (lock) {
            open();
            String ret = "";

            Cursor c = null;

            try {

                // || is SQLite string concatenation. The double-quoted "-" is taken as a string
                // literal because no column has that name.
                c = mDb.rawQuery("SELECT id||\"-\"||version as idVer FROM campana", null);

                while (c.moveToNext()) {
                    ret += c.getString(c.getColumnIndex("idVer")) + ",";
                }

                return ret;

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error in privateListCampaigns: " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return "";
        }
    }

    /**
     * Updates seq_id on every usuario row; the handle is left open.
     */
    public void updateSequential(Usuario user) {
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("seq_id", user.getSequentialId());

                mDb.update("usuario", cValues, null, null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error updating user: " + e.toString());
            }
        }
    }

    /**
     * Same single-row update, for avatar.
     */
    public void updateUserAvatar(Usuario user) {
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("avatar", user.getAvatar());

                mDb.update("usuario", cValues, null, null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error updating user avatar: " + e.toString());
            }
        }
    }

    /**
     * Writes estadoapp, which is the estadoApp column that validateUser reads, because SQLite
     * column names ignore case.
     */
    public void updateUserStatus(Usuario user) {
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("estadoapp", user.getEstado());

                mDb.update("usuario", cValues, null, null);

            } catch (Exception e) {
                C2WLog.e("CysaVik", "Error updating user status: " + e.toString());
            }
        }
    }

    /**
     * Updates the user's nombre and closes the handle afterwards.
     */
    public void updatePerfil(String nombre) {
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("nombre", nombre);

                mDb.update("usuario", cValues, null, null);

            } catch (Exception e) {

                C2WLog.e("CysaVik", "Error in updatePerfil: " + e.getMessage());

            } finally {

                close();
            }
        }
    }

    /**
     * Actualiza el número de mensajes sin leer
     */
    public void updateNumMensajesChat(Conversacion chat) {

        // Writes only the unread count and idMensaje for the chat, leaving its other columns as
        // they are. updateChat writes the same two columns along with the rest.
        synchronized (lock) {
            open();

            try {
                ContentValues cValues = new ContentValues();
                cValues.put("num_mensajes_sin_leer", chat.getNumMensajesSinLeer());
                cValues.put("idMensaje", chat.getIdUltimoMensajeLeido());

                mDb.update("chats",
                    cValues,
                    "idConv=?",
                    new String[] { chat.getIdConv() + "" });

            } catch (Exception e) {

                C2WLog.e("CysaVik", "Error updating Num Messages Chat: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the enum constant's toString without touching the database, unlike
     * getParametroValue, which reads the stored value.
     */
    public String getParametro(AppConstants.PARAMETRO param) {
        return param.toString();
    }

    /**
     * Verifica si el contacto ya existe en un grupo
     */
    public boolean existContactInGroupChat(Contacto c) {

        // Reports whether the contact has an active membership row in any chat, whatever the
        // chat's type. A count of 0 gives false, and so does an error, which is logged at info
        // level.
        boolean resultado = false;

        synchronized (lock) {

            Cursor result = null;

            open();

            try {

                String sql = "SELECT count(*) nums "
                             + " FROM conv_contacto cv "
                             + " WHERE "
                             + "cv.activo = 1 "
                             + " AND idContacto=? ";

                result = mDb.rawQuery(sql, new String[] { c.getIdContacto() + "" });

                if (!result.moveToNext()) return false;

                int nums = result.getInt(result.getColumnIndex("nums"));

                return nums > 0;

            } catch (Exception e) {
                C2WLog.i("CysaVik", "Error validando contacto existContactInGroupChat: " + e);
            } finally {
                if (result != null) result.close();
            }
        }

        return resultado;
    }

    /**
     * Verifica si el contacto ya existe en el grupo
     */
    public boolean existContactInGroupChatForConversation(Contacto c, String idConv) {

        // Same check, limited to one chat given as a text id. Returns true when at least one
        // active row matches, and false when none does or on error.
        synchronized (lock) {

            open();
            boolean vResponse = false;

            try {

                String sql = "SELECT * "
                             + " FROM conv_contacto "
                             + " WHERE "
                             + "activo = 1 "
                             + " AND idContacto=? "
                             + " AND idConv=? ";

                Cursor result = mDb.rawQuery(sql, new String[] { c.getIdContacto() + "", idConv });

                if (result.moveToNext()) {
                    vResponse = true;
                }

            } catch (Exception e) {
                C2WLog.i("CysaVik", "Error validando contacto existContactInGroupChat: " + e);
                return false;
            }

            return vResponse;
        }
    }

    /**
     * Obtiene la versión de la base de datos
     */
    public int getVersionDB() {

        // Returns the database's stored schema version through getVersion, or -1 if reading it
        // throws; the handle stays open.
        synchronized (lock) {

            open();
            int version = -1;

            try {

                version = mDb.getVersion();

            } catch (Exception e) {

                C2WLog.i("CysaVik", "Error validando contacto existContactInGroupChat: " + e);
            }

            return version;
        }
    }

}
