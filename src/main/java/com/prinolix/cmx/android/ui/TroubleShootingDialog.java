/*
 * Shows the troubleshooting dialog, where a spinner over the log-level string array shows the
 * stored level and sets a new one, and a button saves the logs and database as a zip and offers it
 * to any app that can send it. The stored preference is read again on each pick, so it stays the
 * one source of the current level.
 */
package com.prinolix.cmx.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.prinolix.cmx.android.DebugData;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.db.LynxDatabaseHelper;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.ui.dialog.LynxDialog;

import java.util.Arrays;

/**
 * Settings → Troubleshooting: the log level, and sending the zipped logs and database by mail.
 */
public class TroubleShootingDialog extends LynxDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog can be null, so the title is set only when there is a dialog to carry it.
        if (getDialog() != null) {
            getDialog().setTitle(R.string._troubleshooting);
        }
        View view = inflater.inflate(R.layout.fragment_troubleshooting, container, false);

        final String[] levels = getResources().getStringArray(R.array.log_level_array);
        final String current = currentLogLevel();
        Spinner logLevel = (Spinner) view.findViewById(R.id.log_level);
        // indexOf gives -1 when the stored level is not in the array; Math.max turns that into the
        // first entry.
        logLevel.setSelection(Math.max(0, Arrays.asList(levels).indexOf(current)));
        logLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner also reports the item set up above once it is laid out; comparing
                // with the stored level keeps that from setting the level again.
                if (!levels[position].equals(currentLogLevel())) {
                    LLog.setLogLevel(levels[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogs();
            }
        });
        return view;
    }

    /** The log level in force: a pick in this dialog changes it. */
    private static String currentLogLevel() {
        return LynxContext.getAppContext().getUsersPreferencesManager()
                .getString(LLog.PREFRENCES_LOG_LEVEL, LogLevel.INFO.toString());
    }

    private void sendLogs() {
        DebugData debugData = new DebugData(getActivity(), getActivity().getDatabasePath(LynxDatabaseHelper.DATABASE_NAME));
        // If saving fails, nothing is sent and the dialog stays as it was.
        if (!debugData.save()) {
            return;
        }
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/zip");
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string._send_log_file));
        email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(debugData.getLogFile()));
        startActivity(Intent.createChooser(email, getString(R.string._send)));
    }
}
