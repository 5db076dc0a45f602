/*
 * Holds the launch settings that Gson builds from the server's launch JSON. Keys match the
 * underscored field names, and any key missing from the response leaves its field null.
 */
package com.tapdaq.sdk.model.launch;

import com.tapdaq.adapters.tapdaq.model.TMQueueID;
import com.tapdaq.sdk.model.TMModel;

import java.util.ArrayList;
import java.util.List;

public class TMAppSettings extends TMModel {

	private TMTraffic traffic_ratios;
	private List<TMAdNetwork> networks;
	private List<TMReward> rewards;
	private List<TMQueueID> queue_ids;
	private TMStrategy strategy;
	private TMServingRatios serving_ratios;

	/**
	 * Gives a fresh empty list instead of null when the response had no queue ids, so callers can
	 * call isEmpty directly. That list is not stored, so adding to it changes nothing.
	 */
	public List<TMQueueID> getQueueIds(){
		return queue_ids == null ? new ArrayList<TMQueueID>() : queue_ids;
	}
	
	public List<TMAdNetwork> getNetworks(){
		return networks;
	}

	public TMTraffic getTraffic_ratios() {
		return traffic_ratios;
	}
	
	public TMServingRatios getServing_ratios() {
		return serving_ratios;
	}

	public TMStrategy getStrategy() {
		return strategy;
	}

	public List<TMReward> getRewards() {
		return rewards;
	}
}
