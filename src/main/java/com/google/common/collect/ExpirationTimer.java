/*
 * Holds one timer that all expiration tasks share, so they run one after another on its single
 * thread.
 */
package com.google.common.collect;

import java.util.Timer;

class ExpirationTimer {
	/**
	 * Shared daemon timer; its thread never keeps the JVM alive.
	 */
	static Timer instance = new Timer(true);
}
