/*
 * A setup and login dialog that collects a server hostname, a port and an email, validates them,
 * and starts authorization. A popup of friendly server names fills the hostname and port from
 * parallel resource arrays, or unlocks both fields for a custom server. Text watchers keep
 * savedhostip and savedEmail current and re-run checkEnableNextButton on every edit. Next
 * validates the input, builds the endpoint URL, persists it to the device settings, and asks
 * MainActivity to send the authorize request while a loading view is shown. In parallel, a Chrome
 * Custom Tabs service is bound in onCreate and unbound in onDestroyView, so
 * launchUrlUsingCustomTabs can open URLs.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class LoginControllerPage extends DialogFragment {

	private static final String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
	public static final String DIALOG_TAG = "login_dialog_controller";
	public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

	private EditText etMachineIp;
	private EditText etPortNumber;
	private EditText etEmail;
	private CheckBox cbSSLState;
	private Button btnNext;
	private Button cancelBtn;
	private LinearLayout layoutHostnameOptions;
	private TextView tvHostnameOptions;

	/**
	 * An empty value makes the getSaved* methods fall back to the persisted device settings.
	 * savedport is assigned only in onNextClick.
	 */
	private String savedhostip = "";
	private String savedport = "";
	private String savedEmail = "";
	private FOCUS_INFO savedfocusinfo;

	/**
	 * These arrays are parallel: the same index names one server's friendly name, host and port,
	 * and every lookup below relies on that.
	 */
	private String[] serverFriendlyNames = null;
	private String[] serverNames = null;
	private String[] serverPortNumbers = null;
	private boolean loginMode = false;

	private View loading;
	private View content;
	private CustomTabsClient mClient;
	private CustomTabsSession mCustomTabsSession;
	private CustomTabsServiceConnection mCustomTabsServiceConnection;
	private CustomTabsIntent customTabsIntent;
	private boolean isCustomTabsSupported = false;

	public LoginControllerPage() {
		serverFriendlyNames = LynxContext.getAppContext().getResources().getStringArray(R.array.server_names_friendly);
		serverNames = LynxContext.getAppContext().getResources().getStringArray(R.array.server_names);
		serverPortNumbers = LynxContext.getAppContext().getResources().getStringArray(R.array.port_numbers);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Applied later by handleOnResume; unrecognized ids map to MACH_IP.
			this.savedfocusinfo = getEnumFromInt(savedInstanceState.getInt("focusItem"));
		}
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle, which newInstance always supplies; a missing key reads as
		// false.
		loginMode = getArguments().getBoolean("loginMode");
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Widget_Styled_Dialog);
		setCancelable(false);
		// Until onCustomTabsServiceConnected fires, mCustomTabsSession stays null, and
		// launchUrlUsingCustomTabs builds its intent with that null session.
		mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName componentName) {
						mClient = null;
					}

					@Override
					public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
						mClient = customTabsClient;
						mClient.warmup(0L);
						mCustomTabsSession = mClient.newSession(null);
					}
				};

		// Records only whether the bind call succeeded, not whether the service has connected yet.
		isCustomTabsSupported = CustomTabsClient.bindCustomTabsService(getActivity(),
				CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
	}


	public boolean isCustomTabsSupported(){
		return Utility.isSDKgt16() && isCustomTabsSupported;
	}

	private final InputFilter filter = new InputFilter() {

		// Returning "" rejects the change and returning null accepts it. A deletion has an empty
		// src, so returning "" keeps it as a deletion. Inserting "6" after "6553" gives "65536",
		// which exceeds 65535 and is rejected. A typed "0" gives a value of 0 or less and is also
		// rejected.
		public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
			if (src.length() == 0) {
				return "";
			}
			boolean onlyDigits = true;
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(src.charAt(i))){
					onlyDigits = false;
					break;
				}
			}

			// Builds the text the field would hold if the edit were accepted, so the range test
			// checks the whole resulting port.
			String modString = dst.subSequence(0, dstart) + src.subSequence(start, end).toString() + dst.subSequence(dend, dst.length());

			// The length check runs first and short-circuits, so parseLong only ever sees at most
			// five digits.
			if (!onlyDigits || modString.length() > 5 || Long.parseLong(modString) <= 0 || Long.parseLong(modString) > 65535) {
				return "";
			}

			return null;
		}

	};


	/** used to set up dialog when it first comes up,
	 * or when it has been re-instantiated, ie after a config change,
	 * @param focus
	 */
	private void setFocusInfo(FOCUS_INFO focus) {
		if (focus == null){
			focus = FOCUS_INFO.MACH_IP;
		}
		// SSO_CHB has no case, so restoring it requests focus on no field.
		switch (focus) {
		case MACH_IP:
			etMachineIp.requestFocus();
			break;
		case PORT:
			etPortNumber.requestFocus();
			break;
		case EMAIL:
			etEmail.requestFocus();
			break;
		}
	}
	public void setLoginMode(boolean b) {
		loginMode = b;
		// Writing into the arguments keeps the mode across recreation, because onCreate reads it
		// back from there.
		getArguments().putBoolean("loginMode", b);
	}

	public boolean isLoginMode() {
		return loginMode;
	}

	private enum FOCUS_INFO {
		MACH_IP,
		PORT,
		SSO_CHB,
		EMAIL;
	}

	private FOCUS_INFO getEnumFromInt(int id){
		switch (id) {
		case 0:
			return FOCUS_INFO.MACH_IP;
		case 1:
			return FOCUS_INFO.PORT;
		case 2:
			return FOCUS_INFO.SSO_CHB;
		case 3:
			return FOCUS_INFO.EMAIL;
		}
		return FOCUS_INFO.MACH_IP;
	}
	/**
	 * Return saved hostname - this may be null if never saved
	 * @return
	 */
	private String getSavedHostname() {
		if (savedhostip == null || savedhostip.length() == 0){
			return LynxContext.getAppContext().getDeviceSettings()
					.getHostName();
		}
		return savedhostip;

	}

	private String getSavedPortNumber() {

		return (savedport != null && savedport.length() != 0) ? savedport :
				"" + LynxContext.getAppContext().getDeviceSettings()
				.getPort();
	}

	private String getSavedEmail() {
		if (savedEmail == null || savedEmail.length() == 0){
			return "";
		}
		return savedEmail;

	}

	private void handleOnResume() {
		etEmail.setText(getSavedEmail());
		etPortNumber.setText(getSavedPortNumber());
		// Each setText fires that field's watcher, which refreshes savedEmail or savedhostip and
		// re-evaluates the Next button.
		etMachineIp.setText(getSavedHostname());
		String temp = etMachineIp.getText().toString();
		// This locks host and port when the hostname equals a friendly name. It never re-enables
		// them; initControls and the popup do that.
		for (String serverName : serverFriendlyNames)  {
			if (serverName.equals(temp)) {
				etMachineIp.setEnabled(false);
				etPortNumber.setEnabled(false);
			}
		}
		setFocusInfo(savedfocusinfo);
	}
	
	@Override
	public void onResume() {
		handleOnResume();
		super.onResume();
	}
	@Override
	public void onPause() {
		// The port is not captured here; getSavedPortNumber uses savedport from the last Next
		// press, or else the persisted port.
		savedhostip = etMachineIp.getText().toString();
		savedEmail = etEmail.getText().toString();
		super.onPause();
	}

	public static LoginControllerPage newInstance(MainActivity activity)
	{
		LoginControllerPage dialog = new LoginControllerPage();
		// An empty bundle is still needed, because onCreate and setLoginMode call getArguments
		// without a null check.
		Bundle args = new Bundle();
		dialog.setArguments(args);
		return dialog;
	}

	public void dismissDialog(){
		if (getDialog() != null){
			getDialog().dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		if (mCustomTabsServiceConnection == null)
			return;
		// Releases the binding made in onCreate. Clearing the fields makes later launches build
		// their intent without a session.
		getActivity().unbindService(mCustomTabsServiceConnection);
		mClient = null;
		mCustomTabsSession = null;
		mCustomTabsServiceConnection = null;
		super.onDestroyView();
	}

	public void launchUrlUsingCustomTabs(String url){
		customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
				.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.action_bar_color))
				.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_up_indicator))
				.build();
		customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
	}
	public void setInLoading(boolean inLoading)
	{
		if(inLoading){
			content.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
		}
		else {
			content.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle("Setup");
		// The window resizes for the keyboard so the fields and buttons stay reachable.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View mainv = inflater.inflate(R.layout.dialog_login_controller, container,
				false);

		content = mainv.findViewById(R.id.loadigControllerContent);
		loading = mainv.findViewById(R.id.loginControllerProgress);

		// Each EditText is found before its setup method, because those methods attach listeners
		// through the fields.
		etMachineIp = (EditText) mainv.findViewById(R.id.txt_machineip);
		setPropertiesToHostnameEditText();
		etPortNumber = (EditText) mainv.findViewById(R.id.txt_port);
		setPropertiesToPortEditText();
		etEmail = (EditText) mainv.findViewById(R.id.txt_email);
		setPropertiesToEmailEditText();
		tvHostnameOptions = (TextView) mainv.findViewById(R.id.tv_hostname_options);

		// initControls reads tvHostnameOptions, so that view must be found first.
		initControls();

		layoutHostnameOptions = (LinearLayout) mainv.findViewById(R.id.serverLayout);
		configureServerLayout();

		cbSSLState = (CheckBox) mainv.findViewById(R.id.toggleButton1);
		// Always checked and disabled, so onNextClick takes the SSL endpoint branch.
		cbSSLState.setChecked(true);
		cbSSLState.setEnabled(false);

		btnNext = (Button) mainv.findViewById(R.id.nextloginButton);

		cancelBtn = (Button) mainv.findViewById(R.id.cancelLogin);

		if (loginMode) {
			// in login mode only the email can be changed
			layoutHostnameOptions.setEnabled(false);
			tvHostnameOptions.setEnabled(false);
			etMachineIp.setEnabled(false);
			etPortNumber.setEnabled(false);
			cbSSLState.setEnabled(false);
		}

		final Button cancelLogin = (Button) mainv.findViewById(R.id.cancelLogin2);

		 // Cancels the pending login in the activity and brings the form back from the loading
		 // view.
		 cancelLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).cancelLogin();
				setInLoading(false);
			}
		});
		
		// Handler for the cancel button
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// In login mode, cancel only closes the dialog; during first setup it closes the
				// app.
				if (loginMode) {
					dismissDialog();
				}
				else {
					((MainActivity) getActivity()).closeApp();
				}
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClick();
			}
		});

		cancelBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				((MainActivity) getActivity()).saveLogFile();
				return true;
			}
		});

		return mainv;
	}

	private void initControls() {
		String savedHostname = getSavedHostname();
		// With no hostname and the label still showing the default options text, all three fields
		// stay locked until a server is picked from the popup.
		if (savedHostname == null || savedHostname.isEmpty()) {
			if (getString(R.string._hostname_options).equalsIgnoreCase(tvHostnameOptions.getText().toString())) {
				etMachineIp.setEnabled(false);
				etPortNumber.setEnabled(false);
				etEmail.setEnabled(false);
			}
			return;
		}

		boolean found = false;
		// Matching ignores case and does not stop at the first hit, so the last matching entry
		// wins. savedhostip takes that entry's spelling.
		for(int i = 0; i < serverNames.length; i++) {
			if (serverNames[i].equalsIgnoreCase(savedHostname)) {
				savedhostip = serverNames[i];
				tvHostnameOptions.setText(serverFriendlyNames[i]);
				found = true;
			}
		}
		if (!found) {
			tvHostnameOptions.setText(getString(R.string._custom));
			etMachineIp.setEnabled(true);
			etPortNumber.setEnabled(true);
			etEmail.setEnabled(true);
			etEmail.requestFocus();
		}
		else {
			// For a known server, only the email stays editable.
			etMachineIp.setEnabled(false);
			etPortNumber.setEnabled(false);
			etEmail.setEnabled(true);
			etEmail.requestFocus();
		}
	}

	private void configureServerLayout() {
		layoutHostnameOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				for(int i = 0; i < serverFriendlyNames.length; i++) {
					popup.getMenu().add(serverFriendlyNames[i]);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						String selection = item.getTitle().toString();
						// Clearing host and port fires their watchers, so Next is disabled until a
						// valid custom host and port are entered.
						if (getString(R.string._custom).equalsIgnoreCase(selection)) {
							etMachineIp.requestFocus();
							tvHostnameOptions.setText(getString(R.string._custom) + " " + getString(R.string._service));
							etMachineIp.setText("");
							etPortNumber.setText("");
							etMachineIp.setEnabled(true);
							etPortNumber.setEnabled(true);
							etEmail.setEnabled(true);
						}
						else {
							etEmail.requestFocus();
							// Finds the picked friendly name and fills the host and port from the
							// same index of the parallel arrays.
							for (int index = 0; index < serverFriendlyNames.length; index++) {
								if(serverFriendlyNames[index].equalsIgnoreCase(item.getTitle().toString())) {
									etMachineIp.setText(serverNames[index]);
									etPortNumber.setText(serverPortNumbers[index]);
								}
							}
							tvHostnameOptions.setText(item.getTitle());
							etMachineIp.setEnabled(false);
							etPortNumber.setEnabled(false);
							etEmail.setEnabled(true);
						}
						checkEnableNextButton();
						return false;
					}
				});

				popup.show();
			}
		});
	}

	/**
	 * Sets the TextChangeListener to the hostname editable text
	 */
	private void setPropertiesToHostnameEditText() {

		// Text changed listener
		etMachineIp.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			public void afterTextChanged(Editable s) {
				// Keeps savedhostip in step with the field, because checkEnableNextButton
				// validates the field, not savedhostip.
				savedhostip = etMachineIp.getText().toString();
				checkEnableNextButton();
			}
		});
	}

	/**
	 * Sets the TextChangeListener to the port number editable text
	 */
	private void setPropertiesToPortEditText() {

		// Default filter - digits, no alphabets
		etPortNumber.setFilters(new InputFilter[] { filter });

		// Focus listener
		etPortNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Moves the cursor to the end whenever focus changes, so typing appends digits.
				etPortNumber.setSelection(etPortNumber.getText().length());

			}
		});

		// Text changed listener
		etPortNumber.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			public void afterTextChanged(Editable s) {
				checkEnableNextButton();
			}
		});
	}

	/**
	 * Sets the TextChangeListener to the email id  editable text
	 */
	private void setPropertiesToEmailEditText() {

		// Text changed listener
		etEmail.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			public void afterTextChanged(Editable s) {
				savedEmail = etEmail.getText().toString();;
				checkEnableNextButton();
			}
		});
	}

	/**
	 * Enables the next button only if hostname, port and email are valid
	 */
	private void checkEnableNextButton() {

		boolean nextButtonState = true;


		// The pattern is anchored, so find() here succeeds only when the whole hostname matches.
		if ((savedhostip.length() != 0)) {
			Pattern pattern = Pattern.compile(DOMAIN_NAME_PATTERN);
			Matcher matcher = pattern.matcher(savedhostip);
			if (!matcher.find())
				nextButtonState = false;
		} 
		else {
			nextButtonState = false;

		}
		if (nextButtonState) {
			// The port only needs to be non-empty, because the input filter already limits it to
			// 1–65535.
			if (etPortNumber.getText().length() == 0) {
				nextButtonState = false;

			}
		}

		if (nextButtonState) {
			if (savedEmail.length() == 0 || !Constants.EMAIL_PATTERN.matcher(savedEmail).matches()) {
				nextButtonState = false;
			}
		}

		btnNext.setEnabled(nextButtonState);
	}


	private void onNextClick() {
		
		// If validation fails, Next stays disabled until an edit re-runs checkEnableNextButton.
		btnNext.setEnabled(false);
		savedhostip = etMachineIp.getText().toString();
		savedEmail = etEmail.getText().toString();
		savedport = etPortNumber.getText().toString();

		// A friendly name typed into the host field is replaced by its server hostname. For
		// example, a case-insensitive match at index 2 gives serverNames[2].
		for(int i=0; i<serverFriendlyNames.length; i++) {
			if(serverFriendlyNames[i].equalsIgnoreCase(savedhostip)) {
				savedhostip = serverNames[i];
			}
		}

		// If machine port number is not valid, set to default port number.
		int port = 443;

		try
		{
			port = Integer.parseInt(savedport);
		}
		catch (NumberFormatException e)
		{
			LLog.w("UI", "%s: Failed to parse port %s using 443", DIALOG_TAG, savedport);
			savedport = "443";
		}

		// On failure validateContent has already shown a message dialog, so this method just
		// stops.
		if (!validateContent())
			return;

		String url;

		if (cbSSLState.isChecked())
			url = Utility.formSSLEndpointUrl(savedhostip, savedport);
		else
			url = Utility.formEndpointUrl(savedhostip, savedport);

		// The new endpoint is applied to the request constants and saved to the device settings
		// before reload, so the authorize request uses it.
		RequestConstants.setAPILocation(url);
		LynxContext.getAppContext().getDeviceSettings().setLynxApiLocation(url);
		LynxContext.getAppContext().getDeviceSettings().setHostName(savedhostip);
		LynxContext.getAppContext().getDeviceSettings().setPort(port);
		LynxContext.getAppContext().getDeviceSettings().persist();
		RequestConstants.reload();

		LLog.i("UI", "Setup window - url=%s email=%s", 
				url, etEmail.getText()); 

		((MainActivity) getActivity()).sendAuthorizeRequest(savedEmail);
		// The loading view stays shown until cancelLogin2 calls setInLoading(false) or another
		// caller does.
		setInLoading(true);
	}


	private boolean validateContent() {

		// The checks run in order, and only the first failure is reported, each through a
		// MessageDialog with its own message.
		if (savedhostip.length() == 0)
		{
			MessageDialog.newInstance(
					R.string._error_hostname).show(getFragmentManager(), "MessageDialog");
			return false;
		}

		Pattern pattern = Pattern.compile(DOMAIN_NAME_PATTERN);
		Matcher matcher = pattern.matcher(savedhostip);
		if (!matcher.find())
		{
			MessageDialog.newInstance(
			        R.string._error_invalid_hostname).show(getFragmentManager(), "MessageDialog");
			return false;
		}
		// Never true after onNextClick's parse fallback when parsing failed; it catches the empty
		// case only if parsing succeeded, which cannot happen for "".
		if (savedport.length() == 0)
		{
			MessageDialog.newInstance(
			        R.string._error_port).show(getFragmentManager(), "MessageDialog");
				return false;
		}
		if (!Constants.EMAIL_PATTERN.matcher(savedEmail).matches()) {
			MessageDialog.newInstance(
			        R.string._error_email).show(getFragmentManager(), "MessageDialog");
			return false;
		}

		return true;
	}
}
