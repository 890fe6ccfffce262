/*
 * Sorts contacts, chats and countries with their natural order and checks the results. Contacts go
 * by name ignoring case, with a null name first; chats go newest first by dates written day first;
 * countries go alphabetically under a Spanish default locale, which is restored afterwards.
 */
package com.cysavik.CysaVik.base.entity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The orders the lists are shown in: contacts, chats and the countries of the sign-up. */
public class OrderingTest {

	private static Contacto contacto(int id, String nombre) {
		// The code is id#34600id, and the expected order string is built from getIdContacto of
		// each contact.
		Contacto c = new Contacto(id + "#34600" + id);
		c.setNombre(nombre);
		return c;
	}

	private static Conversacion chat(String codigo, String fecha) {
		Conversacion c = new Conversacion();
		c.setCodigo(codigo);
		c.setFechaMensaje(fecha);
		return c;
	}

	@Test
	public void contactsByNameIgnoringCaseThenChatsNewestFirstThenCountriesAlphabetically() {
		List<Contacto> contacts = new ArrayList<Contacto>(Arrays.asList(contacto(9, "bea"), contacto(3, "Carla"), contacto(7, "Ana"),
				contacto(2, "ana"), contacto(5, null)));
		Collections.sort(contacts);
		StringBuilder order = new StringBuilder();
		for (Contacto c : contacts) {
			order.append(c.getIdContacto()).append(' ');
		}
		// The null name comes first; Ana and ana tie when case is ignored, yet come out as 2 then
		// 7, so that tie order is pinned as well.
		assertEquals("5 2 7 9 3 ", order.toString());

		// The dates as the database keeps them (day first): a plain text order would put 31/12 first
		List<Conversacion> chats = new ArrayList<Conversacion>(Arrays.asList(chat("none", null), chat("dec", "31/12/2023 23:00:00"),
				chat("bad", "ayer"), chat("jan", "02/01/2024 10:00:00"), chat("jan9", "02/01/2024 09:00:00")));
		Collections.sort(chats);
		// Dates are compared as day/month/year, so both January chats, later hour first, come
		// ahead of December; the chats with no date or an unreadable one sort after those three.
		assertEquals("jan jan9 dec", chats.get(0).getCodigo() + " " + chats.get(1).getCodigo() + " " + chats.get(2).getCodigo());

		Locale before = Locale.getDefault();
		// The sort runs under a Spanish default locale, and the finally puts the previous one back
		// for later tests.
		Locale.setDefault(new Locale("es", "ES"));
		try {
			List<Pais> countries = new ArrayList<Pais>();
			for (String name : new String[] { "Zambia", "\u00d6sterreich", "Egipto", "\u00c1frica", "alemania" }) {
				Pais p = new Pais();
				p.setNombre(name);
				countries.add(p);
			}
			Collections.sort(countries);
			// Accented initials sort with their base letter and case is ignored, so Á leads and Ö
			// falls between E and Z.
			assertEquals("[\u00c1frica, alemania, Egipto, \u00d6sterreich, Zambia]", countries.toString());
		} finally {
			Locale.setDefault(before);
		}
	}
}
