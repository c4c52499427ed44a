package com.lordara.inibase.logger;

import java.util.logging.Level;

/**
 * Stand-in for the maker's logging library (not served by any registry): hands each call on to
 * java.util.logging. debug is FINE, info INFO, warn WARNING, error SEVERE.
 */
public class Logger {
	private final java.util.logging.Logger log;

	private Logger(Class clazz) {
		log = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public static Logger getLogger(Class clazz) {
		return new Logger(clazz);
	}

	private void log(Level level, Object msg, Throwable t) {
		if (t == null && msg instanceof Throwable) t = (Throwable)msg;
		log.log(level, String.valueOf(msg), t);
	}

	public void debug(Object msg) { log(Level.FINE, msg, null); }
	public void info(Object msg) { log(Level.INFO, msg, null); }
	public void warn(Object msg) { log(Level.WARNING, msg, null); }
	public void warn(Object msg, Throwable t) { log(Level.WARNING, msg, t); }
	public void error(Object msg) { log(Level.SEVERE, msg, null); }
	public void error(Object msg, Throwable t) { log(Level.SEVERE, msg, t); }
}
