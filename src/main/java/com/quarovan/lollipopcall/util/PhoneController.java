/*
 * Controls a ringing or active call by answering it, ending it, silencing the ringer and toggling
 * the speakerphone. Answering and ending go through the non-public ITelephony interface, which is
 * pulled out of TelephonyManager by reflection. When that path throws, answering falls back to
 * broadcasting simulated headset-hook presses and a headset-plug event. mute and toggleSpeaker
 * record what they changed in instance fields, and restore uses them to put back the saved ringer
 * mode and turn the speakerphone off.
 */
package com.quarovan.lollipopcall.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PhoneController {

	private static final String TAG = "PhoneControler";
	private Context mContext;
	private TelephonyManager tm;
	/**
	 * Set only by connectToTelephonyService; a failed lookup leaves it unchanged, possibly null,
	 * and callers catch the resulting throwable as a failure.
	 */
	private ITelephony telephonyService = null;

	/**
	 * Meaningful only while mRingerModeChanged is true.
	 */
	private int mRingerModeOld;
	private boolean mRingerModeChanged = false;
	/**
	 * Set after any successful toggle, including one that turns the speaker off.
	 */
	private boolean mSpeakerOnChanged;

	public PhoneController(Context context) {
		this.mContext = context;
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

	}

	/**
	 * Re-runs the reflective lookup on every call: finds getITelephony on the runtime
	 * TelephonyManager class, makes it accessible and invokes it. Every exception is printed and
	 * swallowed.
	 */
	private void connectToTelephonyService() {
		if (telephonyService != null) {
			Log.i("TAG", "tel ser null");
		}

		Class<?> c;
		try {
			c = Class.forName(tm.getClass().getName());

			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a down event and then an up event for the key code, so receivers see a full press.
	 * Only receivers holding CALL_PRIVILEGED get them.
	 */
	private void sendMediaKeyButtonUpDown(Context context, int nCode) {
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
				KeyEvent.ACTION_DOWN, nCode));
		context.sendOrderedBroadcast(buttonDown,
				"android.permission.CALL_PRIVILEGED");

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, nCode));
		context.sendOrderedBroadcast(buttonUp,
				"android.permission.CALL_PRIVILEGED");
	}

	/**
	 * Returns true only if the ITelephony answer and the headset broadcasts all complete without
	 * throwing. Any throwable triggers the simulated-press fallback, and the result is still false
	 * even if that fallback answers the call.
	 */
	public boolean accept(Context context) {
		boolean success = true;
		try {
			connectToTelephonyService();
			telephonyService.answerRingingCall();
			answerPhoneHeadsethook(context);

		} catch (Throwable tr) {
			try {
				sendMediaKeyButtonUpDown(mContext, KeyEvent.KEYCODE_HEADSETHOOK);
				answerPhoneHeadsethook(context);
			} catch (Throwable tr2) {
				tr2.printStackTrace();
			}
			tr.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Each broadcast has its own catch, so the headset-plug broadcast is still sent if the
	 * media-button one fails. That second broadcast reaches only dynamically registered receivers.
	 */
	public void answerPhoneHeadsethook(Context context) {
		Intent headsetHookIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent headsetHookKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		headsetHookIntent.putExtra(Intent.EXTRA_KEY_EVENT, headsetHookKeyEvent);
		try {
			context.sendOrderedBroadcast(headsetHookIntent, "android.permission.CALL_PRIVILEGED");
			Log.i("TAG", "ACTION_MEDIA_BUTTON broadcasted...");
		} catch (Exception e) {
			Log.i("TAG", "Catch block of ACTION_MEDIA_BUTTON broadcast !");
			e.printStackTrace();
		}
		Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headsetPlugIntent.putExtra("state", 1);
		headsetPlugIntent.putExtra("name", "Headset");
		try {
			context.sendOrderedBroadcast(headsetPlugIntent, null);
			Log.i("TAG", "ACTION_HEADSET_PLUG broadcasted ...");
		} catch (Exception e3) {
			e3.printStackTrace();
			Log.i("TAG", "Catch block of ACTION_HEADSET_PLUG broadcast");
			Log.i("TAG", "Call Answered From Catch Block !!");
		}
	}

	public boolean mute() {
		boolean ok = true;
		// Only the first mute after a restore saves the ringer mode. A repeat call returns true
		// without touching anything, so the saved mode is never overwritten with silent.
		if (!mRingerModeChanged) {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			mRingerModeOld = audioManager.getRingerMode();
			mRingerModeChanged = true;
			try {
				ok = true;
				connectToTelephonyService();
				telephonyService.silenceRinger();
			} catch (Throwable tr) {
				ok = false;
				// Returns false even though the ringer is now silent, and restore still reverts
				// this change.
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				tr.printStackTrace();
			}
		}
		return ok;
	}

	public boolean reject() {
		connectToTelephonyService();
		try {
			// If the lookup failed, the resulting NullPointerException is caught here, so reject
			// returns false.
			telephonyService.endCall();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public void restore() {
		if (mRingerModeChanged) {
			// The flag is cleared first, so a second restore leaves the ringer alone.
			mRingerModeChanged = false;
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// restore the old ringer mode
			audioManager.setRingerMode(mRingerModeOld);
		}

		if (mSpeakerOnChanged) {
			mSpeakerOnChanged = false;
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// Forces the speaker off rather than restoring its earlier state. For example, if
			// toggleSpeaker turned an already-on speaker off, restore leaves it off.
			audioManager.setSpeakerphoneOn(false);
		}
	}

	public boolean toggleSpeaker() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		boolean success = false;
		boolean oldSpeakerMode = audioManager.isSpeakerphoneOn();

		// Derived from the device's current state rather than a stored flag, so the toggle stays
		// correct if something else changed the speaker.
		boolean speakerOn = !oldSpeakerMode;

		try {
			audioManager.setSpeakerphoneOn(speakerOn);
			success = true;
			Log.i("TAG", "toggleSpeaker: " + audioManager.isSpeakerphoneOn());

			mSpeakerOnChanged = true;
		} catch (Throwable tr) {
		}

		return success;

	}

}
