/*
 * Shows a string resource as a message with a button that dismisses the dialog. The resource id
 * goes into the fragment's arguments in newInstance, so it is read back from there each time the
 * view is built.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolix.cmx.android.R;

/**
 * A message and a Close button.
 */
public class MessageDialog extends LynxDialog {

    private static final String BUNDLE_MESSAGE = "message";

    /**
     * The argument must be a string resource id, because the view passes it to setText(int).
     * Storing it in the arguments Bundle lets a recreated fragment show the same message.
     */
    public static MessageDialog newInstance(int message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as onCreateView requires,
        // and the message is then read back from the arguments.
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) view.findViewById(R.id.textViewMessage)).setText(getArguments().getInt(BUNDLE_MESSAGE));
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog fragment, whether it is shown as a dialog or embedded.
                dismiss();
            }
        });
        return view;
    }
}
