/*
 * Shows a text asset in a WebView inside a dialog fragment. newInstance packs the title, the asset
 * path and whether to hide the close button into the arguments. onCreateView reads them, inflates
 * the layout and posts mLicenseReader, which reads the asset through readText and hands the text
 * to load. The close button dismisses the dialog and then tells any listener set through
 * setOnClickListener. After recreation, onActivityCreated takes the title and path from saved
 * state and posts the reader again.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.logging.LLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A Terms of Use dialog.
 * 
 */
public final class TermsDialog extends LynxDialog {
	/**
	 * Besides naming the dialog, it prefixes the warnings that readText logs.
	 */
	public static final String DIALOG_ID = "TermsDialog";
	/**
	 * The title and path keys are used both in the arguments bundle and in the saved instance
	 * state.
	 */
	private static final String BUNDLE_TITLE = "mTitle";
	private static final String BUNDLE_FILE_PATH = "mFilePath";
	private static final String BUNDLE_OK_BUTTON = "hideOkButton";
	private String mTitle = "";
	private String mFilePath = "";
	private boolean hideOkButton = false;
	private WebView mWebView;
	private DialogInterface.OnClickListener listener;
	/**
	 * The reader reads mFilePath when it runs, not when it is created. It therefore loads
	 * whichever path was last taken from the arguments or the saved state.
	 */
	private final Runnable mLicenseReader = new Runnable() {
		@Override
		public void run() {
			String text = readText(mFilePath);
			load(text);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A cancel by back press or outside touch goes through none of the code shown here, so the
		// listener is not called in that case.
		setCancelable(true);
	}

	/**
	 * Create the dialog.
	 * 
	 * @param title
	 *            dialogTitle
	 * @param filePath
	 *            filePath
	 * @param hideOkButton
	 *            whether the close button is hidden
	 * @return TermsDialog
	 */
	public static TermsDialog newInstance(final String title, final String filePath, final boolean hideOkButton) {
		TermsDialog termsDialog = new TermsDialog();
		Bundle b = new Bundle();
		b.putString(BUNDLE_TITLE, title);
		b.putString(BUNDLE_FILE_PATH, filePath);
		b.putBoolean(BUNDLE_OK_BUTTON, hideOkButton);
		termsDialog.setArguments(b);
		return termsDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = getArguments();

		// Without arguments the field defaults stay in place: an empty title, an empty path and a
		// visible close button.
		if (b != null) {
			mTitle = b.getString(BUNDLE_TITLE);
			mFilePath = b.getString(BUNDLE_FILE_PATH);
			hideOkButton = b.getBoolean(BUNDLE_OK_BUTTON);
		}

		if (getDialog() != null) {
			getDialog().setTitle(mTitle);
		}

		View v = inflater.inflate(R.layout.dialog_terms, container, false);

		mWebView = (WebView) v.findViewById(R.id.license_web_view);
		mWebView.loadUrl("<html>hello</html>");

		// Read and show the file contents once the view has been set up.
		Handler handler = new Handler();
		// Posting defers the read until after onCreateView has returned, so mWebView has been
		// assigned before load uses it.
		handler.post(mLicenseReader);

		Button btn = (Button) v.findViewById(R.id.close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					// The listener is called after dismiss() and gets BUTTON3, the neutral-button
					// constant.
					listener.onClick(getDialog(), DialogInterface.BUTTON3);
				}
			}
		});
		if (hideOkButton) {
			// GONE also removes the button from the layout; the dialog can still be closed by
			// cancelling because setCancelable(true) is set.
			btn.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Setter for the onClickListener
	 * 
	 * @param listener
	 *            the onClickListener
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		// Only one listener is held, so each call replaces the one before.
		this.listener = listener;
	}

	/**
	 * load.
	 * 
	 * @param data
	 *            data
	 */
	public void load(String data) {
		mWebView.setVisibility(View.VISIBLE);
		// The asset folder as base URL lets relative links and images in the text resolve against
		// the app's assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
	}

	/**
	 * readText.
	 * 
	 * @param filePath
	 *            filePath
	 * @return File data.
	 */
	public String readText(String filePath) {
		StringBuilder text = new StringBuilder();
		// The path is relative to the app's assets. readLine drops each line ending and the loop
		// appends "\n" instead, so "\r\n" endings come out as "\n".
		try (InputStream inputStream = getActivity().getAssets().open(filePath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line + "\n");
			}
		}
		catch (FileNotFoundException e) {
			// Both catches only log, so the method returns whatever was read before the failure,
			// an empty string if the open failed, and load shows that.
			LLog.w("UI", "%s: Failed to read text.", e, DIALOG_ID);
		}
		catch (IOException e) {
			LLog.w("UI", "%s: Failed to read text.", e, DIALOG_ID);
		}
		return text.toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_TITLE, mTitle);
		outState.putString(BUNDLE_FILE_PATH, mFilePath);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs only when there is saved state; the title is set again and the reader is
		// reposted for the restored path.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString(BUNDLE_TITLE);
			mFilePath = savedInstanceState.getString(BUNDLE_FILE_PATH);
			getDialog().setTitle(mTitle);
			getHandler().post(mLicenseReader);
		}
	}
}
