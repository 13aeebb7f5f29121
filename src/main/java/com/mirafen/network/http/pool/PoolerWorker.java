/*
 * A subclass implements start by handing itself to a Pooler; nothing runs until it does.
 */
package com.mirafen.network.http.pool;

/**
 * A unit of work run by the Pooler on one of its threads: onWorkerStarted, doWork, then
 * onWorkedFinished.
 */
public abstract class PoolerWorker {

	/**
	 * Hand this worker to the pool
	 */
	public abstract void start();

	protected abstract void doWork();

	protected void onWorkerStarted() {
	}

	protected void onWorkedFinished() {
	}
}
