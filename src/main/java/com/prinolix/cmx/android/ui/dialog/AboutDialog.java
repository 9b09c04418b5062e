/*
 * Shows a cancelable about box with the installed package's version name beside a localized label,
 * a privacy-policy text whose links can be clicked, and a close button that dismisses the dialog
 * and then reports a neutral-button click to any listener set through setOnClickListener.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;

public class AboutDialog extends LynxDialog {
	public static final String DIALOG_ID = "AboutDialog";
	private String versionName = null;
	private DialogInterface.OnClickListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}

	public static AboutDialog newInstance() {
		return new AboutDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The version is looked up each time the view is created; a missing package is only
		// logged, and versionName keeps its previous value.
		try {
			PackageInfo packageInfo = LynxContext
					.getAppContext()
					.getPackageManager()
					.getPackageInfo(LynxContext.getAppContext().getPackageName(),
							0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LLog.d("UI", "%s: Version string not found.", DIALOG_ID);
		}

		this.getDialog().setTitle(R.string._about);
		View view = inflater.inflate(R.layout.dialog_version_info, container,
				false);

		TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		// With a version name of 2.1 the text becomes the localized version label followed by ':
		// 2.1'; with no version the inflated text is kept.
		if (versionName != null)
			appVersion.setText(getActivity().getResources().getString(
					R.string.text_version)
					+ ": " + versionName);

		TextView privacyPolicy = (TextView) view
				.findViewById(R.id.privacy_policy);

		// The privacy view is optional in the layout, so links are enabled only when it exists.
		if (privacyPolicy != null)
			privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

		Button close = (Button) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then notifies the listener with BUTTON_NEUTRAL; nothing happens
				// if the dialog is already gone.
				if (getDialog() != null) {
					getDialog().dismiss();
					if (listener != null)
						listener.onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);

				}
			}
		});

		return view;
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}
}
