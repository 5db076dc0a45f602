package com.tapdaq.sdk.queues;

/**
 * The queues of the SDK's own ads in the 4.x line, fed by the launch's queue ids. The init task and
 * the launch carry it; the own-ads code gives it its members.
 */
public class TMQueueManager {
}
