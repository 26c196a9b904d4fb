/*
 * Runs as a background thread that wakes every cleanIntervalInSeconds and, while the pool holds
 * any connections, closes expired ones and those idle longer than idleTimeInSeconds, logging pool
 * totals before and after. run and shutdown share the instance monitor and the isShutdown flag, so
 * shutdown wakes a waiting cleaner at once and it exits without cleaning.
 */
package fm.lizhi.push.common.worker;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief:将连接池内过期连接及空闲连接回收
 */
public class HttpConnectionCleaner extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(HttpConnectionCleaner.class);
	/**
	 * Caller-named logger that receives only the before and after pool statistics.
	 */
	private Logger cleanLogger;

	private PoolingNHttpClientConnectionManager connManager;

	private String cleanerName;
	private int cleanIntervalInSeconds;
	private int idleTimeInSeconds;
	private AtomicBoolean isShutdown = new AtomicBoolean(true);

	public HttpConnectionCleaner(PoolingNHttpClientConnectionManager connManager, int cleanIntervalInSeconds, int idleTimeInSeconds, String cleanerName,
			String loggerName) {
		this.connManager = Preconditions.checkNotNull(connManager);
		this.cleanIntervalInSeconds = cleanIntervalInSeconds;
		this.idleTimeInSeconds = idleTimeInSeconds;
		this.cleanerName = cleanerName;
		this.cleanLogger = LoggerFactory.getLogger(loggerName);
	}

	public void run() {
		logger.info("{} start... [ cleanIntervalInSeconds: {}, idleTimeInSeconds: {} ]", cleanerName, cleanIntervalInSeconds,
				idleTimeInSeconds);
		isShutdown.set(false);
		loop: while (!isShutdown.get()) {
			try {
				synchronized (this) {
					// Waiting inside the monitor lets shutdown's notifyAll end the sleep early; an
					// interval of 0 waits until notified.
					wait(cleanIntervalInSeconds * 1000); // wait N seconds.

					// Rechecked after waking so a shutdown during the wait skips the last clean.
					if (isShutdown.get()) {
						break loop;
					}

					PoolStats poolStats = this.connManager.getTotalStats();
					// Skips cleaning and logging when the pool is completely empty.
					if ((poolStats.getAvailable() != 0) || (poolStats.getLeased() != 0) || (poolStats.getPending() != 0)) {
						cleanLogger.info("pool stat, before clean: {}", this.connManager.getTotalStats().toString());

						this.connManager.closeExpiredConnections();
						this.connManager.closeIdleConnections(idleTimeInSeconds, TimeUnit.SECONDS);

						cleanLogger.info("pool stat, after  clean: {}", this.connManager.getTotalStats().toString());
					}
				}
			} catch (InterruptedException e) {
				// Interruption is only logged; the loop keeps running until isShutdown is set.
				logger.error("cleaner has been interrupted when waitting.", e);
			}
		}
	}

	public void shutdown() {
		synchronized (this) {
			isShutdown.set(true);
			this.notifyAll();
		}
	}
}
