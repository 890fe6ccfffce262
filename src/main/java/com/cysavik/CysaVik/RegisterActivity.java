package com.cysavik.CysaVik;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.fragment.RegisterFragment;
import com.cysavik.CysaVik.fragment.ValidationFragment;

/**
 * Registration host (R.id.container): the SMS code validation for a user who registered and is
 * waiting for the code, the registration form otherwise.
 */
public class RegisterActivity extends C2WActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Fresh start only; after a re-creation the fragment already shown is restored and kept.
		if (savedInstanceState == null) {
			Fragment fragment;
			Usuario user = ChadApplication.INSTANCE.getUser_2();
			// A null user, or any value other than "0", gets the registration form.
			if (user != null && "0".equals(user.getRegistrado())) {
				fragment = new ValidationFragment();
			} else {
				fragment = new RegisterFragment();
				Bundle args = new Bundle();
				// Country of the SIM (or of the network) as the default country
				String countryCode = getCountryCode();
				if (countryCode != null && countryCode.length() > 0) {
					// Lower-cased so the form always gets one case, e.g. "ES" becomes "es".
					args.putString("countryCode", countryCode.toLowerCase());
				}
				fragment.setArguments(args);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	private String getCountryCode() {
		// Any failure here, such as a missing telephony service, only means there is no default
		// country.
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String code = tm.getSimCountryIso();
			if (code == null || code.length() == 0) {
				code = tm.getNetworkCountryIso();
			}
			return code;
		} catch (Exception e) {
			return null;
		}
	}
}
