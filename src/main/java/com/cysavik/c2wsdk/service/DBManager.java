package com.cysavik.c2wsdk.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.beans.Event;
import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.database.ChadSqlLiteHelper;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.cysavik.c2wsdk.utils.DownloadUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every method that reads or writes the database synchronizes on this one static lock, so only one
 * query runs at a time across all callers and the shared mDb connection is never swapped while in
 * use.
 */
public class DBManager {
	public static final Object lock = new Object();

	// Acceso a la base de datos
	private Context context;
	private ChadSqlLiteHelper mDbHelper;
	private SQLiteDatabase mDb;

	// Formatos de fecha
	private String to_db_dtt_format = "yyyy-MM-dd HH:mm:ss";
	private String STRFTIME_format = "yyyy-MM-dd";

	/**
	 * Instancia de la base de datos.
	 */
	private static DBManager INSTANCE = null;

	/**
	 * Singleton de la clase.
	 * 
	 * @param context
	 *            Contexto de la aplicación.
	 * @return Instancia de la base de datos
	 */
	public static DBManager getInstance(Context context) {
		// The instance is created lazily on the first call and then reused. Later calls ignore
		// their context argument, and the manager keeps the first one for the helper.
		if (INSTANCE == null)
			INSTANCE = new DBManager(context);

		return INSTANCE;
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param context
	 *            Contexto de la aplicación.
	 */
	private DBManager(Context context) {
		this.context = context;

		mDbHelper = new ChadSqlLiteHelper(context);

	}

	/**
	 * Apertura de la base de datos.
	 * 
	 * @throws SQLException
	 */
	private void open() throws SQLException {
		// Each public operation calls open() first. open() closes whatever connection is still
		// held and takes a fresh writable one, so methods that end without close() are tidied up
		// by the next open().
		synchronized (lock) {
			try {
				// Cierra correctamente la base de datos en caso de haberse
				// dejado de forma accidental abierta
				if (mDb != null) {
					// Closing an already-closed database is skipped. Any failure while closing is
					// only logged, so it never stops the reopen below.
					if (mDb.isOpen()) {
						this.close();
					}
				}
			} catch (Exception e) {
				C2WLog.i("LEAKED", e.toString());
			}

			try {
				// If the helper fails here, mDb keeps its previous, closed value and the caller's
				// query fails inside its own try block. In that case the caller returns its
				// default value.
				mDb = mDbHelper.getWritableDatabase();
			} catch (Exception e) {
				if (C2WSDK.DEBUG_MODE > 0)
					Log.i("LEAKED", e.getMessage(), e);
			}
		}
	}

	/**
	 * Cierre de la base de datos.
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
	 * Returns an empty Campana rather than null when no row has this id or the query fails.
	 * Callers must tell "not found" apart by the id or fields left at their defaults.
	 */
	public Campana getCampana(int idCampana) {
		synchronized (lock) {
			open();

			Cursor c = null;
			Campana camp = new Campana();

			try {
				String sql = "SELECT * FROM campana WHERE id = ?";
				c = mDb.rawQuery(sql, new String[] { idCampana + "" });

				if (c.moveToNext()) {
					camp.setIdCampana(c.getInt(c.getColumnIndex("id")));
					camp.setTipo(c.getInt(c.getColumnIndex("tipo")));
					camp.setNombre(c.getString(c.getColumnIndex("nombre")));
					camp.setWeb(c.getString(c.getColumnIndex("web")));
					camp.setBanner(c.getString(c.getColumnIndex("imagen")));
					camp.setVideo(c.getString(c.getColumnIndex("video")));
					camp.setVersion(c.getInt(c.getColumnIndex("version")));
					camp.setNumVisualizaciones(c.getInt(c.getColumnIndex("visualizaciones")));
					camp.setRepUsuario(c.getInt(c.getColumnIndex("rep_usuario")));
					camp.setRepSesion(c.getInt(c.getColumnIndex("rep_sesion")));
					camp.setCalendario(c.getString(c.getColumnIndex("calendario")));
					camp.setHorario(c.getString(c.getColumnIndex("horario")));
					camp.setPosicion(c.getInt(c.getColumnIndex("posicion")));
					camp.setWebAmpliada(c.getString(c.getColumnIndex("web_ampliada")));
					camp.setVisible(c.getInt(c.getColumnIndex("visible")));
					camp.setLatitud(c.getDouble(c.getColumnIndex("latitud")));
					camp.setLongitud(c.getDouble(c.getColumnIndex("longitud")));
					camp.setDistancia(c.getInt(c.getColumnIndex("distancia")));
					camp.setRepDia(c.getInt(c.getColumnIndex("rep_dia")));
					camp.setFinAno(c.getInt(c.getColumnIndex("fin_ano")));
					camp.setReintentos(c.getInt(c.getColumnIndex("reintentos")));
					camp.setFirstDelay(c.getInt(c.getColumnIndex("firstDelay")));
					camp.setLastDelay(c.getInt(c.getColumnIndex("lastDelay")));
					camp.setReferencedConsumers(c.getString(c.getColumnIndex("consumers")));
					camp.setReferencedAlerts(c.getString(c.getColumnIndex("alerts")));
					camp.setReferencedTrackers(c.getString(c.getColumnIndex("trackers")));
					camp.setNormal(c.getInt(c.getColumnIndex("normal")));
					camp.setLandingCommas(c.getString(c.getColumnIndex("landings")));
					camp.setWebClick(c.getInt(c.getColumnIndex("webClick")));
					camp.setCpdCode(c.getString(c.getColumnIndex("cpdCode")));
					camp.setConnectionType(c.getInt(c.getColumnIndex("connectionType")));
				}
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getCampana: " + e.getMessage());
			} finally {
				if (c != null)
					c.close();

				close();
			}

			return camp;
		}
	}

	/**
	 * Obtiene las campañas
	 * 
	 * @return Listado de campañas
	 */
	public ArrayList<Campana> getCampanas(int idCampana) {
		synchronized (lock) {
			open();

			Cursor c = null;
			ArrayList<Campana> campanas = new ArrayList<Campana>();

			try {
				// -2 returns every stored campaign, whatever its state. -1 returns only rows that
				// are both visible and downloaded. Any other value returns that single id, with
				// the same two filters.
				if (idCampana == -2) {
					String sql = "SELECT * FROM campana  "
							+ "\tORDER BY normal, visualizaciones, sin_beneficio, posicion  ASC";
					c = mDb.rawQuery(sql, null);
				} else {
					if (idCampana == -1) {
						String sql = "SELECT *  FROM campana  WHERE visible = 1 AND descargado = 1  "
								+ "\tORDER BY normal, visualizaciones, sin_beneficio, posicion  ASC";

						c = mDb.rawQuery(sql, null);
					} else {
						String sql = "SELECT *  FROM campana  " + "WHERE id = ? AND visible = 1 AND descargado = 1 "
								+ "\tORDER BY normal, visualizaciones, sin_beneficio, posicion  ASC";

						c = mDb.rawQuery(sql, new String[] { new StringBuilder(String.valueOf(idCampana)).toString() });
					}
				}

				// Unlike getCampana, this mapping also reads the MD5 columns. A Campana from
				// getCampana therefore has no checksums set.
				while (c.moveToNext()) {
					Campana camp = new Campana();
					camp.setIdCampana(c.getInt(c.getColumnIndex("id")));
					camp.setTipo(c.getInt(c.getColumnIndex("tipo")));
					camp.setNombre(c.getString(c.getColumnIndex("nombre")));
					camp.setWeb(c.getString(c.getColumnIndex("web")));
					camp.setBanner(c.getString(c.getColumnIndex("imagen")));
					camp.setVideo(c.getString(c.getColumnIndex("video")));
					camp.setVersion(c.getInt(c.getColumnIndex("version")));
					camp.setNumVisualizaciones(c.getInt(c.getColumnIndex("visualizaciones")));
					camp.setRepUsuario(c.getInt(c.getColumnIndex("rep_usuario")));
					camp.setRepSesion(c.getInt(c.getColumnIndex("rep_sesion")));
					camp.setCalendario(c.getString(c.getColumnIndex("calendario")));
					camp.setHorario(c.getString(c.getColumnIndex("horario")));
					camp.setPosicion(c.getInt(c.getColumnIndex("posicion")));
					camp.setWebAmpliada(c.getString(c.getColumnIndex("web_ampliada")));
					camp.setVisible(c.getInt(c.getColumnIndex("visible")));
					camp.setLatitud(c.getDouble(c.getColumnIndex("latitud")));
					camp.setLongitud(c.getDouble(c.getColumnIndex("longitud")));
					camp.setDistancia(c.getInt(c.getColumnIndex("distancia")));
					camp.setRepDia(c.getInt(c.getColumnIndex("rep_dia")));
					camp.setFinAno(c.getInt(c.getColumnIndex("fin_ano")));
					camp.setReintentos(c.getInt(c.getColumnIndex("reintentos")));
					camp.setFirstDelay(c.getInt(c.getColumnIndex("firstDelay")));
					camp.setLastDelay(c.getInt(c.getColumnIndex("lastDelay")));
					camp.setReferencedConsumers(c.getString(c.getColumnIndex("consumers")));
					camp.setReferencedAlerts(c.getString(c.getColumnIndex("alerts")));
					camp.setReferencedTrackers(c.getString(c.getColumnIndex("trackers")));
					camp.setNormal(c.getInt(c.getColumnIndex("normal")));
					camp.setLandingCommas(c.getString(c.getColumnIndex("landings")));
					camp.setZipMD5(c.getString(c.getColumnIndex("zipMD5")));
					camp.setBannerMD5(c.getString(c.getColumnIndex("bannerMD5")));
					camp.setBannerHMD5(c.getString(c.getColumnIndex("bannerHMD5")));
					camp.setVideo43MD5(c.getString(c.getColumnIndex("videoMD5")));
					camp.setVideo169MD5(c.getString(c.getColumnIndex("videoHMD5")));
					camp.setWebClick(c.getInt(c.getColumnIndex("webClick")));
					camp.setCpdCode(c.getString(c.getColumnIndex("cpdCode")));
					camp.setConnectionType(c.getInt(c.getColumnIndex("connectionType")));

					campanas.add(camp);
				}
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getCampana: (" + idCampana + ") : " + e.getMessage() + " --- "
						+ e.toString());
			} finally {
				if (c != null)
					c.close();

				close();
			}

			return campanas;
		}
	}

