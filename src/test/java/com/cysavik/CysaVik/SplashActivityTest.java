/*
 * Checks that a first launch with no saved user opens RegisterActivity, with a visible country
 * spinner that holds more than a hundred entries.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.Spinner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		// Starts the server before each test so the launch has one to talk to.
		AppRunner.server();
	}

	@Test
	public void newUserReachesRegistrationWithTheCountryList() throws Exception {
		Activity screen = AppRunner.launch();
		assertTrue(screen instanceof RegisterActivity);
		Spinner countries = (Spinner) screen.findViewById(R.id.spin_country);
		assertTrue(countries.isShown());
		assertTrue(countries.getAdapter().getCount() > 100);
	}
}
