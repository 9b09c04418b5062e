/*
 * Holds one sync rule as a serializable value: an accept-or-deny action plus a lock flag, folder
 * path and file name, all set in the constructor. The policy set asks it whether it applies to an
 * asset.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Asset;

import java.io.Serializable;

public class SyncRule implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int ACCEPT = 0;
	public static final int DENY = 1;
	
	private int action;
	private boolean locked;
	private String folderPath;
	private String fileName;
	
	/**
	 * Any action other than ACCEPT, compared ignoring case, becomes DENY; this includes null.
	 */
	public SyncRule(String action, boolean locked, String folderPath, String fileName) {
		if ("ACCEPT".equalsIgnoreCase(action)) {
			this.action = ACCEPT;
		} else {
			this.action = DENY;
        }
		
		this.locked = locked;
		this.folderPath = folderPath;
		this.fileName = fileName;
	}
	
	public int getAction() {
		return action;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public String getFolderPath() {
		return folderPath;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public boolean doesApplyToAsset(Asset asset) {
		boolean bApplies = true;
		
		//TODO: check path and name applicability
		
		return bApplies;
	}
}
