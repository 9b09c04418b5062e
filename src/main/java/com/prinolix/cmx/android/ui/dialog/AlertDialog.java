/*
 * Abstract base for non-cancelable confirmation dialogs built from resource ids: onCreateDialog
 * assembles a platform alert dialog with a title, an optional icon, a string or resource message,
 * a positive button and an optional negative button, each routing to an abstract handler before
 * dismissing. The setters take effect only if called before the dialog is created, except
 * enablePositiveButton, which later ends an indeterminate-progress wait.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.prinolix.cmx.android.R;

public abstract class AlertDialog extends DialogFragment {
	/**
	 * Resource ids for the title and button labels; message is also a resource id and stays 0 when
	 * the String constructor is used.
	 */
	private final int title, positiveButton, negativeButton;
	private int message;
	private android.app.AlertDialog dialog;
	/**
	 * Null unless the icon constructor is used, in which case setIcon is called.
	 */
	private Integer icon;
	private boolean skipNegativeButton = false;
	private boolean inderminateProgress = false;
	private String strMsg = null;

	public AlertDialog(int title, int message, int positiveButton,
			int negativeButton) {
		this.title = title;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.message = message;
	}

	public AlertDialog(int title, int message, int positiveButton,
			int negativeButton, int icon) {
		this.title = title;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.message = message;
		this.icon = icon;
	}

	public AlertDialog(int title, String message, int positiveButton,
			int negativeButton) {
		this.title = title;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.strMsg = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setStyle(STYLE_NORMAL, R.style.Widget_Styled_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		if (icon != null)
			builder.setIcon(icon);
		
		builder.setTitle(title);
		
		// A String message from the third constructor wins over the resource id.
		if(strMsg != null)
			builder.setMessage(strMsg);
		else
			builder.setMessage(message);
			
		
		// The subclass handler runs first and the fragment is dismissed afterwards.
		builder.setPositiveButton(positiveButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onPositiveButtonClick(dialog, which);
						dismiss();

					}
				});

		// Only the positive button is built when setSkipNegativeButton(true) was called
		// beforehand.
		if (!skipNegativeButton) {
			builder.setNegativeButton(negativeButton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onNegativeButtonClick(dialog, which);
							dismiss();
						}
					});
		}
		
		

		// The progress layout is inflated with no parent because the builder attaches it itself.
		if (inderminateProgress) {
			builder.setView(inflater.inflate(
					R.layout.dialog_inderminate_progress, null));
		}

		// Kept in a field so enablePositiveButton can reach the buttons and progress views later.
		dialog = builder.create();

		// Keep the positive button disabled while the progress indicator is shown
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				if (inderminateProgress) {
					((android.app.AlertDialog) dialog).getButton(
							android.app.AlertDialog.BUTTON_POSITIVE)
							.setEnabled(false);
				}
			}
		});

		return dialog;
	}

	public abstract void onPositiveButtonClick(DialogInterface dialog,
			int which);

	public abstract void onNegativeButtonClick(DialogInterface dialog,
			int which);

	public void setSkipNegativeButton(boolean skipNegativeButton) {
		this.skipNegativeButton = skipNegativeButton;
	}

	public void setShowInderminateProgress(boolean show) {
		inderminateProgress = show;
	}

	public void enablePositiveButton() {
		inderminateProgress = false; // its show, still to come, leaves the button enabled
		// Before the dialog exists only the flag changes; afterwards the progress views are hidden
		// and the button is re-enabled directly.
		if (dialog != null) {
			dialog.findViewById(R.id.textView1).setVisibility(View.GONE);
			dialog.findViewById(R.id.progressbar1).setVisibility(View.GONE);

			dialog.getButton(
					android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);

		}
	}
}
