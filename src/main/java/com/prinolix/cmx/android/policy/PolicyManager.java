package com.prinolix.cmx.android.policy;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundHandlerHelper;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.crypto.CryptoKeyManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.prinolix.cmx.android.network.models.Policy;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * A PolicyManager encapsulates policy management.
 */
public final class PolicyManager {

	/**
	 * Not read anywhere in this class.
	 */
	public static final String DEFAULT_CMK_ENABLED = "false";
	/**
	 * Put in arg1 of MSG_GET_EFFECTIVE_POLICIES messages to tell the background handler which
	 * policy set to fetch.
	 */
	public static final int SYNC = 0;
	public static final int SHARE = 1;

	/**
	 * Result codes sent to the service as Message.what. POLICY_SUCCESS follows every successful
	 * policy fetch, and POLICY_ERROR_PERSIST follows a failed write of a rule file.
	 */
	public static final int POLICY_SUCCESS = 0;
	public static final int POLICY_ERROR_GENERIC = 1;
	public static final int POLICY_ERROR_PERSIST = 2;
	public static final int POLICY_ERROR_READ = 3;
	/**
	 * Delay in milliseconds before each device configuration retry. With the maximum of 5 and a
	 * pre-increment, the fifth consecutive failure gives up, so there are at most 4 retries and
	 * about 8 seconds of sleep.
	 */
	private static final int DEVICE_CONFIG_RETRY_DELAY = 2000;
	private static final int MAX_DEVICE_CONFIG_RETRY_COUNT = 5;

	private final Context context;
	private final Messenger messenger;
	private final TransferManager transferMgr;
	/**
	 * Records which kind of policy request was sent last. The failure callback and the token
	 * refresh retry read this field because the failure does not carry the flag.
	 */
	private boolean isSharing = false;
	private boolean isShareEnabledAsFeature = false;
	private boolean isSyncEnabledAsFeature = false;
	private boolean isCMKEnabled = false;
	/**
	 * Set only at the end of onGetDeviceConfigurationSuccess. Until then, isCMKEnabledAsFeature
	 * reads the stored configuration.
	 */
	private boolean isDeviceConfigReceived = false;
	private DeviceConfiguration deviceConfiguration = null;
	private int getDeviceConfigRetryCount = 0;
	private SyncPolicyRulesSet syncRuleSet;
	private SharingPolicyRulesSet sharingRuleSet;
	private SharingPolicyListener policyListener;
	private static PolicyManager policyManager;
	/**
	 * Static, so it outlives resetPolicyManager. It is assigned only when a device configuration
	 * enables CMK.
	 */
	private static CryptoKeyManager cryptoKeyManager;
	/**
	 * Static guard so the device deleted handling runs once, until
	 * resetIsDeviceDeleteNotificationProcessed clears it.
	 */
	private static boolean isDeviceDeleteNotificationProcessed = false;

	/**
	 * Empty rule sets are built first, so a missing or unreadable policy file leaves the defaults
	 * in place. Persisted rules replace them only when reading succeeds.
	 */
	private PolicyManager(final TransferManager transferMgr, final Messenger messenger, final Context context) {
		if (transferMgr == null) {
			throw new IllegalArgumentException("transfer manager can not be null");
		}

		if (messenger == null) {
			throw new IllegalArgumentException("messenger can not be null");
		}

		this.transferMgr = transferMgr;
		this.messenger = messenger;
		this.context = context;
		syncRuleSet = new SyncPolicyRulesSet();
		sharingRuleSet = new SharingPolicyRulesSet();
		activateSyncRuleSet();
		activateSharingRuleSet();
		// Feature flags start from the persisted rules and are overwritten once a device
		// configuration arrives.
		isSyncEnabledAsFeature = this.syncRuleSet.getIsSyncEnabledAsFeature();
		isShareEnabledAsFeature = this.sharingRuleSet.isSharingAllowedByPolicy();
	}

	/**
	 * The arguments are used only on the first call or the first call after resetPolicyManager.
	 * Later calls return the existing instance and ignore them.
	 */
	public static synchronized PolicyManager getPolicyManager(final TransferManager transferMgr,
			final Messenger messenger, final Context context) {
		if (policyManager == null) {
			policyManager = new PolicyManager(transferMgr, messenger, context);
		}
		return policyManager;
	}

