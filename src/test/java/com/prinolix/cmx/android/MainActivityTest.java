package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.ui.dialog.LoginControllerPage;
import com.prinolix.cmx.android.ui.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startNotSignedInShowsSetUpWhichRefusesAnAddressAsHostName() {
        // Android's part: create the services and hand out their binders
        bindable(JsonSpiceService.class);
        LynxService service = bindable(LynxService.class);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        FragmentManager fm = activity.getSupportFragmentManager();
        LoginControllerPage setUp = (LoginControllerPage) fm.findFragmentByTag("login_dialog_controller");
        assertTrue(setUp.getDialog().isShowing());

        View page = setUp.getView();
        page.findViewById(R.id.serverLayout).performClick();
        PopupMenu servers = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem custom = servers.getMenu().getItem(servers.getMenu().size() - 1);
        shadowOf(servers).getOnMenuItemClickListener().onMenuItemClick(custom);
        ((EditText) page.findViewById(R.id.txt_machineip)).setText("10.0.0.1");
        ((EditText) page.findViewById(R.id.txt_port)).setText("8443");
        ((EditText) page.findViewById(R.id.txt_email)).setText("anna@cmx.test");

        View next = page.findViewById(R.id.nextloginButton);
        assertFalse(next.isEnabled());
        next.performClick();
        assertFalse(service.getServiceHandler().hasMessages(5));

        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog error = (MessageDialog) fm.findFragmentByTag("MessageDialog");
        assertEquals(activity.getString(R.string._error_invalid_hostname),
                ((TextView) error.getView().findViewById(R.id.textViewMessage)).getText().toString());
    }

    private static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        return service;
    }
}
