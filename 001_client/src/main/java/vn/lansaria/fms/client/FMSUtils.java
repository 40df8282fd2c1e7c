package vn.lansaria.fms.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by JCRManager and RepositoryManager.
 */
public class FMSUtils {

	/**
	 * Shuts the executor down, waits up to 60 seconds for its tasks, then interrupts what still
	 * runs.
	 */
	public static void awaitTerminationAfterShutdown(ExecutorService threadPool) {
		threadPool.shutdown();
		try {
			if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
				threadPool.shutdownNow();
			}
		} catch (InterruptedException ex) {
			threadPool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