	/**
	 * Obtiene las campañas que tienen código CPD
	 * 
	 * @return Listado de campañas con su ID y código CPD
	 */
	public ArrayList<Campana> getCampanasCpd() {
		synchronized (lock) {
			open();

			Cursor c = null;
			ArrayList<Campana> campanas = new ArrayList<Campana>();

			try {
				// Rows with a NULL or empty cpdCode are excluded. hideCampaign blanks cpdCode,
				// which removes a hidden campaign from this list.
				String sql = "SELECT id, cpdCode FROM campana WHERE cpdCode IS NOT NULL AND cpdCode != '' ORDER BY normal, visualizaciones, sin_beneficio, posicion  ASC";

				c = mDb.rawQuery(sql, null);

				while (c.moveToNext()) {
					Campana camp = new Campana();
					camp.setIdCampana(c.getInt(c.getColumnIndex("id")));
					camp.setCpdCode(c.getString(c.getColumnIndex("cpdCode")));
					campanas.add(camp);
				}
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getCampanasCpd: " + e.getMessage() + " --- " + e.toString());
			} finally {
				if (c != null)
					c.close();

				close();
			}

			return campanas;
		}

	}

	/**
	 * Increments in SQL rather than reading and writing back, so the count cannot drift between a
	 * read and a write. The connection is left open for the next open() to close.
	 */
	public void updateVisualizacionCampana(Integer campanaId) {
		synchronized (lock) {
			open();

			try {
				String sql = "UPDATE campana SET visualizaciones = visualizaciones + 1 WHERE id = ?";
				mDb.execSQL(sql, new Object[] { campanaId });
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in updateVisualizacionCampana: " + e.getMessage());
			}
		}
	}

