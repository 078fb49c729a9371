package com.calterio.riben.travellog;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own showDialog calls onPrepareDialog before the dialog is created, and only the
 * first time; a phone creates it first and prepares it on every show. This runs the platform's
 * managed dialogs as they are.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct calls the real Activity method and bypasses this shadow, so the platform
        // creates, prepares and shows the dialog itself.
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Platform.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Platform.class, activity).removeDialog(id);
    }

    /**
     * Each method here must match an Activity method's name and parameters exactly, or the
     * reflector cannot bind it.
     */
    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
