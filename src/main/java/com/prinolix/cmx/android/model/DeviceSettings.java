/*
 * Holds the login session and server location, mirrored in the user preferences. The public
 * constructor reads every stored value through loadDataFromPreferences. A Builder instead copies
 * only the four auth fields and reads nothing from preferences. persist writes the whole in-memory
 * state back in one editor commit, and reset and resetFedAuthToken clear fields and then persist
 * at once. Only the loggedIn accessors are synchronized.
 */
package com.prinolix.cmx.android.model;

import android.content.SharedPreferences;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.network.models.OAuthToken;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public final class DeviceSettings {
	private boolean loggedIn = false;
	private String fedAuthUrl;
	private OAuthToken fedAuthToken;
	private String fedAuthCode;
	
	private String lynxApiLocation;
	private String customerId;
	private String mHostName;
	private int mPort;


	/**
	 * Reads preferences through LynxContext, so the app context must exist before this constructor
	 * runs.
	 */
	public DeviceSettings() {
		loadDataFromPreferences();
	}

	/**
	 * lynxApiLocation, customerId and hostName stay null and port stays 0. fedAuthToken may be
	 * null, a case getAuthHeaderValue and persist both check for.
	 */
	private DeviceSettings(Builder builder) {
		fedAuthUrl = builder.mFedAuthUrl;
		fedAuthToken = builder.mFedAuthToken;
		fedAuthCode = builder.mFedAuthCode;
		loggedIn = builder.loggedIn;
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}


	public synchronized void setAsLoggedIn() {
		loggedIn = true;
	}

	public synchronized void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getLynxApiLocation() {
		return lynxApiLocation;
	}

	public void setLynxApiLocation(String lynxApiLocation) {
		this.lynxApiLocation = lynxApiLocation;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(final String customerId) {
		this.customerId =  customerId;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public void setPort(int port)
	{
		mPort = port;
	}

	public String getFedAuthUrl() {
		return fedAuthUrl;
	}

	public OAuthToken getFedAuthToken() {
		return fedAuthToken;
	}

	public void setFedAuthCode(String fedAuthCode) {
		this.fedAuthCode = fedAuthCode;
	}

	public void setFedAuthUrl(String fedAuthUrl) {
		this.fedAuthUrl = fedAuthUrl;
	}

	public void setFedAuthToken(OAuthToken fedAuthToken) {
		this.fedAuthToken = fedAuthToken;
	}

	public String getFedAuthCode() {
		return fedAuthCode;
	}

    public String getHostName()
    {
        return mHostName;
    }

    public void setHostName(String hostName)
    {
        mHostName = hostName;
    }

	/**
	 * An access token "abc" gives "Bearer abc". With no token object the result is "Bearer " with
	 * a trailing space, and a token holding a null access token gives "Bearer null" through string
	 * concatenation.
	 */
	public String getAuthHeaderValue() {
		return "Bearer " + (getFedAuthToken() != null ? getFedAuthToken().getAccessToken() : "");
	}

	/**
	 * Reuses an existing token object, so anyone already holding getFedAuthToken sees the reloaded
	 * strings. Missing keys load as "" except port, which loads as 0, and loggedIn, which loads as
	 * false.
	 */
	public void loadDataFromPreferences() {
		if (fedAuthToken == null) {
			fedAuthToken = new OAuthToken();
		}

		fedAuthUrl = LynxContext.getAppContext().getUsersPreferencesManager().getString("login url", "");

		fedAuthToken.setAccessToken(LynxContext.getAppContext().getUsersPreferencesManager().getString("logged token", ""));
		fedAuthToken.setRefreshToken(LynxContext.getAppContext().getUsersPreferencesManager().getString("logged refresh-token", ""));

		fedAuthCode = LynxContext.getAppContext().getUsersPreferencesManager().getString("login code", "");

		loggedIn = LynxContext.getAppContext().getUsersPreferencesManager().getBoolean("loggedIn", false);

        lynxApiLocation = LynxContext.getAppContext().getUsersPreferencesManager().getString("lynxApiLocation", "");
		customerId = LynxContext.getAppContext().getUsersPreferencesManager().getString("customerId", "");

        mHostName = LynxContext.getAppContext().getUsersPreferencesManager().getString("hostName", "");
		mPort = LynxContext.getAppContext().getUsersPreferencesManager().getInt("port", 0);
	}

	/**
	 * Each call stores "" under "email" and the current time under "token time", whether or not
	 * the token changed, all in a single commit.
	 */
	public void persist() {
		final SharedPreferences.Editor editor = LynxContext.getAppContext().getUsersPreferencesManager().edit();

		editor.putString("login url", fedAuthUrl);
        editor.putString("lynxApiLocation", lynxApiLocation);
		editor.putString("customerId", customerId);
		editor.putString("email", "");
		editor.putInt("port", mPort);

		editor.putString("logged token", fedAuthToken != null ? fedAuthToken.getAccessToken() : "");
		editor.putString("logged refresh-token", fedAuthToken != null ? fedAuthToken.getRefreshToken() : "");

		editor.putString("login code", fedAuthCode);

		editor.putBoolean("loggedIn", loggedIn);
		editor.putLong("token time", (new Date()).getTime());

        editor.putString("hostName", mHostName);

		editor.commit();
	}

	/**
	 * resetFedAuthToken already persists once, and the final persist writes the cleared server
	 * fields too. Port becomes -1, which differs from the 0 an absent key loads as.
	 */
	public void reset() {
		setLoggedIn(false);
		resetFedAuthToken();
		setFedAuthCode("");
		setFedAuthUrl("");

        setHostName("");
        setCustomerId("");
        setLynxApiLocation("");
        setPort(-1);

        persist();
	}

	/**
	 * Stores the current state, and the only change to "email" is the "" that persist always
	 * writes.
	 */
	public void resetEmail() {
		persist();
	}

	/**
	 * Clears the strings in place rather than dropping the object, so getAuthHeaderValue then
	 * returns "Bearer ". It also persists every other field in its current state.
	 */
	public void resetFedAuthToken() {
		final OAuthToken fedAuthToken = getFedAuthToken();
		if (fedAuthToken != null) {
			fedAuthToken.setRefreshToken("");
			fedAuthToken.setAccessToken("");
		}

		persist();
	}


    /**
     * Passes the token by reference, so settings built from another instance share its OAuthToken,
     * and resetting one clears the other's token strings.
     */
    public static class Builder {
        private String mFedAuthUrl;
        private OAuthToken mFedAuthToken;
        private String mFedAuthCode;
        private boolean loggedIn;

        public Builder() {
        }

        public Builder(DeviceSettings model) {
            mFedAuthUrl = model.fedAuthUrl;
            mFedAuthToken = model.fedAuthToken;
            mFedAuthCode = model.fedAuthCode;
            loggedIn = model.loggedIn;
        }

        @JsonProperty
        public Builder fedAuthUrl(String fedAuthUrl) {
            mFedAuthUrl = fedAuthUrl;
            return this;
        }

        @JsonProperty
        public Builder fedAuthToken(OAuthToken fedAuthToken) {
            mFedAuthToken = fedAuthToken;
            return this;
        }

        public Builder fedAuthCode(String fedAuthCode) {
            mFedAuthCode = fedAuthCode;
            return this;
        }

		public Builder loggedIn(boolean loggedIn) {
			this.loggedIn = loggedIn;
			return this;
		}

        public DeviceSettings build() {
            return new DeviceSettings(this);
        }
    }


}
