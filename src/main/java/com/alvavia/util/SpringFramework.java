package com.alvavia.util;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the application context, which creates the viewer and its device locator.
 */
public class SpringFramework {

	public static final String CONTEXT_FILE = "applicationContext.xml";

	/**
	 * Null until init. getBean and publishEvent throw NullPointerException before that.
	 */
	private static ClassPathXmlApplicationContext context;

	private static boolean initialized = false;

	public static void init() {
		// Each call builds a new context. Call it once.
		context = new ClassPathXmlApplicationContext(CONTEXT_FILE);
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	/**
	 * Delivers the event to the context's listeners, the viewer among them.
	 */
	public static void publishEvent(ApplicationEvent event) {
		// With Spring's default multicaster, listeners run on the calling thread before this
		// returns.
		context.publishEvent(event);
	}

	/**
	 * Set once the device is started and the first scan is running.
	 */
	public static void setInitialized(boolean initialized) {
		SpringFramework.initialized = initialized;
	}
}
