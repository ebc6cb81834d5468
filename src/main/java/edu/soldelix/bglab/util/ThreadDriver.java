/*
 * Runs an array of unstarted threads with at most threadCount alive at once. It polls every
 * SLEEP_TIME ms, starts the next thread in array order whenever a slot's thread has ended, and
 * returns once all have finished.
 */
package edu.soldelix.bglab.util;

public class ThreadDriver {

	protected static final int SLEEP_TIME = 10; // millis

	public static void runThreads(Thread[] sourceThreads, int threadCount) {
		// The number of slots is capped at the number of threads supplied.
		threadCount = Math.min(sourceThreads.length, threadCount);
		System.err.println(sourceThreads.length + " runningThreads will be run "
				+ threadCount + " at a time");
		Thread[] runningThreads = new Thread[threadCount];
		// Changes the calling thread's priority to 2 and does not restore it afterwards.
		Thread.currentThread().setPriority(2);
		int stPointer = 0;
		for (int i = 0; i < threadCount; i++) {
			System.err.println("Starting thread number " + stPointer);
			runningThreads[i] = sourceThreads[stPointer++];
			runningThreads[i].start();
		}
		// Monitor the threads and start a new process whenever one finishes
		sleep();
		while (stPointer < sourceThreads.length) {
			for (int i = 0; i < threadCount && stPointer < sourceThreads.length; i++) {
				// A slot whose thread has ended takes the next unstarted thread.
				if (!runningThreads[i].isAlive()) {
					System.err.println("Starting thread number " + stPointer);
					runningThreads[i] = sourceThreads[stPointer++];
					runningThreads[i].start();
				}
			}
			// run for a bit
			sleep();
		}
		// Monitor the last threads until they have all finished
		boolean finished = false;
		while (!finished) {
			sleep();
			finished = true;
			for (Thread element : runningThreads) {
				if (element.isAlive())
					finished = false;
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			// An interrupt is only logged, and polling continues.
			System.err.println("interupted!\n" + e);
		}

	}

}
