/*
 * Subclasses c with an override of a that counts its calls. Checks that binderDied, and then
 * onSessionDestroyed on the framework callback read from field c, each add one call. The test
 * expects SDK level 35.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;

import android.media.session.MediaController;
import android.os.Build;
import android.support.v4.media.session.c;

import org.junit.Test;

import java.lang.reflect.Field;

public class MediaCallbackTest extends AppTestCase {

    @Test
    public void binderDeathAndSessionEventsReachSubclassHook() throws Exception {
        // A one-element array so the anonymous class can increment a count that the test reads.
        final int[] calls = {0};
        c callback = new c() {
            @Override
            public void a() {
                calls[0]++;
            }
        };
        assertEquals(35, Build.VERSION.SDK_INT);
        callback.binderDied();
        assertEquals(1, calls[0]);
        // The constructor keeps the framework callback that a controller registers.
        Field forwarder = c.class.getDeclaredField("c");
        forwarder.setAccessible(true);
        ((MediaController.Callback) forwarder.get(callback)).onSessionDestroyed();
        assertEquals(2, calls[0]);
    }
}