	/**
	 * asynchronously get effective policies for sync or sharing.
	 */
	public void getEffectivePolicies(final boolean isSharing) {
		LLog.i("POLICY", "callGetEffectivePolicies - Is request for sharing policies = " + isSharing);

		// Both branches store the flag before sending, because onGetCompiledPoliciesFailure reads
		// this.isSharing rather than a parameter.
		if (isSharing) {
			this.isSharing = isSharing;
			executeGetEffectivePolicyRequest(isSharing);
		} else {
			this.isSharing = isSharing;
			executeGetEffectivePolicyRequest(isSharing);
		}
	}

	/**
	 * Executes a request to get Effective policies.
	 * 
	 * @param isSharing
	 *            Whether the policies are for sharing or sync.
	 */
	private void executeGetEffectivePolicyRequest(final boolean isSharing) {
		final GetEffectivePoliciesRequest getEffectivePoliciesRequest = new GetEffectivePoliciesRequest(isSharing);

		final GetEffectivePoliciesListener getEffectivePoliciesListener = new GetEffectivePoliciesListener(this,
				isSharing);

		transferMgr.execute(getEffectivePoliciesRequest, getEffectivePoliciesListener);
	}

	/**
	 * Executes a request to get the device configuration.
	 */
	public void executeGetDeviceConfigurationRequest() {
		final GetDeviceConfigurationRequest getDeviceConfigRequest = new GetDeviceConfigurationRequest();
		final GetDeviceConfigurationListener getDeviceConfigListener = new GetDeviceConfigurationListener(this);
		transferMgr.execute(getDeviceConfigRequest, getDeviceConfigListener);
	}

	/**
	 * Called to handle a failure when getting the policies from the server.
	 * 
	 * @param ex
	 *            SpiceException
	 */
	public void onGetCompiledPoliciesFailure(final SpiceException ex) {
		// A 401 response refreshes the token and repeats the request. Any other failure is
		// reported to the service for sync, or only to the listener for sharing.
		LLog.w("POLICY", "onGetCompiledPoliciesFailure()", ex);
		boolean isAuthFailure = false;
		if ((ex.getCause() instanceof HttpClientErrorException)
				&& (((HttpClientErrorException) ex.getCause()).getStatusCode() == HttpStatus.UNAUTHORIZED)) {
			isAuthFailure = true;
			if (transferMgr != null) {
				transferMgr.requestRefreshToken(new RequestListener<String>() {

					@Override
					public void onRequestSuccess(final String result) {
						// Uses the value of isSharing at the time the refresh completes, not at
						// the time of the failure.
						executeGetEffectivePolicyRequest(isSharing);
					}

					@Override
					public void onRequestFailure(final SpiceException spiceException) {
						Utility.handleException(spiceException, RequestType.GET_COMPILED_POLICIES, messenger);
						if (policyListener != null) {
							policyListener.onPolicyFailed(true);
						}
					}
				});
				// Returns so that a pending refresh is not also reported as a policy failure.
				return;
			}
		}

		// Sync failures go to the service messenger. Sharing failures go only to the listener, if
		// one is set.
		if (!isSharing && !isAuthFailure) {
			LLog.d("POLICY", "onGetCompiledPoliciesFailure : Failed to get Sync policy.");
			sendMessage(Constants.SEND_GET_POLICIES_FAILED, ex);
		} else if (policyListener != null) {
			LLog.d("POLICY", "onGetCompiledPoliciesFailure : Failed to get Sharing policy.");
			policyListener.onPolicyFailed(false);
		}
	}

