/*
 * Shows an incoming-call popup as a system overlay window, with the caller's name, photo, the
 * clock and three buttons. onStartCommand reads the number and name extras, wakes the screen for a
 * non-empty number, then create() builds the window from Prefs and adds it. Answering turns the
 * buttons into in-call controls (end, speaker, phone) and starts a per-second elapsed-time
 * display. The label "SPEAKER" on bAnswer is the shared marker that a call was picked up, and
 * callAction and onDestroy branch on it. Calls are controlled through ITelephony reached by
 * reflection, and the static isServiceRunning flags are set on start and cleared on destroy.
 */
package com.quarovan.lollipopcall.services;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.quarovan.lollipopcall.Languages;
import com.quarovan.lollipopcall.MainActivity;
import com.quarovan.lollipopcall.Prefs;
import com.quarovan.lollipopcall.R;
import com.quarovan.lollipopcall.broadcasters.IncomingCallReciever;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;

public class ShowIncomingCall extends Service
{
	WindowManager windowManager;
	WindowManager.LayoutParams params;
	LayoutInflater inflater;
	ViewGroup mView;
	TelephonyManager tm;
	TextView tvCallername, tvCurrentTime;
	ImageView ivCallerImage;
	Button bDismiss, bAnswer, bMute;
	CountDownTimer cdt;
	Prefs prefs;
	String callerName, phoneNumber, iconColor;
	/**
	 * Action codes passed to callAction; they are only compared there.
	 */
	int END_CALL = 1;
	int TAKE_CALL = 2;
	int MUTE_CALL = 3;
	PowerManager.WakeLock wakeLock;
	/**
	 * Set by the first press of answer or mute. A later mute press with this true stops the
	 * service; otherwise that press relabels mute "DISMISS".
	 */
	boolean muteStatus = false;
	/**
	 * Created with the service, so it runs the ringer-restore task on the service's main thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Holds the last ringer-restore task that callAction posted.
	 */
	private Runnable mute;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		Log.i("TAG", "start");
		// Precondition: the intent carries both extras, and phoneNumber is non-null, since every
		// handler calls equals on it.
		phoneNumber = (String) intent.getExtras().get("phonenumber");
		callerName = (String) intent.getExtras().get("callername");
		
		// Only a non-empty number wakes the screen. The wake lock stays held until onDestroy
		// releases it.
		if(!phoneNumber.equals(""))
		tryDisableKeyguard();

		create();
		MainActivity.isServiceRunning = true;
		IncomingCallReciever.isServiceRunning = true;
		// Not sticky: a restart after the process is killed would bring a null intent and no call.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void tryDisableKeyguard()
	{
		// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as it is
		// acquired. It has no timeout.
		wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();
	}

	public void create()
	{

		Log.i("TAG", "Create");
		// Keeps the service in the foreground while the popup is shown, using an empty
		// notification.
		startForeground(1, new Notification());

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mView = (ViewGroup) inflater.inflate(R.layout.show_incoming_call_service, null);
		// Not focusable and not touch-modal, so keys and touches outside the popup reach the
		// windows below it.
		int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		int WINDOW_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		int WINDOW_FORMAT = PixelFormat.TRANSLUCENT;

		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WINDOW_TYPE,
				WINDOW_FLAGS,
				WINDOW_FORMAT);

		prefs = new Prefs(this);
		params.gravity = Gravity.TOP;

