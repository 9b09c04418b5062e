/*
 * Holds one sharing rule as a serializable value: an accept-or-deny action, a lock flag, a
 * duration, target domains and a match type, all set once in the constructor and read through
 * getters.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Asset;

import java.io.Serializable;

public class SharingRule implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ACCEPT = 0;
	public static final int DENY = 1;
	
	private int action;
	private final boolean locked;
	private final int duration;
	private final String[] targetDomains;
	private final SharingPolicyMatchType matchType;

	/**
	 * Only the text ACCEPT, compared ignoring case, gives ACCEPT; anything else, including null,
	 * gives DENY. matchType must exactly match a SharingPolicyMatchType constant name, or valueOf
	 * throws IllegalArgumentException (NullPointerException for null).
	 */
	public SharingRule(String action, boolean locked, int duration, String[] domains, String matchType) {
		if ("ACCEPT".equalsIgnoreCase(action)) {
			this.action = ACCEPT;
		} else {
			this.action = DENY;
        }
		
		this.locked = locked;
		this.duration = duration;
		this.targetDomains = domains;
		this.matchType = SharingPolicyMatchType.valueOf(matchType);
    }

	public int getAction() {
		return action;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getDuration() {
		return duration;
	}

	public String[] getTargetDomains() {
		return targetDomains;
	}

	public SharingPolicyMatchType getMatchType() {
		return matchType;
	}
	
	public boolean doesApplyToAsset(Asset asset) {
		boolean bApplies = true;
		
		//TODO: check duration and domains applicability
		
		return bApplies;
	}
}