	/**
	 * Obtiene el número de apuntes que tiene en el log de visualizaciones
	 * 
	 * @param idCampana
	 *            ID de la campaña que se desea obtener el número de
	 *            visualizaciones
	 * @return Número de las visualizaciones
	 */
	public int getNumVisualizacionesCampana(int idCampana, String consumers) {
		synchronized (lock) {

			open();

			Cursor c = null;
			int numImpactos = 0;

			try {
				// The consumers string is bound as one parameter, so IN (?) compares tipo against
				// that single value. A comma-separated list is not split into several values. A
				// missing row or a failed query yields 0.
				String sql = "SELECT count(tipo) total FROM saldo WHERE campana = ? AND tipo in (?)";
				c = mDb.rawQuery(sql,
						new String[] { new StringBuilder(String.valueOf(idCampana)).toString(), consumers });

				ArrayList<Integer> log = new ArrayList<Integer>();
				if (c.moveToNext())
					numImpactos = c.getInt(c.getColumnIndex("total"));

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getNumVisualizacionesCampana: " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}

			return numImpactos;
		}
	}

	/**
	 * Obtiene el número de apuntes de hoy
	 * 
	 * @param idCampana
	 *            ID de la campaña que se desea obtener el número de
	 *            visualizaciones
	 * @return Número de las visualizaciones
	 */
	public int getNumVisualizacionesHoy(Integer idCampana, String consumidores) {
		synchronized (lock) {
			open();

			Cursor c = null;
			int numImpactos = 0;

			try {
				// The date is formatted with the device's default time zone, for example
				// "2024-03-05". It is compared with the date part of fecha, which insertSaldo
				// writes as local "yyyy-MM-dd HH:mm:ss".
				SimpleDateFormat STRFTIME = new SimpleDateFormat(STRFTIME_format);

				String sql = "SELECT count(tipo) total FROM saldo WHERE campana = ?  AND strftime('%Y-%m-%d', fecha) = ? AND tipo IN(?)";
				c = mDb.rawQuery(sql, new String[] { idCampana.toString(), STRFTIME.format(new Date()), consumidores });

				ArrayList<Integer> log = new ArrayList<Integer>();
				if (c.moveToNext())
					numImpactos = c.getInt(c.getColumnIndex("total"));

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getNumVisualizacionesHoy: " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}

			return numImpactos;
		}
	}

	/**
	 * Inserta una nueva campaña en la base de datos
	 * 
	 * @param c
	 *            Información de la campaña
	 */
	private void insertCampana(Campana c) {
		// Private and without open(). The caller must already hold an open mDb, as
		// gestionarCampanas does.
		synchronized (lock) {

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("id", c.getIdCampana());
				// Stores the enum ordinal, so reordering the tipo enum changes how existing rows
				// are read back.
				cValues.put("tipo", c.getTipo().ordinal());
				cValues.put("nombre", c.getNombre());
				cValues.put("imagen", c.getBanner());
				// A null video or web_ampliada is stored as an empty string. The other nullable
				// fields are stored as given.
				cValues.put("video", c.getVideo() == null ? "" : c.getVideo());
				cValues.put("web", c.getWeb());
				cValues.put("version", c.getVersion());
				cValues.put("rep_usuario", c.getRepUsuario());
				cValues.put("rep_sesion", c.getRepSesion());
				cValues.put("calendario", c.getCalendario());
				cValues.put("horario", c.getHorario());
				cValues.put("posicion", c.getPosicion());
				cValues.put("web_ampliada", c.getWebAmpliada() == null ? "" : c.getWebAmpliada());
				cValues.put("visible", c.getVisible());
				cValues.put("latitud", c.getLatitud());
				cValues.put("longitud", c.getLongitud());
				cValues.put("distancia", c.getDistancia());
				cValues.put("fin_ano", c.getFinAno());
				cValues.put("rep_dia", c.getRepDia());
				cValues.put("firstDelay", c.getFirstDelay());
				cValues.put("lastDelay", c.getLastDelay());
				cValues.put("consumers", c.getReferencedConsumers());
				cValues.put("alerts", c.getReferencedAlerts());
				cValues.put("trackers", c.getReferencedTrackers());
				cValues.put("normal", c.getNormal());
				cValues.put("landings", c.getLandingCommas());
				cValues.put("zipMD5", c.getZipMD5());
				cValues.put("bannerMD5", c.getBannerMD5());
				cValues.put("bannerHMD5", c.getBannerHMD5());
				cValues.put("videoMD5", c.getVideo43MD5());
				cValues.put("videoHMD5", c.getVideo169MD5());
				cValues.put("webClick", c.getWebClick());
				cValues.put("cpdCode", c.getCpdCode());
				cValues.put("connectionType", c.getConnectionType());

				// insert() reports failure through its return value rather than an exception. An
				// id that already exists leaves the stored row unchanged.
				mDb.insert("campana", null, cValues);

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error inserting Campana: " + e.getMessage());
			}
		}
	}

	/**
	 * Opens the database and then runs the private overload under the same lock. The connection
	 * stays open after the insert.
	 */
	public int insertSaldo(int idCampana, String tipo, long idServidor) {
		synchronized (lock) {
			open();
			return insertSaldo(idCampana, tipo, null, idServidor);
		}
	}

	/**
	 * Inserta un apunte en el log
	 * 
	 * @param idCampana
	 *            ID de la campaña
	 * @param tipo
	 *            Tipo de apunte a insertar
	 * @param fecha
	 *            Fecha del apunte. Si tiene valor nulo se asigna la fecha
	 *            actual.
	 */
	private int insertSaldo(int idCampana, String tipo, String fecha, long idServidor) {
		// Returns the new rowid cast to int, or -1 when the insert fails or throws.
		int id = -1;

		try {
			SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);

			ContentValues cValues = new ContentValues();
			cValues.put("campana", idCampana);
			cValues.put("tipo", tipo);
			cValues.put("id_apunte_servidor", idServidor);
			// With no date given, the current local time is stored as "yyyy-MM-dd HH:mm:ss".
			// getNumVisualizacionesHoy relies on that layout for its strftime comparison.
			cValues.put("fecha", fecha == null ? TO_DB_DTT.format(new Date()) : fecha.toString());

			id = (int) mDb.insert("saldo", null, cValues);
		} catch (Exception e) {
			C2WLog.e("CysaVik", "Error in insertMensaje: " + e.getMessage());
		}

		return id;
	}

