/*
 * Checks both Audio356435 and Audio356437. With no track selected, showing the track info dialog
 * must end with the dialog dismissed and an "unable to get track info" toast. One real
 * AudioService is created and registered as the bind target for every screen.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio356435Test {

    // A35 used to leave the "getting track info" dialog up here; its helpers (nested ones in A37) now close it.
    @Test
    public void trackInfoWithNoItemClosesTheProgressDialogAndToasts() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        // Makes bindService for AudioService return this service's binder, so the screens bind to
        // the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(new Intent()));
        // Each screen gets a full setup and teardown in turn, while the bound service is shared
        // between them.
        for (Class<? extends AndromoActivity> screen : new Class[] {Audio356435.class, Audio356437.class}) {
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen).setup();
            AndromoActivity activity = controller.get();
            // Dialog id 3 is shown directly. The next assertion shows it exists before the main
            // looper runs.
            activity.showDialog(3);
            assertNotNull(shadowOf(activity).getDialogById(3));
            // Runs the posted work, which must dismiss dialog 3 and show the toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(screen.getSimpleName(), shadowOf(activity).getDialogById(3));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Destroys the activity before the next screen so its binding and dialogs do not carry
            // over.
            controller.pause().stop().destroy();
        }
        // Destroys the service, then idles so its pending main-thread work runs inside this test.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
