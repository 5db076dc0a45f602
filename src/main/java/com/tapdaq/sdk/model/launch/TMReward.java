package com.tapdaq.sdk.model.launch;

/**
 * A reward of the launch response. Nothing reads a reward's contents, so it has no members.
 */
public class TMReward {
}
