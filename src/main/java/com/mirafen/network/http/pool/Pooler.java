/*
 * Wraps a fixed thread pool. push wraps each worker so that its start and finish hooks bracket
 * doWork on the same pool thread.
 */
package com.mirafen.network.http.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs pushed workers on a fixed number of background threads.
 */
public class Pooler {

	private final ExecutorService executor;

	public Pooler(int threads) {
		// No more threads than this count are started; extra work waits in the pool's unbounded
		// queue.
		executor = Executors.newFixedThreadPool(threads);
	}

	/**
	 * Queue a worker. onWorkedFinished runs even when doWork throws.
	 */
	public void push(final PoolerWorker worker) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				worker.onWorkerStarted();
				try {
					worker.doWork();
				} finally {
					worker.onWorkedFinished();
				}
			}
		});
	}
}
