/*
 * Keeps three ordered lists of sync rules, for download, upload and preview. parseSyncPolicies
 * rebuilds the lists from server policies, and the three public action methods read them through
 * one shared decision routine. That routine checks the feature flag first, then the connection
 * type and device setting, then the first rule that applies to the asset. The whole object, flag
 * included, can be written to a file and read back with Java serialization.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.prinolix.cmx.android.network.models.Policy;
import com.prinolix.cmx.android.network.models.PolicyRules;
import com.prinolix.cmx.android.utility.LynxPreferences;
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

public class SyncPolicyRulesSet implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private final List<SyncRule> downloadRules = new ArrayList<SyncRule>();
	private final List<SyncRule> uploadRules = new ArrayList<SyncRule>();
	private final List<SyncRule> previewRules = new ArrayList<SyncRule>();
	/**
	 * Defaults to false, so every action is denied until setIsSyncEnabledAsFeature(true) is
	 * called.
	 */
	private boolean isSyncEnabledAsFeature = false;
	private static final String ALL_EXTENSIONS = "*";

	/**
	 * Replaces all three lists instead of merging, so rules from an earlier call do not linger.
	 * Each policy feeds the list named by its operation type (SYNC_DOWNLOAD, SYNC_UPLOAD or
	 * SYNC_VIEW, matched exactly), and its tag is stored in preferences; policies of any other
	 * type are dropped. Several policies of one type append in array order, which sets which rule
	 * is checked first.
	 */
	public void parseSyncPolicies(Policy[] policiesArray) {
		clearSyncPolicyRules();
		
		for (Policy policy : policiesArray) {
			ArrayList<SyncRule> rules = createSyncRules(getRule(policy));
			
			if (rules != null) {
				if (policy.getOperationType().equals("SYNC_DOWNLOAD")) {
					downloadRules.addAll(rules);
					LynxPreferences.getPreferences().putDownloadPolicyTag(policy.getPolicyTag());
				}
				if (policy.getOperationType().equals("SYNC_UPLOAD")) {
					uploadRules.addAll(rules);
					LynxPreferences.getPreferences().putUploadPolicyTag(policy.getPolicyTag());
				}
				if (policy.getOperationType().equals("SYNC_VIEW")) {
					previewRules.addAll(rules);
					LynxPreferences.getPreferences().putViewPolicyTag(policy.getPolicyTag());
				}
			}
		}
	}
	
	private PolicyRules[] getRule(Policy policy){
		return policy.getRules();
	}
	
	/**
	 * Keeps only rules whose type is SYNC, ignoring case, in source order. An extension list of
	 * exactly one "*" yields a plain SyncRule; any other list, such as ["pdf"], ["*", "pdf"] or an
	 * empty one, yields a FileExtensionSyncRule.
	 */
	private ArrayList<SyncRule> createSyncRules(PolicyRules[] rules) {
		ArrayList<SyncRule> syncRules = new ArrayList<SyncRule>();
		
		for (PolicyRules rule : rules) {
			if ("SYNC".equalsIgnoreCase(rule.getRuleType())) {
				if (rule.getFileExtList().length == 1 && rule.getFileExtList()[0].equals(ALL_EXTENSIONS)) {
					syncRules.add(new SyncRule(rule.getAction(), rule.getLocked(), rule.getFolderPath(), rule.getFileName()));
				} else {
					syncRules.add(new FileExtensionSyncRule(rule.getAction(), rule.getFileExtList(), rule.getLocked(), rule.getFolderPath(), rule.getFileName()));
				}
            }
		}

		return syncRules;
	}

    /**
     * Serializes this whole object into the file, overwriting it; an I/O failure reaches the
     * caller after the streams are closed.
     */
    public void persistPolicies(File stateFile) throws IOException {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(stateFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
        } finally {
            Utility.safeClose(fos);
            Utility.safeClose(oos);
        }
    }

    /**
     * Reads back what persistPolicies wrote; a file holding any other type makes the cast throw
     * ClassCastException.
     */
    public static SyncPolicyRulesSet readPersistedPolicies(File stateFile) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        
        try {
            fis = new FileInputStream(stateFile);
            ois = new ObjectInputStream(fis);
            return (SyncPolicyRulesSet) ois.readObject();
        } finally {
            if (ois != null)
                ois.close();
            if (fis != null)
                fis.close();
        }
    }
	
	/**
	 * Stops at the first rule that applies: DENY gives false and ACCEPT gives true. An empty list,
	 * or one where no rule applies, leaves the asset allowed.
	 */
	private boolean evaluateRules(List<SyncRule> rules, Asset asset) {
		boolean bIsWithinAllowedSyncSet = true;
		
		// The first rule that applies to the asset decides
		for (SyncRule rule : rules) {
			if (rule.doesApplyToAsset(asset)) {
				if (rule.getAction() == SyncRule.DENY) {
					bIsWithinAllowedSyncSet = false;
				}
				break;
			}
		}
		
		return bIsWithinAllowedSyncSet;
	}
	
	/**
	 * On a non-metered link the rules decide. On a metered link the rules decide only if the
	 * device configuration allows sync over metered; otherwise the result is
	 * DENY_FOR_CONNECTION_TYPE, a value distinct from a rule denial.
	 */
	private PolicyManagerAction getActionForAsset(Asset asset, PolicyConnectionType connectionType, 
		DeviceConfiguration deviceConfig, List<SyncRule> rules) {
		
		// Everything is denied while sync is not enabled as a feature
		if (!this.getIsSyncEnabledAsFeature()) {
			return PolicyManagerAction.POLICY_MANAGER_ACTION_DENY;
		}
		
		PolicyManagerAction action = null;
		
		switch (connectionType) {
		case NONMETERED:
			action = (evaluateRules(rules, asset) ? 
				PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW : 
					PolicyManagerAction.POLICY_MANAGER_ACTION_DENY);
					break;

		case METERED:
			if (deviceConfig.isSyncOverMetered()) {
				action = (evaluateRules(rules, asset) ? 
					PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW : 
						PolicyManagerAction.POLICY_MANAGER_ACTION_DENY);
			} else {
				action = PolicyManagerAction.POLICY_MANAGER_ACTION_DENY_FOR_CONNECTION_TYPE;
				}
					break;
		}
		
		return action;
	}
	
	
	public void setIsSyncEnabledAsFeature(boolean isSyncEnabled) {
		this.isSyncEnabledAsFeature = isSyncEnabled;		
	}
	
	public boolean getIsSyncEnabledAsFeature() {
		return this.isSyncEnabledAsFeature;
	}

	/**
	 * The three public action methods differ only in which rule list they pass.
	 */
	public PolicyManagerAction uploadActionForAsset(Asset asset, PolicyConnectionType connectionType, 
			DeviceConfiguration deviceConfig) {
		return getActionForAsset(asset, connectionType, deviceConfig, uploadRules);		
	}
		
	public PolicyManagerAction downloadActionForAsset(Asset asset, PolicyConnectionType connectionType, 
		DeviceConfiguration deviceConfig) {
		return getActionForAsset(asset, connectionType, deviceConfig, downloadRules);		
	}
	
	public PolicyManagerAction previewActionForAsset(Asset asset, PolicyConnectionType connectionType, 
		DeviceConfiguration deviceConfig) {
		return getActionForAsset(asset, connectionType, deviceConfig, previewRules);
	}
	
	public void clearSyncPolicyRules(){
		this.downloadRules.clear();
		this.uploadRules.clear();
		this.previewRules.clear();
	}
	
	
	

}
