/*
 * Formats and parses date text with three shared SimpleDateFormat patterns: day-first with
 * seconds, day-first without seconds, and year-first. Helpers format either a given Date or the
 * current time; most helpers named DB use the day-first patterns, and only dateToStringDB and
 * currentDateToStringDB use the year-first one. The parsing helpers do not throw a ParseException:
 * they fall back to the current time or to the text they were given.
 */
package com.cysavik.CysaVik.utils;

import com.cysavik.CysaVik.manager.ConnectorManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	// formato dd/MM/yyyy HH:mm:ss
	public static SimpleDateFormat DATE_COMPLETE = new SimpleDateFormat("dd/MM/yyy HH:mm:ss");

	public static SimpleDateFormat DATE_WITHOUT_SECONDS = new SimpleDateFormat("dd/MM/yyy HH:mm");

	public static SimpleDateFormat DATE_FOR_DB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String DATE_FAKE = "01/01/1970 00:00:00";

	public static String getCurrentTimeDB() {
		return DATE_COMPLETE.format(new Date());
	}

	public static String getYesterdayDB() {
		// Subtracts 86,400,000 ms, which is exactly 24 hours. The int product fits within int
		// range, so it does not overflow before it is widened to long.
		return DATE_COMPLETE.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
	}

	public static String getTimeDBWithoutSeconds(Date fecha) {
		return DATE_WITHOUT_SECONDS.format(fecha);
	}

	public static String getTimeDBWithoutSeconds(String fecha) {
		String hora = fecha;
		try {
			// Parsing and then formatting normalises the text: "5/3/2020 9:07" becomes "05/03/2020
			// 09:07". Text that does not parse keeps the value hora started with.
			hora = DATE_WITHOUT_SECONDS.format(DATE_WITHOUT_SECONDS.parse(fecha));
		} catch (NullPointerException e) {
			// no se produce error se pone "" por defecto
			hora = "";
		} catch (ParseException e) {
			// Ocurre cuando el dateformat no soporta el parseo; se devuelve la fecha recibida
		}

		return hora;
	}

	public static String getTimeDBWithSeconds(Date fecha) {
		return DATE_COMPLETE.format(fecha);
	}

	public static String getCurrentTimeDBWithoutSeconds() {
		return DATE_WITHOUT_SECONDS.format(new Date());
	}

	/**
	 * A ParseException is reported through ConnectorManager and replaced by the current time, so a
	 * parse failure never yields null.
	 */
	public static Date parseDate(String fecha) {
		Date d = null;
		try {
			d = DATE_COMPLETE.parse(fecha);
		} catch (ParseException e) {
			ConnectorManager.notificarExcepcion(e);
			d = new Date();
		}
		return d;
	}

	/**
	 * Works like the single-argument version but parses with the caller's formatter, and it has
	 * the same current-time fallback.
	 */
	public static Date parseDate(String fecha, SimpleDateFormat df) {
		Date d = null;
		try {
			d = df.parse(fecha);
		} catch (ParseException e) {
			ConnectorManager.notificarExcepcion(e);
			d = new Date();
		}
		return d;
	}

	public static String dateToString(Date fecha, String pattern) {
		// Builds a new formatter on each call, so any pattern can be used. An invalid pattern
		// throws IllegalArgumentException from the constructor.
		SimpleDateFormat dfecha = new SimpleDateFormat(pattern);
		return dfecha.format(fecha);
	}

	public static String currentDateToStringDB() {
		return dateToStringDB(new Date());
	}

	public static String dateToStringDB(Date fecha) {
		return DATE_FOR_DB.format(fecha);
	}

	/**
	 * Gives the same day-first, with-seconds text as getCurrentTimeDB.
	 */
	public static String now() {
		return getTimeDBWithSeconds(new Date());
	}

}