	/**
	 * Called when the policies are successfully fetched / downloaded from the server.
	 * 
	 * @param policies
	 *            policy set
	 * @param isSharing
	 *            whether the policies are for sharing or sync
	 */
	public void onGetCompiledPoliciesSuccess(final Policy[] policies, final boolean isSharing) {
		// The listener receives the sharing values even after a sync fetch, and the service always
		// gets POLICY_SUCCESS.
		LLog.i("POLICY", "onGetCompiledPoliciesSuccess()");
		if (!isSharing) {
			updateSyncRules(policies);
		} else {
			updateSharingRules(policies);
		}

		if (policyListener != null) {
			policyListener.onPolicySuccess(isSharingAllowedByPolicy(), getDefaultShareDuration());
		}
		sendMessage(POLICY_SUCCESS, null);
	}

	/**
	 * Clearing both change ids makes a later re-enable start change tracking from scratch instead
	 * of resuming.
	 */
	private void onSyncFeatureDisabled() {
		LynxPreferences.getPreferences().putFirstChangeId("");
		LynxPreferences.getPreferences().putLastChangeId("");

		BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CLEAR_SYNC_DB_SYNC_DISABLED);

		final Message message = Message.obtain();
		message.what = Constants.SEND_SYNC_FEATURE_DISABLED;
		Utility.sendMessage(messenger, message);

	}

	/**
	 * Called after a successful retreive of the user's device configuration.
	 * 
	 * @param deviceConfiguration
	 *            the device configuration to persist to disk
	 */
	protected synchronized void onGetDeviceConfigurationSuccess(final DeviceConfiguration deviceConfiguration) {
		// Order matters: feature flags, then the CMK manager, then the stored configuration, and
		// only then the messages that start fetches and polling.
		LLog.i("POLICY", "onGetDeviceConfigurationSuccess " + deviceConfiguration);
		boolean wasSyncShareEnabled = false;

		this.deviceConfiguration = deviceConfiguration;

		// Without a feature list, the flags keep their previous values. They are not reset to
		// false. SYNC_SHARE drives both sync and share together.
		if (this.deviceConfiguration.getFeatures() != null) {
			for (final Feature feature : this.deviceConfiguration.getFeatures()) {
				if ("SYNC_SHARE".equals(feature.getFeatureType())) {
					isSyncEnabledAsFeature = isShareEnabledAsFeature = feature.getEnabled();
				}
				if ("CUSTOMER_MANAGED_KEYS".equals(feature.getFeatureType())) {
					isCMKEnabled = feature.getEnabled();
				}
			}
		}

		// The key manager is rebuilt from each new configuration while CMK is on. When CMK is off,
		// any existing static manager is left untouched.
		if (isCMKEnabled) {
			CryptoKeyManager.resetCryptoKeyManager();
			cryptoKeyManager = CryptoKeyManager.getCryptoKeyManager(isCMKEnabled, deviceConfiguration.getKeyStack(),
					deviceConfiguration.getWorkspaces(), deviceConfiguration.getCmkConfig(), transferMgr, messenger,
					context);
		}

		syncRuleSet.setIsSyncEnabledAsFeature(isSyncEnabledAsFeature);
		final LynxPreferences pref = LynxPreferences.getPreferences();
		if (pref != null) {
			// Reads the previous stored flag before it is overwritten, because the transition
			// check further down needs the old value.
			wasSyncShareEnabled = pref.getDeviceConfiguration().getIsSyncShareEnabled();
			// set the same SYNC_SHARE feature flag in deviceConfiguration from the server
			// overwriting
			// whatever preserved with the lynx preferences.
			deviceConfiguration.setIsSyncShareEnabled(isSyncEnabledAsFeature);
			pref.setDeviceConfiguration(deviceConfiguration, isCMKEnabled);
		} else {
			LLog.w("POLICY", "Failed to store device configuration into preferences");
		}

		// Workspaces are requested whatever the feature flags say.
		getUserDevicesWorkspaces();

		if (isShareEnabledAsFeature) {
			getSharingPolicies();
		}

		// The handler runs messages in queue order, so the sync policy fetch is queued before
		// MSG_INIT_SYNC and MSG_POLICY_CHANGE.
		if (isSyncEnabledAsFeature) {
			getSyncPolicies();
			BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_INIT_SYNC);

			BackgroundHandlerHelper.startNotificationsPolling(isSyncEnabledAsFeature);

			BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_POLICY_CHANGE);
		}

		else {
			// Sync state is cleared only on a change from enabled to disabled. Polling is still
			// started, with false.
			if (wasSyncShareEnabled) {
				onSyncFeatureDisabled();
			}

			BackgroundHandlerHelper.startNotificationsPolling(isSyncEnabledAsFeature);
		}
		// Set last. Callers synchronized on this object never see it true before the flags above
		// are settled.
		isDeviceConfigReceived = true;
	}

	/**
	 * Method returns true once device configuration data has been fetched and processed.
	 * 
	 * @return true if device config has been received and processed
	 */
	public synchronized boolean isDeviceConfigReceived() {
		return isDeviceConfigReceived;
	}

	/**
	 * Called when the device has been deleted and taking measures to ensure that everything is reset to be able to
	 * register the device again.
	 */
	private void onDeviceDeleted() {
		// The once-only check is static, so a new instance after resetPolicyManager does not
		// repeat it. The stored configuration is replaced with a blank one.
		if (!isDeviceDeleteNotificationProcessed) {
			final Message message = Message.obtain();
			message.what = Constants.SEND_DEVICE_DELETED;
			Utility.sendMessage(messenger, message);
			BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CLEAR_DEVICE_DEVICE_DELETED);
			LynxPreferences.getPreferences().setDeviceConfiguration(new DeviceConfiguration(), false);
			isDeviceDeleteNotificationProcessed = true;
		}
	}

	/**
	 * Forgets the policy manager, whose transfer manager and messenger belong to a service that is gone.
	 */
	public static synchronized void resetPolicyManager() {
		// The next getPolicyManager builds a new instance that re-reads the persisted rules. The
		// static key manager and the device delete flag are not cleared.
		policyManager = null;
	}

	/**
	 * reset isDeviceDeleteNotificationProcessed to false to allow processing of the device delete event. This is needed
	 * if the device is re-registered to receive the device delete event when it happens in the future
	 */
	public static void resetIsDeviceDeleteNotificationProcessed() {
		isDeviceDeleteNotificationProcessed = false;
	}

	/**
	 * 401 refreshes the token and retries. 403 with the pending delete code starts device delete
	 * handling. Connect, host lookup, non-handshake SSL and network failures retry with a delay.
	 * Everything else, including other 403 responses, is reported at once.
	 */
	protected void onGetDeviceConfigurationFailed(final SpiceException ex) {
		LLog.w("POLICY", "onGetDeviceConfigurationFailed()", ex);
		boolean isEventHandled = false;

		if (ex.getCause() instanceof HttpClientErrorException) {
			final HttpClientErrorException hce = (HttpClientErrorException) ex.getCause();
			if (hce.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				isEventHandled = true;
				if (transferMgr != null) {
					transferMgr.requestRefreshToken(new RequestListener<String>() {

						@Override
						public void onRequestSuccess(final String result) {
							executeGetDeviceConfigurationRequest();
						}

						@Override
						public void onRequestFailure(final SpiceException spiceException) {
							Utility.handleException(spiceException, RequestType.GET_DEVICE_CONFIG, messenger);
							if (policyListener != null) {
								policyListener.onPolicyFailed(true);
							}
						}
					});
				}
			} else if (hce.getStatusCode() == HttpStatus.FORBIDDEN) {
				// Only a 403 with the pending delete message code counts as handled. Any other 403
				// falls through to the generic report below.
				final SimpleErrorResponse error = Utility.parseJson(hce.getResponseBodyAsString(),
						SimpleErrorResponse.class);

				if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(error.getMessageCode())) {
					isEventHandled = true;
					onDeviceDeleted();
				}
			}
		}
		if (!isEventHandled) {
			if (ex.getCause() instanceof ResourceAccessException) {
				// Server connect has failed
				final ResourceAccessException exception = (ResourceAccessException) ex.getCause();
				if (exception.getCause() instanceof ConnectException) {
					// probably network is gone
					retryGetDeviceConfigWithDelay(ex);
				} else if (exception.getCause() instanceof UnknownHostException) {
					// couldn't resolve host; host probably not there
					retryGetDeviceConfigWithDelay(ex);
				} else if (exception.getCause() instanceof SSLException) {
					if (exception.getCause() instanceof SSLHandshakeException) {
						// Handshake failures are not retried. The counter is reset so a later
						// attempt gets the full number of retries.
						getDeviceConfigRetryCount = 0;
						LLog.w("POLICY", "onGetDeviceConfigurationFailed", ex);
						sendMessage(Constants.SEND_GET_DEVICE_CONFIG_FAILED, exception);
					} else {
						// various SSL Exception that might occur when Wifi has just connected
						retryGetDeviceConfigWithDelay(ex);
					}
				} else {
					getDeviceConfigRetryCount = 0;
					LLog.w("POLICY", "onGetDeviceConfigurationFailed", ex);
					sendMessage(Constants.SEND_GET_DEVICE_CONFIG_FAILED, ex);
				}
			} else if (ex instanceof NoNetworkException) {
				// No data connectivity yet; wait for connectivity and retry get device config
				retryGetDeviceConfigWithDelay(ex);
			} else if (ex instanceof NetworkException) {
				// No data connectivity yet; retry again
				retryGetDeviceConfigWithDelay(ex);
			} else {
				getDeviceConfigRetryCount = 0;
				LLog.w("POLICY", "onGetDeviceConfigurationFailed", ex);
				sendMessage(Constants.SEND_GET_DEVICE_CONFIG_FAILED, ex);
			}
		}
	}

	/**
	 * 
	 * Retries get device config after a few seconds if the failures have not exceeded a threshold. Otherwise send
	 * generic error
	 * 
	 * @param ex
	 *            SpiceException
	 */
	private void retryGetDeviceConfigWithDelay(final SpiceException ex) {
		// Example with a maximum of 5: failures 1 to 4 retry, and failure 5 resets the counter to
		// 0 and reports failure.
		if (++getDeviceConfigRetryCount < MAX_DEVICE_CONFIG_RETRY_COUNT) {
			LLog.d("DOWNLOAD", "Retrying get device config: count=%s", getDeviceConfigRetryCount);
			try {
				// Blocks the calling thread for the delay. An interrupt cuts the wait short, and
				// the request is still sent.
				Thread.sleep(DEVICE_CONFIG_RETRY_DELAY);
			} catch (final InterruptedException ignore) {
			}
			executeGetDeviceConfigurationRequest();
		} else {
			getDeviceConfigRetryCount = 0;
			LLog.d("DOWNLOAD", "All retry attempts of get device config failed.", ex);
			sendMessage(Constants.SEND_GET_DEVICE_CONFIG_FAILED, ex);
		}
	}

	/**
	 * Updates the sync rules.
	 * 
	 * @param policies
	 *            the set of policies to set
	 */
	private synchronized void updateSyncRules(final Policy[] policies) {
		// A null array leaves the rules and the file unchanged and sends no connectivity message.
		if (policies != null) {
			syncRuleSet.parseSyncPolicies(policies);

			try {
				// If persisting fails, the newly parsed rules still stay active in memory.
				syncRuleSet.persistPolicies(context.getFileStreamPath("syncpolicy"));
			} catch (final IOException e) {
				sendMessage(PolicyManager.POLICY_ERROR_PERSIST, e);
			}

			// Send commissioning complete status as we know that we have policies at this point
			BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CONNECTIVITY_CHANGE);
		}
	}

	/**
	 * Reads the persisted sync policy rules.
	 */
	private synchronized void activateSyncRuleSet() {
		// Any failure, including a missing file, keeps the rule set that was already assigned.
		try {
			syncRuleSet = SyncPolicyRulesSet.readPersistedPolicies(context
					.getFileStreamPath("syncpolicy"));
			if (syncRuleSet != null) {
				LLog.d("POLICY", "Read stored Sync Policy rules from file.");
			}
		} catch (final Exception e) {
			LLog.d("POLICY", "Failed to read stored Sync Policy rules.");
		}
	}

	/**
	 * Updates the sharing rules.
	 * 
	 * @param policies
	 *            the set of policies to set
	 */
	private synchronized void updateSharingRules(final Policy[] policies) {
		// A null array leaves the sharing rules and the file unchanged.
		if (policies != null) {
			sharingRuleSet.parseSharingPolicies(policies);
			try {
				sharingRuleSet.persistPolicies(context.getFileStreamPath("sharingpolicy"));
			} catch (final IOException e) {
				sendMessage(PolicyManager.POLICY_ERROR_PERSIST, e);
			}
		}
	}

	/**
	 * Sets the effective sharing policy rules.
	 */
	private synchronized void activateSharingRuleSet() {
		// Any failure, including a missing file, keeps the rule set that was already assigned.
		try {
			sharingRuleSet = SharingPolicyRulesSet.readPersistedPolicies(context
					.getFileStreamPath("sharingpolicy"));
			if (sharingRuleSet != null) {
				LLog.d("POLICY", "Share Allowed = %b , Default Share Duration = %d.",
						sharingRuleSet.isSharingAllowedByPolicy(), sharingRuleSet.getDefaultShareDuration());
			}
		} catch (final Exception e) {
			LLog.d("POLICY", "Failed to read stored Sharing Policy rules.");
		}
	}

	/**
	 * Get the initial action to take when a particular asset and connection type combination is processed, for uploads.
	 * 
	 * @param asset
	 *            the Asset to match
	 * @param type
	 *            the PolicyConnectionType to match
	 * @return one of the enum values for PolicyManagerAction
	 */
	public synchronized PolicyManagerAction uploadActionForAsset(final Asset asset, final PolicyConnectionType type) {
		// getDeviceConfiguration loads the stored configuration on first use, so this never sees a
		// null configuration.
		return syncRuleSet.uploadActionForAsset(asset, type, getDeviceConfiguration());
	}

	/**
	 * Get the initial action to take when a particular asset and connection type combination is processed, for
	 * downloads.
	 * 
	 * @param asset
	 *            the Asset to match
	 * @param type
	 *            the PolicyConnectionType to match
	 * @return one of the enum values for PolicyManagerAction
	 */
	public synchronized PolicyManagerAction downloadActionForAsset(final Asset asset, final PolicyConnectionType type) {
		return syncRuleSet.downloadActionForAsset(asset, type, getDeviceConfiguration());
	}

	/**
	 * Get the initial action to take when a particular backup asset is processed, for downloads.
	 * 
	 * @param backupAsset
	 *            the Asset to match
	 * @return one of the enum values for PolicyManagerAction
	 */
	public synchronized PolicyManagerAction downloadActionForAsset(final BackupAsset backupAsset) {
		// Backup assets depend only on the device configuration flag, never on sync rules or the
		// connection type.
		if (getDeviceConfiguration().getBackupEnabledDownload()) {
			return PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW;
		}
		return PolicyManagerAction.POLICY_MANAGER_ACTION_DENY;
	}

	/**
	 * Get the initial action to take when a particular asset and connection type combination is processed, for
	 * previews.
	 * 
	 * @param asset
	 *            the Asset to match
	 * @param type
	 *            the PolicyConnectionType to match
	 * @return one of the enum values for PolicyManagerAction
	 */
	public synchronized PolicyManagerAction previewActionForAsset(final Asset asset, final PolicyConnectionType type) {
		return syncRuleSet.previewActionForAsset(asset, type, getDeviceConfiguration());
	}

	/**
	 * Get the initial action to take when a particular backup asset is processed, for previews.
	 * 
	 * @param backupAsset
	 *            the Asset to match
	 * @return one of the enum values for PolicyManagerAction
	 */
	public synchronized PolicyManagerAction previewActionForAsset(final BackupAsset backupAsset) {
		if (getDeviceConfiguration().getBackupEnabledPreview()) {
			return PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW;
		}
		return PolicyManagerAction.POLICY_MANAGER_ACTION_DENY;
	}

	/**
	 * Send a reply message to the service.
	 * 
	 * @param what
	 *            the type of reply message
	 * @param obj
	 *            the exception to attach, may be null
	 */
	private void sendMessage(final int what, final Exception obj) {
		// The message comes from the shared pool. obj may be null.
		final Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		Utility.sendMessage(messenger, message);
	}

	/**
	 * Get the default sharing duration.
	 * 
	 * @return an int containing the default share duration.
	 */
	public int getDefaultShareDuration() {
		return sharingRuleSet.getDefaultShareDuration();
	}

	/**
	 * Returns whether or not Sharing is Enabled as a feature
	 * 
	 * @return true/ false depending on whether sharing is enabled as a feature or not
	 */
	public boolean isSharingEnabledAsFeature() {
		return isShareEnabledAsFeature;
	}

	/**
	 * Returns whether or not Sync is Enabled as a feature
	 * 
	 * @return true/ false depending on whether sync is enabled as a feature or not
	 */
	public boolean isSyncEnabledAsFeature() {
		return isSyncEnabledAsFeature;
	}

	/**
	 * Returns whether or not Sharing is allowed by sharing policy
	 * 
	 * @return true/ false depending on whether sharing is enabled as per the policy
	 */
	public boolean isSharingAllowedByPolicy() {
		// Sharing needs both the feature flag and an accepting policy. If the feature is off, the
		// policy value is ignored.
		boolean sharingAllowed = false;
		if (isSharingEnabledAsFeature()) {
			sharingAllowed = sharingRuleSet.isSharingAllowedByPolicy();
		}
		return sharingAllowed;
	}

	/**
	 * Return the stored device configuration from Lynx preferences. If none is stored, a new device configuration
	 * object is created.
	 * 
	 * @return the device configuration, never null
	 */
	private DeviceConfiguration getDeviceConfiguration() {
		// Loaded from preferences at most once, then cached. Only onGetDeviceConfigurationSuccess
		// replaces the cached value.
		if (deviceConfiguration == null) {
			final LynxPreferences pref = LynxPreferences.getPreferences();
			if (pref != null) {
				deviceConfiguration = pref.getDeviceConfiguration();
			}
			if (deviceConfiguration == null) {
				deviceConfiguration = new DeviceConfiguration();
			}
		}
		return deviceConfiguration;
	}

	/**
	 * Triggers the {@link BackgroundHandler} to get the user's devices and associated workspaces. Note that this does
	 * not actually do any networking, it just posts a message to the handler.
	 */
	private void getUserDevicesWorkspaces() {
		final Message workspacesMessage = Message.obtain();
		workspacesMessage.what = BackgroundProcessor.MSG_GET_USER_DEVICES_WORKSPACES;
		BackgroundHandler.getInstance().getHandler().sendMessage(workspacesMessage);
	}

	/**
	 * Method to trigger get sharing policies handler of background service for on boarding
	 */
	private void getSharingPolicies() {
		final Message getSharingPolicies = Message.obtain();
		getSharingPolicies.what = BackgroundProcessor.MSG_GET_EFFECTIVE_POLICIES;
		// arg1 selects the sharing policy set.
		getSharingPolicies.arg1 = SHARE;
		BackgroundHandler.getInstance().getHandler().sendMessage(getSharingPolicies);
	}

	/**
	 * Method to trigger get sync policies handler of background service for on boarding
	 */
	private void getSyncPolicies() {
		final Message getSyncPolicies = Message.obtain();
		getSyncPolicies.what = BackgroundProcessor.MSG_GET_EFFECTIVE_POLICIES;
		// arg1 selects the sync policy set.
		getSyncPolicies.arg1 = SYNC;
		BackgroundHandler.getInstance().getHandler().sendMessage(getSyncPolicies);
	}

	/**
	 * Method to return whether device is CMK enabled or not.
	 * 
	 * @return true if customer managed keys are enabled
	 */
	public boolean isCMKEnabledAsFeature() {
		// Before a configuration has been processed, this falls back to the flag in the stored
		// configuration.
		if (isDeviceConfigReceived()) {
			return isCMKEnabled;
		}
		return getDeviceConfiguration().getIsCMKEnabled();
	}

	/**
	 * @return the CryptoKeyManager, set once CMK is enabled by the device configuration
	 */
	public CryptoKeyManager getCryptoKeyManager() {
		// Null until a configuration with CMK enabled has been processed. The value is shared by
		// all instances.
		return cryptoKeyManager;
	}
}
