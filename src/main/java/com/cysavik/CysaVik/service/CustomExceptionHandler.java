package com.cysavik.CysaVik.service;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.manager.ConnectorManager;

/**
 * Default uncaught exception handler: reports the exception under the name of the part that
 * installed it, then hands it to the platform's handler. That handler is kept once, when this
 * class loads, so installing a new instance on every request never builds a chain.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Captured at class initialization, which happens before any instance exists, so it is never
	 * one of these handlers.
	 */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	private String name;

	public CustomExceptionHandler(String name) {
		this.name = name;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ex, name);
		} catch (Throwable t) {
			// el informe no debe impedir el tratamiento por defecto
		}
		// Without a platform handler, the exception ends here after the report.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}

}