	/**
	 * Actualiza los datos de una campaña
	 * 
	 * @param c
	 *            Campaña con los nuevos datos
	 */
	private void updateCampana(Campana c) {
		// Rewrites every column except id, landings, visualizaciones, descargado and reintentos.
		// Those keep their stored values.
		synchronized (lock) {

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("tipo", c.getTipo().ordinal());
				cValues.put("nombre", c.getNombre());
				cValues.put("imagen", c.getBanner());
				cValues.put("video", c.getVideo() == null ? "" : c.getVideo());
				cValues.put("web", c.getWeb());
				cValues.put("version", c.getVersion());
				cValues.put("rep_usuario", c.getRepUsuario());
				cValues.put("rep_sesion", c.getRepSesion());
				cValues.put("calendario", c.getCalendario());
				cValues.put("horario", c.getHorario());
				cValues.put("posicion", c.getPosicion());
				cValues.put("web_ampliada", c.getWebAmpliada() == null ? "" : c.getWebAmpliada());
				cValues.put("visible", c.getVisible());
				cValues.put("latitud", c.getLatitud());
				cValues.put("longitud", c.getLongitud());
				cValues.put("distancia", c.getDistancia());
				cValues.put("fin_ano", c.getFinAno());
				cValues.put("rep_dia", c.getRepDia());
				cValues.put("firstDelay", c.getFirstDelay());
				cValues.put("lastDelay", c.getLastDelay());
				cValues.put("consumers", c.getReferencedConsumers());
				cValues.put("alerts", c.getReferencedAlerts());
				cValues.put("trackers", c.getReferencedTrackers());
				cValues.put("normal", c.getNormal());
				cValues.put("zipMD5", c.getZipMD5());
				cValues.put("bannerMD5", c.getBannerMD5());
				cValues.put("bannerHMD5", c.getBannerHMD5());
				cValues.put("videoMD5", c.getVideo43MD5());
				cValues.put("videoHMD5", c.getVideo169MD5());
				cValues.put("webClick", c.getWebClick());
				cValues.put("cpdCode", c.getCpdCode());
				cValues.put("connectionType", c.getConnectionType());

				mDb.update("campana", cValues, "id=?", new String[] { new StringBuilder(String.valueOf(c.getIdCampana()))
						.toString() });
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error updating Campana: " + e.getMessage());
			}
		}
	}

	/**
	 * Inserta o actualiza campañas
	 * 
	 * @param campanas
	 *            Listado de campañas
	 * @return Listado de campañas a descargar
	 */
	public ArrayList<Campana> gestionarCampanas(ArrayList<Campana> campanas, boolean isWIFI) {
		// For each campaign from the server, this inserts it if unknown or updates it if its
		// version or visibility changed. It returns the campaigns that should be downloaded. Every
		// query and write inside runs on the connection opened here.
		synchronized (lock) {
			open();

			ArrayList<Campana> campanasDescargar = new ArrayList<Campana>();
			Cursor c = null;

			for (Campana campana : campanas) {

				try {
					String sql = "SELECT version, descargado, visible, reintentos FROM campana WHERE id = ?";
					c = mDb.rawQuery(sql,
							new String[] { new StringBuilder(String.valueOf(campana.getIdCampana())).toString() });

					int descargado = 0;
					int version = 0;
					int visible = 0;
					int reintentos = 0;

					if (c.moveToNext()) {
						// Si ya está guardada comprueba su versión y estado de
						// descarga
						version = c.getInt(c.getColumnIndex("version"));
						visible = c.getInt(c.getColumnIndex("visible"));
						descargado = c.getInt(c.getColumnIndex("descargado"));
						reintentos = c.getInt(c.getColumnIndex("reintentos"));

						campana.setReintentos(reintentos);

						// Retry rule: a campaign enters this branch once reintentos is above
						// MAX_RETRIES_3G. Up to MAX_RETRIES_WIFI it gets -1 (Wi-Fi only), above it
						// -2 (no download). A campaign in this branch is never updated even if its
						// version changed.
						if ((DownloadUtils.MAX_RETRIES_3G < reintentos && reintentos <= DownloadUtils.MAX_RETRIES_WIFI)
								|| DownloadUtils.MAX_RETRIES_WIFI < reintentos) {
							// Al superar los reintentos permitidos cambia el
							// estado de descarga

							if (reintentos <= DownloadUtils.MAX_RETRIES_WIFI)
								descargado = -1;

							// For example, with MAX_RETRIES_3G = 3 and MAX_RETRIES_WIFI = 5,
							// reintentos 4 and 5 give -1, 6 and 7 give -2.
							if (DownloadUtils.MAX_RETRIES_WIFI < reintentos) {
								descargado = -2;
								int first = reintentos - DownloadUtils.MAX_RETRIES_3G;
							}
						} else if (version != campana.getVersion() || visible != campana.getVisible()) {
							// Si la versión es distinta a la instalada actualiza
							// los datos
							updateCampana(campana);
						}
					} else {

						// Si la campaña no está guardada se inserta
						insertCampana(campana);
						// A newly inserted campaign takes its view count from the saldo entries
						// already logged under its id, rather than starting at the server's value.
						updateVisualizacionesCampana(campana.getIdCampana());
					}

					// Only the stored or derived descargado decides inclusion. States 0 and 1
					// still need the campaign to be visible. Any other stored value adds it
					// unconditionally.
					if (descargado == -2) {
						// No se descarga
					} else if (descargado == -1) {
						// Sólo se descarga con Wifi
						if (isWIFI && campana.isVisible())
							campanasDescargar.add(campana);
					} else if (descargado == 0 || descargado == 1) {
						if (campana.isVisible()) {
							campanasDescargar.add(campana);
						}
					} else {
						campanasDescargar.add(campana);
					}

				} catch (Exception e) {
					C2WLog.e("CysaVik", "Error in gestionarCampanas: " + e.getMessage());
				} finally {
					// The cursor is closed on every iteration, so one failing campaign is logged
					// and skipped without stopping the rest.
					if (c != null)
						c.close();
				}
			}

			return campanasDescargar;
		}
	}

	/**
	 * Recalcula las visualizaciones de una campaña dada
	 * 
	 * @param idCampana
	 *            ID de la campaña
	 */
	private void updateVisualizacionesCampana(int idCampana) {
		synchronized (lock) {

			// Saldo rows are read without ORDER BY, so getImpactNumber sees them in SQLite's
			// natural order for this table.
			String sqlQuery = "SELECT tipo FROM saldo WHERE campana = ? ";
			Cursor c = null;

			try {
				c = mDb.rawQuery(sqlQuery, new String[] { Integer.toString(idCampana) });

				ArrayList<Integer> tiposImpacto = new ArrayList<Integer>();

				// Guarda en la lista todos los apuntes del log de la campaña
				while (c.moveToNext())
					tiposImpacto.add(c.getInt(c.getColumnIndex("tipo")));

				// Calcula el número de impactos
				int numImpactos = getImpactNumber(tiposImpacto);

				// Actualiza la información en la tabla de campañas
				setVisualizacionesCampana(idCampana, numImpactos);

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in updateVisualizacionesCampana: " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Obtiene el número de impactos de la lista dada
	 * 
	 * @param tiposImpacto
	 *            Listado de tipos de impactos de la campaña
	 * @return Número de impactos
	 */
	private int getImpactNumber(ArrayList<Integer> tiposImpacto) {
		// Counts the first entry, every entry equal to the one before it, and every 0 that
		// directly follows a 1. For example, [0,1,0,0] counts positions 0, 2 and 3, giving 3. An
		// empty list gives 0.
		int numImpactos = 0;

		for (int i = 0; i < tiposImpacto.size(); i++) {

			if (i == 0 || tiposImpacto.get(i - 1) == tiposImpacto.get(i) || tiposImpacto.get(i - 1).intValue() == 1
					&& tiposImpacto.get(i).intValue() == 0)
				numImpactos++;
		}

		return numImpactos;
	}

	/**
	 * Actualiza las visualizaciones de una campaña
	 * 
	 * @param idCampana
	 *            ID de la campaña
	 * @param visualizaciones
	 *            Nuevo número de visualizaciones
	 */
	private void setVisualizacionesCampana(int idCampana, int visualizaciones) {
		synchronized (lock) {

			try {
				String sql = "UPDATE campana SET visualizaciones = ? WHERE id = ?";
				mDb.execSQL(sql, new Object[] { visualizaciones, idCampana });
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in updateVisualizacionCampana: " + e.getMessage());
			}
		}
	}

	/**
	 * Establece una campaña como invisible
	 * 
	 * @param idCampana
	 *            ID de la campaña
	 */
	public void hideCampaign(int idCampana) {
		synchronized (lock) {

			try {
				open();

				// Blanking cpdCode together with visible keeps the hidden campaign out of
				// getCampanasCpd as well as the visible-only lists.
				String sql = "UPDATE campana SET visible = 0, cpdCode = '' WHERE id = ?";
				mDb.execSQL(sql, new Object[] { idCampana });
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in hideCampaign: " + e.getMessage());
			}
		}
	}

	/**
	 * Obtiene el listado de campañas instaladas
	 * 
	 * @return Listado de las campañas instaladas en el formato
	 *         id_campaña-versión_campaña,
	 */
	public String privateListCampaigns() {
		synchronized (lock) {
			open();

			Cursor c = null;
			String listaCampanas = "";

			try {
				// Produces "id-version," for each row, for example "12-3,4-1,", with a trailing
				// comma. No rows or an error yields an empty string.
				String sql = "SELECT id||\"-\"||version as idVer FROM campana";

				c = mDb.rawQuery(sql, null);

				while (c.moveToNext()) {
					listaCampanas += c.getString(c.getColumnIndex("idVer")) + ",";
				}

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in privateListCampaigns: " + e.getMessage());
				listaCampanas = "";
			} finally {
				if (c != null)
					c.close();
			}

			return listaCampanas;
		}
	}

	/**
	 * Elimina una campaña de la base de datos
	 * 
	 * @param id
	 *            ID del registro a eliminar
	 */
	public void removeCampana(Integer id) {
		synchronized (lock) {

			open();
			try {
				// Elimina el registro cuyo ID coincide con la campaña a
				// eliminar
				mDb.delete("campana", "id = ?", new String[] { "" + id });

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in removeCampana: " + e.getMessage());
			} finally {
				close();
			}
		}
	}

	public void updateEstadoCampana(Campana c) {
		// Marks the campaign as downloaded (descargado = 1).
		this.updateEstadoCampana(c, true);
	}

	/**
	 * Actualiza el estado de descarga de una campaña
	 * 
	 * @param c
	 *            Campaña
	 */
	public void updateEstadoCampana(Campana c, boolean descargado) {
		synchronized (lock) {
			open();

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("descargado", descargado ? 1 : 0);

				mDb.update("campana", cValues, "id=?", new String[] { new StringBuilder(String.valueOf(c.getIdCampana()))
						.toString() });
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in updateEstadoCampana: " + e.getMessage());
			}
		}
	}

	/**
	 * Registra el usuario en la base de datos
	 */
	public void registerUser(UserSdk user) {
		synchronized (lock) {
			open();

			// The table holds at most one user. The old row is deleted before the insert, and
			// outside the try, so a failing delete propagates to the caller instead of being
			// logged.
			mDb.delete("usuario", null, null);

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("id", user.getUserId());
				cValues.put("registrado", user.getRegistrado());
				cValues.put("seq_id", user.getSequentialId());

				mDb.insert("usuario", null, cValues);
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error inserting Chat: " + e.getMessage());
			}
		}
	}

	/**
	 * Valida la información del usuario.
	 * 
	 * @return Información del usuario
	 */
	public UserSdk validateUser() {
		synchronized (lock) {
			open();

			Cursor c = null;
			UserSdk usuario = null;

			try {
				String sql = "SELECT * FROM usuario";
				c = mDb.rawQuery(sql, null);

				// Returns null when the table is empty or the read fails, so callers treat null as
				// "no registered user".
				if (c == null)
					return null;

				if (!c.moveToNext()) {
					return null;
				}

				int userId = c.getInt(c.getColumnIndex("id"));

				usuario = new UserSdk();
				usuario.setUserId(userId);
				usuario.setRegistrado(c.getString(c.getColumnIndex("registrado")));
				usuario.setSequentialId(c.getString(c.getColumnIndex("seq_id")));
			} catch (Exception e) {
				C2WLog.e("CysaVik validate user", e.getMessage());
				return null;
			} finally {
				if (c != null)
					c.close();
			}

			return usuario;
		}
	}

	/**
	 * Registra un mensaje informativo enviado al servidor o cualquier otro tipo
	 * de log para depuración.
	 * 
	 * @param mensaje
	 *            Cadena de texto del mensaje
	 */
	public void insertLogMessage(String mensaje) {
		synchronized (lock) {
			open();

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("mensaje", mensaje);
				// Uses Date.toString(), not the "yyyy-MM-dd HH:mm:ss" layout used in saldo and
				// campana_sdk. This column does not work with SQLite date functions.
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
	 * Registra un evento
	 */
	public void insertPendingEvent(String eventCode, String campaignId, String extraData) {
		synchronized (lock) {
			open();

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("eventCode", eventCode);
				cValues.put("campaignId", campaignId);
				// extraData is left out when null, so the column gets its table default rather
				// than an explicit value.
				if (extraData != null)
					cValues.put("extraData", extraData);

				mDb.insert("pending_events", null, cValues);
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error insertPendingEvent: " + e.getMessage());
			}
		}
	}

	/**
	 * Eventos que no se pudieron registrar en el servidor previamente
	 * 
	 * @return Listado de eventos pendientes
	 */
	public ArrayList<Event> getPendingEvents() {
		// Every pending event is returned, whatever its attempts count. Filtering on retries is
		// left to the caller. fecha is selected but not copied into Event.
		ArrayList<Event> pendingEvents = new ArrayList<Event>();
		synchronized (lock) {
			open();

			Cursor c = null;

			try {
				String sql = "SELECT idEvent, eventCode, campaignId, extraData, fecha, attempts FROM pending_events";
				c = mDb.rawQuery(sql, null);

				if (c != null) {
					// Guarda el listado de eventos a procesar
					while (c.moveToNext()) {
						Event event = new Event();
						int idEvent = c.getInt(c.getColumnIndex("idEvent"));
						String eventCode = c.getString(c.getColumnIndex("eventCode"));
						String campaignId = c.getString(c.getColumnIndex("campaignId"));
						String extraData = c.getString(c.getColumnIndex("extraData"));
						int attempts = c.getInt(c.getColumnIndex("attempts"));
						event.setIdEvent(idEvent);
						event.setEventCode(eventCode);
						event.setCampaignId(campaignId);
						event.setExtraData(extraData);
						event.setAttempts(attempts);
						pendingEvents.add(event);
					}
				}
			} catch (Exception e) {
				C2WLog.e("CysaVik", "getPendingEvents: " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}
		}

		return pendingEvents;
	}

	public void addPendingEventAttempt(Event event) {
		if (event != null) {
			synchronized (lock) {
				try {
					open();

					ContentValues cValues = new ContentValues();
					// Writes the in-memory count plus one, not the stored value plus one. Two
					// calls with the same Event object therefore both store the same number.
					cValues.put("attempts", event.getAttempts() + 1);
					mDb.update("pending_events", cValues, "idEvent=?", new String[] { "" + event.getIdEvent() });
				} catch (Exception e) {
					C2WLog.e("CysaVik", "Error addPendingEventAttempt: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Elimina un evento registrado previamente
	 * 
	 * @param event
	 *            Evento a eliminar
	 */
	public void deletePendingEvent(Event event) {
		if (event != null) {
			synchronized (lock) {
				open();

				try {
					mDb.delete("pending_events", "idEvent = ?", new String[] { "" + event.getIdEvent() });
				} catch (Exception e) {
					C2WLog.e("CysaVik", "Error in deletePendingEvent: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Comprueba si entre las aplicaciones del listado de las instaladas existe
	 * algún registro con el mismo ID de la aplicación dada
	 * 
	 * @param idApp
	 *            ID de aplicación
	 * @return True si la app se encuentra en el listado. False en caso
	 *         contrario
	 */
	public boolean checkSdkAppPreviouslyInstalled(String idApp) {
		synchronized (lock) {
			Cursor c = null;
			boolean result = false;

			open();

			try {
				// Comprueba la existencia
				int nums = 0;
				// Counts only rows with estado = 1 (installed) for this app, across all SDK ids.
				String sql = "SELECT count(*) nums FROM campana_sdk WHERE estado=1 AND id_app=? ";
				c = mDb.rawQuery(sql, new String[] { idApp });

				if (c.moveToNext())
					nums = c.getInt(c.getColumnIndex("nums"));

				result = nums > 0;
			} catch (Exception e) {

				C2WLog.i("CysaVik", "Imposible verificar checkSdkAppPreviouslyInstalled: " + e);

			} finally {
				if (c != null)
					c.close();
			}
			return result;
		}
	}

	/**
	 * Comprueba si existe algún registro con el mismo ID de SDK y de
	 * aplicación
	 * 
	 * @param idSdk
	 *            ID del SDK
	 * @param idApp
	 *            ID de aplicación
	 * @return True si existe el registro. False en caso contrario
	 */
	public boolean checkSdkApp(String idSdk, String idApp) {
		synchronized (lock) {
			Cursor c = null;
			boolean result = false;

			open();

			try {
				// Comprueba la existencia
				int nums = 0;
				String sql = "SELECT count(*) nums FROM campana_sdk WHERE id_sdk=? AND id_app=? ";
				c = mDb.rawQuery(sql, new String[] { idSdk, idApp });

				if (c.moveToNext())
					nums = c.getInt(c.getColumnIndex("nums"));

				result = nums > 0;
			} catch (Exception e) {

				C2WLog.i("CysaVik", "Imposible verificar checkSdkApp: " + e);

			} finally {
				if (c != null)
					c.close();
			}
			return result;
		}
	}

	/**
	 * Inserta un nuevo registro con la aplicación ya instalada.
	 * 
	 * @param idApp
	 *            ID de la aplicación
	 * @param nombreApp
	 *            Nombre de la aplicación
	 */
	public void insertSdkAppPreviouslyDownloaded(Integer idSdk, String idApp, String nombreApp, String insDate) {
		synchronized (lock) {
			try {
				open();

				ContentValues cValues = new ContentValues();
				cValues.put("id_sdk", idSdk);
				cValues.put("id_app", idApp);
				cValues.put("nombre_app", nombreApp);
				// nombre_app is put twice with the same value; the second put simply replaces the
				// first.
				cValues.put("nombre_app", nombreApp);
				// Inserted directly as installed (estado 1), with the click date equal to the
				// install date because the click was never recorded.
				cValues.put("estado", 1);
				cValues.put("fecha_click", insDate);
				cValues.put("fecha_instalada", insDate);

				mDb.insert("campana_sdk", null, cValues);

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in insertSdkApp: " + e.getMessage());
			}
		}
	}

	/**
	 * Marca como instalada una aplicación ya registrada.
	 * 
	 * @param idSdk
	 *            ID del SDK
	 * @param idApp
	 *            ID de la aplicación
	 * @param insDate
	 *            Fecha de instalación
	 */
	public void updateSdkAppPreviouslyDownloaded(Integer idSdk, String idApp, String insDate) {
		synchronized (lock) {

			try {
				open();

				// Updates only an existing row for this SDK and app pair. When none matches,
				// nothing is written and no error is raised.
				String sql2 = "UPDATE campana_sdk SET estado = 1, fecha_instalada = ? " + "WHERE id_app = ? AND id_sdk = ?";

				mDb.execSQL(sql2, new Object[] { insDate, idApp, idSdk });

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in insertSdkApp: " + e.getMessage());
			}
		}
	}

	/**
	 * Inserta un nuevo registro
	 * 
	 * @param idApp
	 *            ID de la aplicación
	 * @param nombreApp
	 *            Nombre de la aplicación
	 */
	public void insertSdkApp(String idSdk, String idApp, String nombreApp) {
		synchronized (lock) {
			try {
				open();

				ContentValues cValues = new ContentValues();
				cValues.put("id_sdk", idSdk);
				cValues.put("id_app", idApp);
				cValues.put("nombre_app", nombreApp);

				SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);

				// The row is created without estado, so it takes the table default.
				// getCampaignsCPD lists rows with estado = 0 as pending.
				cValues.put("fecha_click", TO_DB_DTT.format(new Date()));

				mDb.insert("campana_sdk", null, cValues);

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in insertSdkApp: " + e.getMessage());
			}
		}
	}

	/**
	 * Marca un registro como instalado y el resto con la misma aplicación con
	 * estado 2
	 * 
	 * @param idCampanaSdk
	 *            ID del registro
	 * @param cpdCode
	 *            ID de la aplicación
	 */
	public void updateSdkAppDownloaded(Integer idCampanaSdk, String cpdCode) {
		synchronized (lock) {
			try {
				open();

				// The installed row gets estado 1. Every other row for the same app gets estado 2,
				// so it stops appearing as pending in getCampaignsCPD.
				String sql = "UPDATE campana_sdk SET estado = 1, fecha_instalada = datetime('now', 'localtime') "
						+ "WHERE idCampanaSdk=" + idCampanaSdk;

				mDb.execSQL(sql);

				if (cpdCode != null) {
					String sql2 = "UPDATE campana_sdk SET estado = 2, fecha_instalada = datetime('now', 'localtime') "
							+ "WHERE id_app = ? AND idCampanaSdk !=" + idCampanaSdk;

					mDb.execSQL(sql2, new Object[] { cpdCode });
				}

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in insertSdkApp: " + e.getMessage());
			}
		}
	}

	/**
	 * Obtiene el listado de las campañas procedentes del SDK CPD
	 * 
	 * @return Listado de campañas pendientes
	 */
	public ArrayList<Campana> getCampaignsCPD() {
		synchronized (lock) {

			open();

			Cursor c = null;
			ArrayList<Campana> campanas = new ArrayList<Campana>();

			try {
				// Pending (estado 0) clicks are returned newest first. The Campana's idCampana
				// holds idCampanaSdk, not a campana id.
				String sql = "SELECT *  FROM campana_sdk " + "WHERE estado = 0 " + "ORDER BY fecha_click DESC";
				c = mDb.rawQuery(sql, null);

				while (c.moveToNext()) {
					Campana camp = new Campana();
					camp.setIdCampana(c.getInt(c.getColumnIndex("idCampanaSdk")));
					camp.setNombre(c.getString(c.getColumnIndex("nombre_app")));
					camp.setCpdCode(c.getString(c.getColumnIndex("id_app")));
					camp.setIdSdk(c.getInt(c.getColumnIndex("id_sdk")));
					campanas.add(camp);
				}
			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getCampaignsCPD: " + e.getMessage() + " --- " + e.toString());
			} finally {
				if (c != null)
					c.close();

				close();
			}

			return campanas;
		}
	}

	public String getAppsInstalled() {
		// Parameter 6 holds the installed-apps message written by gestionAppsInstalled.
		// getParametroValue also matches it against nombre.
		return getParametroValue("6");
	}

	/**
	 * Actualiza el estado de los SDK instalados
	 * 
	 * @param mensaje
	 *            Mensaje con las campañas instaladas
	 */
	public void gestionAppsInstalled(String mensaje) {
		synchronized (lock) {
			open();

			try {
				ContentValues cValues = new ContentValues();
				cValues.put("valor", mensaje);

				// Only updates an existing row; if parameter 6 was never created, the message is
				// silently dropped.
				mDb.update("parametros", cValues, "id_parametro = 6", null);

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in gestionAppsInstalled: " + e.getMessage());
			} finally {
				close();
			}
		}
	}

	/**
	 * Obtiene el valor de un parámetro de configuración
	 * 
	 * @param idParametro
	 *            ID del parámetro a obtener.
	 * @return Valor del parámetro a obtener
	 */
	private String getParametroValue(String idParametro) {
		synchronized (lock) {
			open();

			Cursor pString = null;
			// Inicializa el valor por defecto
			String valor = null;

			try {
				// The argument is compared with both id_parametro and nombre, so either the id or
				// the name finds the row. The first match wins, and null is returned when none
				// exists.
				String sql = "SELECT valor " + "FROM parametros "
						+ "WHERE id_parametro = ?\tOR nombre = ?";

				pString = mDb.rawQuery(sql, new String[] { idParametro, idParametro });

				// Extrae el valor devuelto por la consulta
				if (pString.moveToNext())
					valor = pString.getString(pString.getColumnIndex("valor"));

			} catch (Exception e) {
				C2WLog.e("CysaVik", "Error in getParametroValue: " + e.getMessage());
			} finally {
				if (pString != null)
					pString.close();
			}

			return valor;
		}
	}
}
