package com.tapdaq.sdk.model.launch;

/**
 * A reward of the launch response. Nothing in the build reads one yet (001's TMServiceManager,
 * left out, does), so it has no members.
 */
public class TMReward {
}
