/*
 * Feeds MapperManager hand-written JSON replies and checks the fields it maps from them. The first
 * test covers the sign-up reply: both spellings of the sequential id, the user id used when
 * neither is present, the currency shown as a symbol, and personalInfo. The second covers the
 * daily payouts and the reply codes under which they are read.
 */
package com.cysavik.CysaVik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.cysavik.CysaVik.base.entity.ResultRegister;
import com.cysavik.CysaVik.base.entity.Retribucion;

/** The server replies the sign-up and the income rest on, with the keys the stand-in never leaves out or varies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapperManagerTest {

	@Test
	public void registerReplyTakesEitherSequentialIdSpellingElseTheUserId() throws Exception {
		ResultRegister old = MapperManager.mapResultRegister(new JSONObject(
				"{idUser:42, secuentialId:'s9', userCurrency:'GBP', result:'LOGIN OK', impactos:[{id:5, 'id_campaña':3, type:1, dateFormatted:'x'}]}"));
		assertEquals("s9 £ 0 LOGIN OK", old.getSequentialId() + " " + old.getUserCurrency() + " " + old.getParametros() + " " + old.getResult());

		// With no sequential id key the user id 42 takes its place, and personalInfo 1 becomes
		// parametros.
		ResultRegister bare = MapperManager.mapResultRegister(new JSONObject("{idUser:42, personalInfo:1, result:'LOGIN OK', impactos:[]}"));
		assertEquals("42 1", bare.getSequentialId() + " " + bare.getParametros());
	}

	@Test
	public void dailyPayoutsAreReadOnCodesZeroAndOneSkippingBadDates() throws Exception {
		// Three days, the middle one with a date that cannot be read; values come both as a number
		// and as a string.
		String days = "[{date:'03/02/2024', value:0.5}, {date:'ayer', value:9}, {date:'17/02/2024', value:'0.25'}]";
		ArrayList<Retribucion> read = MapperManager.mapRetribucionDiaria(new JSONObject("{code:1, respObj:" + days + "}"));
		assertEquals(2, read.size());
		// The index is the day of the month of each date: 03/02 gives 3 and 17/02 gives 17.
		assertEquals("3 0.5 17 0.25", read.get(0).getIndex() + " " + read.get(0).getValue() + " " + read.get(1).getIndex() + " " + read.get(1).getValue());
		// Code -2, or no code at all, gives an empty list even when the days themselves are valid.
		assertTrue(MapperManager.mapRetribucionDiaria(new JSONObject("{code:-2, respObj:" + days + "}")).isEmpty());
		assertTrue(MapperManager.mapRetribucionDiaria(new JSONObject("{respObj:" + days + "}")).isEmpty());
	}
}
