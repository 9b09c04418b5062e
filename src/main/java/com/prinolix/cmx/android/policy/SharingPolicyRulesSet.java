/*
 * Turns server policies into two cached values, whether sharing is allowed and the default share
 * duration, and saves or restores them with Java serialization. parseSharingPolicies resets both
 * values, keeps only each policy's SHARING_SCOPE rules as SharingRule objects, and passes each
 * policy's list to analyzeSharingRules, which folds it into the cached values. The rule lists are
 * local to parsing, so only the two fields are written to the file.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Policy;
import com.prinolix.cmx.android.network.models.PolicyRules;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharingPolicyRulesSet implements Serializable {
	/**
	 * Stored policy files are read back by Java deserialization, which rejects a stream whose
	 * class UID differs, so changing this makes files already on disk unreadable.
	 */
	static final private long serialVersionUID = 1L;
	private int defaultShareDuration = 0;
	private boolean isShareAllowedByPolicy = false;

	public SharingPolicyRulesSet() {
		defaultShareDuration = 0;
		isShareAllowedByPolicy = false;
	}

	/**
	 * Parses the Sharing policies
	 * 
	 * @param policies
	 *            the policies to parse
	 */
	public void parseSharingPolicies(final Policy[] policies) {
		// Reset first so the result reflects only this policy set; an empty array leaves duration
		// 0 and sharing disallowed.
		defaultShareDuration = 0;
		isShareAllowedByPolicy = false;

		for (final Policy policy : policies) {
			final ArrayList<SharingRule> ruleList = createSharingRules(getRule(policy));
			if (ruleList != null) {
				analyzeSharingRules(ruleList);
			}
		}
	}

	/**
	 * 
	 * @param policy
	 * @return rule array
	 */
	private PolicyRules[] getRule(final Policy policy) {

		return policy.getRules();
	}

	/**
	 * Returns the list of supported rules under sharing (Sync rule are not supported)
	 * 
	 * @return the sharing rules
	 */
	private ArrayList<SharingRule> createSharingRules(final PolicyRules[] rules) {

		final ArrayList<SharingRule> sharingRuleList = new ArrayList<SharingRule>();

		// gather sharing policy related rules only
		for (final PolicyRules sharingRule : rules) {
			// Rules of any other type are dropped, and the type comparison ignores case; FILE_EXT
			// rules also carry their extension list.
			if ("SHARING_SCOPE".equalsIgnoreCase(sharingRule.getRuleType())) {
				if (SharingPolicyMatchType.FILE_EXT.equals(sharingRule.getMatchType())) {
					sharingRuleList.add(new FileExtensionSharingRule(sharingRule.getAction(),
							sharingRule.getLocked(), sharingRule.getDuration(), sharingRule.getTargetDomains(),
							sharingRule.getMatchType(), sharingRule.getFileExtList()));
				} else {
					sharingRuleList.add(new SharingRule(sharingRule.getAction(), sharingRule.getLocked(), sharingRule
							.getDuration(), sharingRule.getTargetDomains(), sharingRule.getMatchType()));
				}
			}
		}

		return sharingRuleList;
	}

	/**
	 * Writes this whole object, replacing any earlier contents of the file; an IOException reaches
	 * the caller after both streams are closed.
	 */
	public void persistPolicies(final File policyFile) throws IOException {

		FileOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			outputStream = new FileOutputStream(policyFile);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(this);
		} finally {
			Utility.safeClose(outputStream);
			Utility.safeClose(objectOutputStream);
		}
	}

	/**
	 * A missing file throws FileNotFoundException, an IOException, and a class mismatch fails
	 * during readObject.
	 */
	public static SharingPolicyRulesSet readPersistedPolicies(final File policyFile) throws IOException,
			ClassNotFoundException {

		FileInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;

		try {
			inputStream = new FileInputStream(policyFile);
			objectInputStream = new ObjectInputStream(inputStream);
			return (SharingPolicyRulesSet) objectInputStream.readObject();
		} finally {
			if (objectInputStream != null) {
				objectInputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public int getDefaultShareDuration() {
		return defaultShareDuration;
	}

	public boolean isSharingAllowedByPolicy() {
		return isShareAllowedByPolicy;
	}

	/**
	 * Analyzes sharing Rules and caches a couple of values for quick access
	 * 
	 * @param ruleList
	 *            the rules to analyze
	 */
	private void analyzeSharingRules(final List<SharingRule> ruleList) {

		// Keeps the largest ACCEPT duration across all policies; sharing counts as allowed only
		// when that duration exceeds 0. Example: ACCEPT 7, ACCEPT 30 and a non-ACCEPT 90 give
		// duration 30 and allowed true, while a single ACCEPT 0 leaves it false.
		for (final SharingRule rule : ruleList) {
			// cache value of defaultShareDuration.
			if ((rule.getAction() == SharingRule.ACCEPT)
					&& (rule.getDuration() > defaultShareDuration)) {
				defaultShareDuration = rule.getDuration();
				isShareAllowedByPolicy = true;
			}

		}
	}
}
