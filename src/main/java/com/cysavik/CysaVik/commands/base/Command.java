/*
 * Abstract base for work units split into three phases, preExecute, execute and postExecute, where
 * postExecute returns the result as an Object. It keeps the Context passed at construction and
 * forwards broadcasts and content resolver, resources and application context lookups to it. Error
 * codes are negative and result codes are zero or positive.
 */
package com.cysavik.CysaVik.commands.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.cysavik.CysaVik.ChadApplication;

public abstract class Command {
    public static final int ERROR_LOGIN_FAILED = -1;
    public static final int ERROR_SEQUENTIAL_ID_CHANGED = -2;
    public static final int ERROR_UNKNOWN = -3;
    public static final int ERROR_OUT_OF_INTERVAL = -4;
    public static final int ERROR_INCORRECT_CODE = -5;
    public static final int ERROR_USER_BANNED = -6;
    public static final int ERROR_CLOSING_MONTH = -7;
    public static final int ERROR_INVALID_APP_VERSION = -8;
    public static final int ERROR_FILE_TOO_LARGE = -9;
    public static final int ERROR_COMMAND_NOT_FOUND = -99;
	/**
	 * Set on each instance to the concrete subclass's simple name, so log lines from subclasses
	 * carry their own class name.
	 */
	protected String TAG = getClass().getSimpleName();
	protected Context context;
	private ChadApplication application;
	
	public static final int RESULTADO_OK = 0;
	public static final int RESULTADO_OK_LOGIN = 1;
	public static final int RESULTADO_OK_LOGIN_OLD = 2;
	
	public Command(Context c) {
		this.context = c;
	}
	
	/**
	 * Cached on first call; the cast throws ClassCastException if the application context is not a
	 * ChadApplication.
	 */
	protected ChadApplication getApplication() {
		if (application == null)
			application = (ChadApplication)context.getApplicationContext();
		return application;
	}
	
	public abstract void preExecute();
	public abstract void execute();
	public abstract Object postExecute();
	public void sendBroadcast(Intent intent, String broadcastPermission) {
		context.sendBroadcast(intent, broadcastPermission);
	}
	public void sendBroadcast(Intent intent) {
		context.sendBroadcast(intent);
	}
	public ContentResolver getContentResolver() {
		return context.getContentResolver();
	}
	public Resources getResources() {
		return context.getResources();
	}
	public Context getApplicationContext() {
		return context.getApplicationContext();
	}
	public Context getBaseContext() {
		return getApplication().getBaseContext();
	}
	
	
}
