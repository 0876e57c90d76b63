package jp.co.quatefen.util;

/**
 * State shared by the sync services and the sign-in screens.
 */
public class Constants {
	/** True while a sync run is in progress. */
	public static volatile boolean mbStartSyncing = false;
	/** 1 when a START_SYNC came in during a run, so one more run follows it. */
	public static volatile int SyncQueueCount = 0;
	/** The message of the last failed Yahoo Calendar sign-in (CaldavSerices.setupAcc). */
	public static volatile String ERROR;
}
