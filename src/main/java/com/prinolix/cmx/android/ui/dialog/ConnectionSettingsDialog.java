/*
 * Shows the connection settings as a read-only dialog: host name and port come from the device
 * settings, and a label names the host using two server-name arrays. The close button dismisses
 * the dialog and then reports BUTTON_NEUTRAL to the listener set through setOnClickListener, if
 * there is one. newInstance also reads the app's version name into a field.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;

public class ConnectionSettingsDialog extends DialogFragment
{
	/** Identification */
	public static final String DIALOG_ID = "ConnectionSettingsDialog";

	private DialogInterface.OnClickListener listener;

	private String versionName = null;

	/**
	 * Static arrays shared by all instances and refreshed in each onCreate; entries at the same
	 * index pair a host name with its display name.
	 */
	private static String[] serverNames = null;
	private static String[] serverFriendlyNames = null;
	private TextView tvHostnameOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serverFriendlyNames = getResources().getStringArray(R.array.server_names_friendly);
		serverNames = getResources().getStringArray(R.array.server_names);

		this.setCancelable(true);

		setStyle(DialogFragment.STYLE_NORMAL, R.style.Widget_Styled_Dialog);
	}

	public static ConnectionSettingsDialog newInstance(MainActivity activity) {

		ConnectionSettingsDialog ret = new ConnectionSettingsDialog();
		
		// versionName stays null if the package lookup fails; the failure is only logged.
		try {
		    
			PackageManager manager = LynxContext.getAppContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(LynxContext.getAppContext().getPackageName(), 0);
			ret.versionName = info.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {
			
			LLog.d("UI", "%s: Version string not found.", DIALOG_ID);
		}
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string._connectionSettings);
		View v = inflater.inflate(R.layout.dialog_connection_settings, container, false);

		EditText machineIpText = (EditText) v.findViewById(R.id.txt_machineip);
		// A null key listener blocks typing, so the field only displays its value; the port field
		// below gets the same treatment.
		machineIpText.setKeyListener(null);
		
		EditText portText = (EditText) v.findViewById(R.id.txt_port);
		portText.setText("" + LynxContext.getAppContext().getDeviceSettings().getPort());
		
		portText.setKeyListener(null);
		machineIpText.setText(LynxContext.getAppContext().getDeviceSettings().getHostName());
		
		tvHostnameOptions = (TextView) v.findViewById(R.id.tv_hostname_options);
		initControls();

		Button btnClose = (Button) v.findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// getDialog can be null, for example when the fragment is not shown as a dialog,
				// and then the click does nothing.
				if(ConnectionSettingsDialog.this.getDialog() != null) {
					ConnectionSettingsDialog.this.getDialog().dismiss();

					if (listener != null) {
						// The listener runs after dismissal and receives the neutral button code.
						listener.onClick(ConnectionSettingsDialog.this.getDialog(), DialogInterface.BUTTON_NEUTRAL);
					}
				}
			}
		});

		return v;
	}

	/**
	 * Matches the host name case-insensitively against serverNames and shows the friendly name at
	 * the same index, else the custom label. A null or empty host leaves the label untouched.
	 * Relies on onCreate having loaded both arrays.
	 */
	private void initControls() {
		String serverName = LynxContext.getAppContext().getDeviceSettings().getHostName();
		if(serverName != null && !serverName.isEmpty()) {
			boolean isCustom = true;
			for(int i=0; i < serverNames.length; i++) {
				if(serverNames[i].equalsIgnoreCase(serverName)) {
					tvHostnameOptions.setText(serverFriendlyNames[i]);
					isCustom = false;
				}
			}
			if(isCustom) {
				tvHostnameOptions.setText(getString(R.string._custom));
			}
		}
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}
}
