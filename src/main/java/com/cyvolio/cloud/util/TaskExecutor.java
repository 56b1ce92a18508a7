/*
 * Runs tasks on one shared cached pool, which creates threads on demand and reuses idle ones.
 */
package com.cyvolio.cloud.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	static ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable r) {
		executor.execute(r);
	}
}
