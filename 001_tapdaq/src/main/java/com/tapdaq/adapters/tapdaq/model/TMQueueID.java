package com.tapdaq.adapters.tapdaq.model;

/**
 * A queue id of the launch response, for the SDK's own ads. Nothing in the build reads one yet
 * (the own-ads queues do), so it has no members.
 */
public class TMQueueID {
}
