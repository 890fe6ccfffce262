package com.cysavik.CysaVik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.manager.ConnectorManager;

/**
 * Launcher. Moves the media left in the old folders (showing what it is doing), then opens the
 * main screen for a validated user, or the registration otherwise (RegisterActivity shows the
 * code validation to a user who is waiting for the SMS).
 */
public class SplashActivity extends Activity {

	private TextView textMessage;

	/**
	 * Created on the main thread, so checkFilesRoutes can post progress texts from the worker
	 * thread. Only String messages are shown.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof String && textMessage != null) {
				textMessage.setText((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		textMessage = (TextView) findViewById(R.id.splash_message);

		// Off the main thread, because moving files can take long.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ChadApplication.INSTANCE.checkFilesRoutes(handler);
					// Group avatars are checked only for a validated user.
					if (isValidated()) {
						ChadApplication.INSTANCE.checkGroupAvatars();
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
				// The next screen opens even when the checks failed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						goNext();
					}
				});
			}
		}).start();
	}

	private boolean isValidated() {
		Usuario user = ChadApplication.INSTANCE.getUser_2();
		return user != null && "1".equals(user.getRegistrado());
	}

	private void goNext() {
		// The user may have left during the checks; in that case nothing else is started.
		if (isFinishing()) {
			return;
		}
		// Validation is read again here, after the checks have run.
		Intent next = new Intent(this, isValidated() ? MainActivity.class : RegisterActivity.class);
		startActivity(next);
		finish();
	}
}
