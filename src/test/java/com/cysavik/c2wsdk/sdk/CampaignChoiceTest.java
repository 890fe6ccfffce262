/*
 * Checks, under Robolectric, which stored campaign the ad view picks next. Six campaigns are saved
 * with every day and hour open and a position equal to their id. Each of the first five then gets
 * one limit that rules it out on a mobile connection: today's day closed, this hour closed, a
 * one-view cap already used, connection type 1, or an end year already past. The database, the
 * view and the static connection mode are shared through the whole test, so a later switch to wifi
 * changes what the same view picks.
 */
package com.cysavik.c2wsdk.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.net.ConnectivityManager;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.service.DBManager;

/** Which stored campaign the ad view shows now: its calendar, hours, end year, repetitions and connection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CampaignChoiceTest {

	/**
	 * Gives length '1' flags with a single '0' at index off, or no '0' when off is negative; off
	 * must be below length. For example, flags(24, 5) is 24 ones with a zero at index 5.
	 */
	private static String flags(int length, int off) {
		char[] f = new char[length];
		Arrays.fill(f, '1');
		if (off >= 0) {
			f[off] = '0';
		}
		return new String(f);
	}

	@Test
	public void theFirstCampaignItsLimitsAllowNowIsShown() {
		Application app = RuntimeEnvironment.getApplication();
		C2WSDK.registerApp(app);
		DBManager db = DBManager.getInstance(app);
		Calendar now = Calendar.getInstance();
		ArrayList<Campana> campanas = new ArrayList<Campana>();
		// The 366 day flags also cover day 366 of a leap year, at index 365.
		for (int id = 1; id <= 6; id++) {
			Campana c = new Campana();
			c.setIdCampana(id);
			c.setNombre("c" + id);
			c.setBanner("b" + id + ".png");
			c.setVersion(1);
			c.setVisible(1);
			c.setPosicion(id);
			c.setReferencedConsumers("0");
			c.setCalendario(flags(366, -1));
			c.setHorario(flags(24, -1));
			c.setLatitud(0.0);
			c.setLongitud(0.0);
			campanas.add(c);
		}
		// DAY_OF_YEAR starts at 1, so today's index is one less: 1 February is day 32, index 31.
		campanas.get(0).setCalendario(flags(366, now.get(Calendar.DAY_OF_YEAR) - 1));
		// HOUR_OF_DAY runs from 0 to 23, so it indexes the 24 hour flags as it is.
		campanas.get(1).setHorario(flags(24, now.get(Calendar.HOUR_OF_DAY)));
		campanas.get(2).setRepUsuario(1);
		campanas.get(3).setConnectionType(1);
		campanas.get(4).setFinAno(now.get(Calendar.YEAR) - 1);
		db.gestionarCampanas(campanas, true);
		for (Campana c : campanas) {
			db.updateEstadoCampana(c, true);
		}
		// Campaign 3 was seen once (a consumer event) and may be seen once in all
		db.insertSaldo(3, Integer.toString(Campana.EVENT.BANNER_IMPACT.ordinal()), 1);

		C2WSDK.CONNECTION_MODE = ConnectivityManager.TYPE_MOBILE;
		// The view is built once while the mode is mobile and asked again after the switch, so its
		// pick reads the mode when it is called, not when the view is built.
		CysaVikComponentBase view = new CysaVikComponentBase(app);
		assertEquals(6, view.getNextCampana().getIdCampana());
		assertEquals(5, db.getCampanas(-1).size());

		C2WSDK.CONNECTION_MODE = ConnectivityManager.TYPE_WIFI;
		// On Android TYPE_WIFI is 1, the connection type campaign 4 asked for. With that limit
		// met, campaign 4 comes ahead of 6, whose id and position are both higher.
		assertEquals(4, view.getNextCampana().getIdCampana());
	}
}