		// The stored vertical offset in pixels below the top edge. A non-numeric value throws
		// NumberFormatException, and an unparseable colour below makes Color.parseColor throw.
		int y = Integer.parseInt(prefs.getPrefs(Prefs.position, "0"));
		params.y = y;
		RelativeLayout rl = (RelativeLayout) mView.findViewById(R.id.callDialog);
		rl.setBackgroundColor(Color.parseColor(prefs.getPrefs(Prefs.popupColor, "#ffffff")));
		tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		tvCallername = (TextView) mView.findViewById(R.id.tvCallerName);
		tvCallername.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.textColor, "#000000")));
		TextView tvIncmCall = (TextView) mView.findViewById(R.id.tvIncomingCall);
		tvIncmCall.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.smallTextColor, "#686969")));
		tvCallername.setText(callerName);
		tvCurrentTime = (TextView) mView.findViewById(R.id.tvCurrentTime);
		tvCurrentTime.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.smallTextColor, "#686969")));
		
		// Stays 12 if the system setting is missing.
		int time_format = 12;

		try
		{
			time_format = Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24);
		} catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		String am = "";
		Calendar cal = Calendar.getInstance();
		// Calendar.HOUR runs 0–11, and 0 is shown as 12. For example, 00:05 shows "12:05 AM" and
		// 13:07 shows "1:07 PM".
		String hr = cal.get(Calendar.HOUR) + "";
		if (hr.equals("0"))
			hr = "12";
		String min = cal.get(Calendar.MINUTE) + "";

		if (min.length() == 1)
			min = "0" + min;

		int ampm = cal.get(Calendar.AM_PM);
		if (ampm == Calendar.AM)
			am = "AM";
		if (ampm == Calendar.PM)
			am = "PM";

		// In 24-hour mode the hour is unpadded and a trailing space remains. For example, 09:05
		// shows "9:05 ".
		if (time_format == 24)
		{
			am = "";
			hr = cal.get(Calendar.HOUR_OF_DAY) + "";
		}

		tvCurrentTime.setText(hr + ":" + min + " " + am);

		bDismiss = (Button) mView.findViewById(R.id.bDismiss);
		bDismiss.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.smallTextColor, "#686969")));
		iconColor = prefs.getPrefs(Prefs.iconColor, "black");
		
		if(iconColor.equals("black"))
		{
			Drawable dismiss = getResources().getDrawable(R.drawable.dismiss);
			bDismiss.setCompoundDrawablesWithIntrinsicBounds(dismiss, null, null, null);
		}
		else
		{
			Drawable dismiss = getResources().getDrawable(R.drawable.dismiss_w);
			bDismiss.setCompoundDrawablesWithIntrinsicBounds(dismiss, null, null, null);
		}

		// Ends the call only for a real number. stopSelf then leads to onDestroy, which removes
		// the overlay.
		bDismiss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!phoneNumber.equals(""))
				callAction(END_CALL);

				stopSelf();
			}
		});
		
		bAnswer = (Button) mView.findViewById(R.id.bAnswer);
		bAnswer.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.smallTextColor, "#686969")));
		
		if(iconColor.equals("black"))
		{
			Drawable answer = getResources().getDrawable(R.drawable.answer);
			bAnswer.setCompoundDrawablesWithIntrinsicBounds(answer, null, null, null);
		}
		else
		{
			Drawable answer = getResources().getDrawable(R.drawable.answer_w);
			bAnswer.setCompoundDrawablesWithIntrinsicBounds(answer, null, null, null);
		}
		
		bAnswer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With an empty number, only the layout switch happens, and only once, because
				// after the first press the label is "SPEAKER".
				if(!phoneNumber.equals(""))
				callAction(TAKE_CALL);
				else
				{
					if(!bAnswer.getText().toString().equals("SPEAKER"))
					handleCallPicked();
				}
				// Any later mute press closes the popup after its action.
				muteStatus = true;

			}
		});
		
		bMute = (Button) mView.findViewById(R.id.bMute);
		bMute.setTextColor(Color.parseColor(prefs.getPrefs(Prefs.smallTextColor, "#686969")));
		
		if(iconColor.equals("black"))
		{
			Drawable mute = getResources().getDrawable(R.drawable.mute);
			bMute.setCompoundDrawablesWithIntrinsicBounds(mute, null, null, null);
		}
		else
		{
			Drawable mute = getResources().getDrawable(R.drawable.mute_w);
			bMute.setCompoundDrawablesWithIntrinsicBounds(mute, null, null, null);
		}

		bMute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Before answering, the first press silences the ringer and becomes "DISMISS", and
				// the second press closes. After answering, the label is "PHONE": the press brings
				// the phone app forward, and because muteStatus is already true it closes.
				if(!phoneNumber.equals(""))
				callAction(MUTE_CALL);

				if (muteStatus)
					stopSelf();
				else
					bMute.setText("DISMISS");

				muteStatus = true;

			}
		});
		
		ivCallerImage = (ImageView)mView.findViewById(R.id.ivCallerImage);
		setImage(this, phoneNumber);

		// The popup can only be dragged while in position-setting mode
		if (callerName.equals(Languages.English.positionCaller))
		{
			rl.setOnTouchListener(new View.OnTouchListener()
			{
				private int initialY;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{

						case MotionEvent.ACTION_DOWN:

							// Records the starting offset and finger position. A move adds the
							// finger's displacement: y 100, touch at 400 moved to 450, gives y
							// 150.
							initialY = params.y;
							initialTouchY = event.getRawY();
							return true;

						case MotionEvent.ACTION_UP:
							// Saves the final offset, which create reads the next time the popup
							// is shown.
							prefs.setPrefs(Prefs.position, "" + params.y);
							return true;
						case MotionEvent.ACTION_MOVE:
							params.y = initialY + (int) (event.getRawY() - initialTouchY);
							windowManager.updateViewLayout(mView, params);
							return true;

					}
					return false;
				}
			});
		}
		
		// Added last, so the window first appears fully configured.
		windowManager.addView(mView, params);
	}
	
	public void setImage(Context context, String phNumber)
	{
		// Hands the number and the image view to FetchPhoto and starts it with execute().
		FetchPhoto fetchPhoto = new FetchPhoto(context,ivCallerImage,phNumber);
		fetchPhoto.execute();
	}

	/**
	 * Any failure, including the reflection lookup, is caught and printed, so the action then does
	 * nothing. TAKE_CALL and MUTE_CALL act differently once bAnswer reads "SPEAKER", meaning the
	 * call was picked up.
	 */
	private void callAction(int action)
	{
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			// The hidden ITelephony interface is reached through reflection
			Class<?> c = Class.forName(telephony.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(telephony);

			if (action == END_CALL)
				telephonyService.endCall();

			if (action == TAKE_CALL)
			{
				if (bAnswer.getText().equals("SPEAKER"))
					toggleSpeaker();
				else
					takeCall();
			}
			if (action == MUTE_CALL)
			{
				if (bAnswer.getText().equals("SPEAKER"))
				{
					movePhoneTaskToFront(this);
				}
				else
				{
					// Silences the ringer and restores the previous mode 200 ms later. For
					// example, NORMAL goes to SILENT and back to NORMAL.
					int ring = getRingerState();
					final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					mute = new Runnable()
					{
						public void run()
						{
							am.setRingerMode(ring);
						}
					};
					mHandler.postDelayed(mute, 200);
				}
			}

		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public int getRingerState()
	{
		// 10 is returned when the mode matches none of the three cases.
		int ringerState = 10;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		switch (am.getRingerMode())
		{
			case AudioManager.RINGER_MODE_NORMAL:
				ringerState = AudioManager.RINGER_MODE_NORMAL;
				break;
			case AudioManager.RINGER_MODE_SILENT:
				ringerState = AudioManager.RINGER_MODE_SILENT;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				ringerState = AudioManager.RINGER_MODE_VIBRATE;
				break;
		}
		Log.i("TAG", "State - " + ringerState);
		return ringerState;
	}

	public static final boolean isPhoneTask(String packageName)
	{
		// True for exactly three dialer/phone package names.
		return "com.android.phone".equals(packageName) || "com.google.android.dialer".equals(packageName) || "com.android.dialer".equals(packageName);
	}

	public static void movePhoneTaskToFront(Context context)
	{
		// Scans at most the ten tasks the system reports, and moves the first phone task found to
		// the front.
		Iterator<ActivityManager.RunningTaskInfo> iterator = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10).iterator();
		while (iterator.hasNext())
		{
			ActivityManager.RunningTaskInfo taskInfo = iterator.next();
			String packageName = taskInfo.baseActivity.getPackageName();
			Log.i("TAG", packageName);
			if (isPhoneTask(packageName))
			{
				Log.i("TAG", "Again   ---  " + packageName);
				moveTaskToFront(context, taskInfo.id);
				break;
			}
		}
	}

	public static void moveTaskToFront(Context context, int id)
	{
		// API 12 and later use the public call. Older versions fall back to the internal one, and
		// its failures are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(id,
					ActivityManager.MOVE_TASK_NO_USER_ACTION);
		}
		else
		{
			try
			{
				ActivityManagerNative.getDefault().moveTaskToFront(id);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean toggleSpeaker()
	{
		// Returns false only if setSpeakerphoneOn throws. The icon has already changed by then.
		boolean result = true;
		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean enableSpeaker = !audiomanager.isSpeakerphoneOn();
		// The icon shows the state the next press leads to: mute when the speaker is being
		// enabled, speaker when it is being disabled.
		if (enableSpeaker)
		{
			if(iconColor.equals("black"))
			{
				Drawable speaker = getResources().getDrawable(R.drawable.mute);
				bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			}
			else
			{
				Drawable speaker = getResources().getDrawable(R.drawable.mute_w);
				bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			}
		}
		else
		{
			if(iconColor.equals("black"))
			{
				Drawable speaker = getResources().getDrawable(R.drawable.speaker);
				bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			}
			else
			{
				Drawable speaker = getResources().getDrawable(R.drawable.speaker_w);
				bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			}

		}
		try
		{
			audiomanager.setSpeakerphoneOn(enableSpeaker);
			Log.i("TAG", "toggleSpeaker: " + audiomanager.isSpeakerphoneOn());
		} catch (Throwable throwable)
		{
			result = false;
		}
		return result;
	}

	public void takeCall()
	{
		// Switches to the in-call layout first, so the timer and labels change even if the
		// broadcast fails.
		handleCallPicked();
		// Simulates a headset-hook key release, sent as an ordered broadcast to receivers holding
		// CALL_PRIVILEGED.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		try
		{
			sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
			Log.i("TAG", "ACTION_MEDIA_BUTTON broadcasted...");
		} catch (Exception exception)
		{
			Log.i("TAG", "Catch block of ACTION_MEDIA_BUTTON broadcast !");
			exception.printStackTrace();
		}
		try
		{
			Log.i("TAG", "ACTION_HEADSET_PLUG broadcasted ...");
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Non-null only when tryDisableKeyguard ran for a non-empty number.
		if (wakeLock != null)
			wakeLock.release();

		// cdt exists only after handleCallPicked, which is also what sets the "SPEAKER" label, so
		// the label guards the cancel.
		if (bAnswer.getText().equals("SPEAKER"))
			cdt.cancel();
		
		if(mView != null)
		windowManager.removeView(mView);
		
		MainActivity.isServiceRunning = false;
		IncomingCallReciever.isServiceRunning = false;

	}

	public void handleCallPicked()
	{

		// Starts the timer before relabelling. From here on, "SPEAKER" on bAnswer marks the call
		// as picked up for callAction, the answer handler and onDestroy.
		turnOnTimer();

		bDismiss.setText("END CALL");
		bAnswer.setText("SPEAKER");
		bMute.setText("PHONE");

		if(iconColor.equals("black"))
		{
			Drawable dismiss = getResources().getDrawable(R.drawable.end);
			bDismiss.setCompoundDrawablesWithIntrinsicBounds(dismiss, null, null, null);
			Drawable speaker = getResources().getDrawable(R.drawable.speaker);
			bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			Drawable phone = getResources().getDrawable(R.drawable.phone);
			bMute.setCompoundDrawablesWithIntrinsicBounds(phone, null, null, null);
		}
		else
		{
			Drawable dismiss = getResources().getDrawable(R.drawable.end_w);
			bDismiss.setCompoundDrawablesWithIntrinsicBounds(dismiss, null, null, null);
			Drawable speaker = getResources().getDrawable(R.drawable.speaker_w);
			bAnswer.setCompoundDrawablesWithIntrinsicBounds(speaker, null, null, null);
			Drawable phone = getResources().getDrawable(R.drawable.phone_w);
			bMute.setCompoundDrawablesWithIntrinsicBounds(phone, null, null, null);
		}
	}
	/**
	 * Elapsed call time, advanced by turnOnTimer; separate from the clock locals in create.
	 */
	int hr = 0;
	int min = 0;
	int sec = 0;

	// Shows the elapsed call time and re-arms itself every second
	public void turnOnTimer()
	{
		// Displays first and then increments, so the first tick shows 00:00. Hours appear only
		// once hr is above 0, for example 01:00:00.
		String hour = hr + "";
		String minutes = min + "";
		String seconds = sec + "";

		if (hour.length() == 1)
			hour = "0" + hour;
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		if (seconds.length() == 1)
			seconds = "0" + seconds;

		if (hr == 0)
			tvCurrentTime.setText(minutes + ":" + seconds);
		else
			tvCurrentTime.setText(hour + ":" + minutes + ":" + seconds);

		sec = sec + 1;

		// Carries seconds into minutes and minutes into hours. For example, sec 59 is shown as
		// 00:59, then becomes min 1, sec 0.
		if (sec > 59)
		{
			min = min + 1;
			sec = 0;
		}
		if (min > 59)
		{
			hr = hr + 1;
			min = 0;
		}

		// Each call starts a fresh one-shot one-second timer whose finish calls this method again.
		// cdt always holds the pending one, so onDestroy cancels the chain.
		cdt = new CountDownTimer(1000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				turnOnTimer();
			}

		};
		cdt.start();
	}
}
