package com.brivotra.plan;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.support.v4.media.session.c;

import org.junit.Test;

public class MediaCallbackTest extends AppTestCase {

    @Test
    public void binderDeathReachesSubclassHook() {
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
    }
}
