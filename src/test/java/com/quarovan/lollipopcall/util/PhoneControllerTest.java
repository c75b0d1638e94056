/*
 * Exercises PhoneController directly against the shadow AudioManager and the application's
 * recorded broadcasts, with a fresh controller for each test.
 */
package com.quarovan.lollipopcall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneControllerTest {

    Application app;
    AudioManager audio;
    PhoneController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        controller = new PhoneController(app);
    }

    @Test
    public void muteSilencesTheRingerAndRestoreBringsItBackOnce() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The first mute returns false and sets the ringer silent, and a second mute returns true.
        // restore puts back the saved vibrate mode once; after that, a later restore leaves a
        // newly set normal mode alone.
        assertFalse(controller.mute());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(controller.mute());
        controller.restore();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        controller.restore();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void restoreTurnsOffOnlyASpeakerThatWasToggled() {
        // The speaker was on before any toggle, so restore leaves it on. toggleSpeaker returns
        // true and flips the state, and only after toggling does restore switch the speaker off.
        audio.setSpeakerphoneOn(true);
        controller.restore();
        assertTrue(audio.isSpeakerphoneOn());

        assertTrue(controller.toggleSpeaker());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(controller.toggleSpeaker());
        assertTrue(audio.isSpeakerphoneOn());
        controller.restore();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void acceptFallsBackOnTheHeadsetHook() {
        // accept returns false here and falls back on broadcasts: headset-hook down, up and up,
        // then a headset-plug intent with state 1.
        assertFalse(controller.accept(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int[] keys = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_UP};
        for (int i = 0; i < keys.length; i++) {
            KeyEvent key = sent.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
            assertEquals(keys[i], key.getAction());
        }
        assertEquals("android.intent.action.HEADSET_PLUG", sent.get(3).getAction());
        assertEquals(1, sent.get(3).getIntExtra("state", 0));
    }

    @Test
    public void rejectWithoutTheHiddenEndCallReturnsFalse() {
        // With the hidden endCall unavailable, reject reports false.
        assertFalse(controller.reject());
    }
}
