/*
 * Builds a debug dialog entirely in code that shows and edits ad-loading settings and lists the ad
 * queue held by AdLoadingService. onCreate lays out the views and wires the force-nofill checkbox
 * and the timeout field straight to the shared ClientConfig. It then binds adServiceConnection.
 * When that connection arrives, it stores the service, fills the start-command, waterfall and
 * buffer counters, and draws the queue. It also registers the dialog as an AdInfoListener, so
 * later update() calls redraw the queue. setDisplayedAd is called from outside, and dismiss()
 * releases the binding made in onCreate.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import c.AdInfoListener;
import c.AdItem;
import c.AdQueue;
import c.DrawableUtil;
import c.LogUtil;
import c.ConfigManager;
import c.RippleHelper;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;

public class DebugDialog extends Dialog implements AdInfoListener {

    private static final String TAG = DebugDialog.class.getSimpleName();

    /**
     * The Activity given to the constructor, used to build most views and to read colours and
     * config. Service binding, toasts, the timeout row and the queue rows use the dialog's
     * getContext() instead.
     */
    private final Context hostContext;
    /**
     * Current queue listing inside debugContainer. It is null until the first refresh and is
     * replaced as a whole on every refresh, never edited in place.
     */
    private LinearLayout adBufferLayout;
    /**
     * Service taken from adServiceConnection's binder. It is null until that connection arrives,
     * and refreshAdBuffer does nothing while it is null. It is not cleared on disconnect.
     */
    private AdLoadingService adLoadingService;
    /**
     * Set by both service connections on connect and cleared on disconnect. update() refreshes
     * only while this is true.
     */
    private boolean boundToAdLoadingService = false;
    /**
     * Set when onCreate binds adServiceConnection, whether or not it has connected yet, and cleared
     * when dismiss() unbinds it.
     */
    private boolean adServiceConnectionBound = false;
    /**
     * The three counter labels below are written by both service connections, so they must exist
     * before either binding is made.
     */
    private TextView startCmdText;
    private TextView buffersizeText;
    private TextView activeWaterfallsText;

    /**
     * Row holding a fixed label and displayedAdText. setDisplayedAd invalidates it after changing
     * the text.
     */
    private LinearLayout adInfoLayout;
    private TextView displayedAdText;
    /**
     * Vertical column inside the scroll view that holds every debug row. refreshAdBuffer appends
     * the queue listing to its end, after the displayed-ad row.
     */
    private LinearLayout debugContainer;

    /**
     * Requires an Activity, and keeps the same object as hostContext for building the layout.
     */
    public DebugDialog(@NonNull Activity context) {
        super(context);
        hostContext = context;
    }

    /**
     * Rebuilds the queue listing from scratch. It drops the previous layout, adds a header with
     * the queue size, then one row per AdItem text from describe() with each also logged, and
     * appends the new layout. For a queue of 3 items the new layout holds 4 TextViews.
     */
    private void refreshAdBuffer() {
        if (adLoadingService == null) {
            return;
        }

        // Removing the old listing first stops repeated refreshes from stacking copies below one
        // another.
        if (adBufferLayout != null) {
            debugContainer.removeView(adBufferLayout);
            debugContainer.invalidate();
        }

        adBufferLayout = new LinearLayout(getContext());
        adBufferLayout.setOrientation(LinearLayout.VERTICAL);
        AdQueue adBuffer = adLoadingService.getAdQueue();

        TextView tv = new TextView(getContext());
        tv.setTextColor(Color.BLACK);
        tv.setText("\n\r---------------------------------------\n\rAd queue buffer length is=" + adBuffer.size());
        LogUtil.d(TAG, "Ad queue buffer length is=" + adBuffer.size());
        adBufferLayout.addView(tv);
        // Walks the queue object returned by the service; the size shown in the header was read
        // before the loop.
        for (AdItem ai : adBuffer) {
            tv = new TextView(getContext());
            tv.setText("Ad buffer item = " + ai.describe(getContext()) + "\n\r---------------------------------------\n\r");
            LogUtil.d(TAG, "Ad buffer item = " + ai.describe(getContext()));
            tv.setTextColor(Color.BLACK);
            adBufferLayout.addView(tv);
        }
        debugContainer.addView(adBufferLayout);
        debugContainer.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams LAYOUTPARAMS_FILL_WEIGHT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams LAYOUTPARAMS_FILL_WIDTH = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        // Must run before setContentView, which comes last in onCreate; a window feature cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(DrawableUtil.backgroundDrawable(hostContext));

        LinearLayout mainLayout = new LinearLayout(hostContext);
        LinearLayout.LayoutParams MATCH_WRAP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(MATCH_WRAP);
        mainLayout.setBackgroundColor(XMLAttributes.getInstance(hostContext).getBackgroundColor());


        LinearLayout titleLayout = new LinearLayout(hostContext);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(hostContext);
        tv.setText("Debug dialog");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tv.setTextColor(XMLAttributes.getInstance(hostContext).getTextColor());
        tv.setBackgroundColor(XMLAttributes.getInstance(hostContext).getBackgroundColor());

        // Each dp value is turned into whole pixels by rounding up. For example, 20 dp on a 1.5
        // density screen gives ceil(30.0) = 30 px, and on a 1.33 density screen it gives
        // ceil(26.6) = 27 px. A null hostContext gives 0.
        tv.setPadding(hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0,
                hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0,
                0,
                hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, hostContext.getResources().getDisplayMetrics())) : 0);
        titleLayout.addView(tv);

        mainLayout.addView(titleLayout, LAYOUTPARAMS_FILL_WEIGHT);
        ScrollView debugScrollView = new ScrollView(hostContext);
        LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
        scrollViewLayoutParams.topMargin = hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0;
        scrollViewLayoutParams.bottomMargin = hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0;
        debugScrollView.setFillViewport(true);
        debugScrollView.setLayoutParams(scrollViewLayoutParams);
        debugScrollView.setPadding(hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0,
                0,
                hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, hostContext.getResources().getDisplayMetrics())) : 0,
                0);

        // One ClientConfig instance is read and written directly. The checkbox and the timeout
        // button change it in place, and the timeout connection reads the stored value back from
        // it.
        final ClientConfig clientConfig = ConfigManager.getInstance(hostContext).getClientConfig();

        debugContainer = new LinearLayout(hostContext);
        debugContainer.setOrientation(LinearLayout.VERTICAL);

        // Force no fill
        LinearLayout forceNoFillLayout = new LinearLayout(hostContext);
        forceNoFillLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView forceNoFillText = new TextView(hostContext);
        forceNoFillText.setText("Force nofill");
        forceNoFillText.setTextColor(Color.BLACK);

        // Shows 0 until one of the service connections writes the real id.
        startCmdText = new TextView(hostContext);
        startCmdText.setText("Start cmd id = 0");
        startCmdText.setTextColor(Color.BLACK);

        // Starts from the stored flag and writes every toggle straight back, with no confirm step.
        final CheckBox forceNoFill = new CheckBox(hostContext);
        forceNoFill.setChecked(clientConfig.isForceNoFill());
        forceNoFill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clientConfig.setForceNoFill(isChecked);
            }
        });
        forceNoFillLayout.addView(forceNoFillText);
        forceNoFillLayout.addView(forceNoFill);
        forceNoFillLayout.addView(startCmdText);

        activeWaterfallsText = new TextView(hostContext);
        activeWaterfallsText.setText("Active wazerfalls");
        activeWaterfallsText.setTextColor(Color.BLACK);


        buffersizeText = new TextView(hostContext);
        buffersizeText.setText("Buffersize");
        buffersizeText.setTextColor(Color.BLACK);

        // Read once when the dialog is built; unlike the counters, it is never refreshed
        // afterwards.
        TextView aftercallCreatedAtSizeText = new TextView(hostContext);
        aftercallCreatedAtSizeText.setText("Aftercall created at=" + clientConfig.getAftercallCreatedAt()
                + "\nLoad type = " + clientConfig.getLoadType());
        aftercallCreatedAtSizeText.setTextColor(Color.BLACK);

        LinearLayout setTimeoutLayout = new LinearLayout(hostContext);
        setTimeoutLayout.setOrientation(LinearLayout.HORIZONTAL);

        // A width of 0 with weight 1 makes the label, field and button split the row into equal
        // thirds.
        LinearLayout.LayoutParams LP_FILL = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        TextView setTimeoutText = new TextView(hostContext);
        setTimeoutText.setText("Set timeout in seconds: ");
        setTimeoutText.setTextColor(Color.BLACK);
        // The OK handler parses this text with Long.valueOf. Empty and non-numeric input are
        // skipped. The hint marks 0 as the default.
        final EditText setTimeout = new EditText(getContext());
        setTimeout.setHint("(0=default)");
        setTimeout.setTextColor(Color.BLACK);

        setTimeout.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        Button setTimeoutButton = new Button(getContext());
        setTimeoutButton.setText("Ok");
        setTimeoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Held as final so the connection callback can show the text that was entered.
                final String time = setTimeout.getText().toString();
                if (!TextUtils.isEmpty(time)) {
                    // Text that Long.valueOf rejects returns before binding, so the service is
                    // never touched. This covers "abc", "1.5" and values above Long.MAX_VALUE.
                    // "30" stores 30 and binds, and "-5" is accepted as it stands.
                    try {
                        clientConfig.setDebugAdTimeout(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    LogUtil.d(TAG, "time = " + time);
                    Intent adServiceIntent = new Intent(getContext(), AdLoadingService.class);
                    // Each OK click binds a fresh connection, separate from adServiceConnection.
                    // It pushes the stored timeout into the service, refreshes the three
                    // counters and unbinds itself.
                    ServiceConnection serviceConnection = new ServiceConnection() {

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                            boundToAdLoadingService = false;
                            LogUtil.d(TAG, "unbinding from AdLoadingService");
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            LogUtil.d(TAG, "binding to AdLoadingService to set debug time");
                            LogUtil.d(TAG, "clientConfig.getDebugAdTimeout()=" + clientConfig.getDebugAdTimeout());
                            boundToAdLoadingService = true;
                            AdLoadingService adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
                            // The timeout is reread from clientConfig rather than parsed again
                            // from the entered text.
                            adLoadingService.setDebugAdTimeout(clientConfig.getDebugAdTimeout());
                            Toast.makeText(getContext(), "Debug time updated=" + time, Toast.LENGTH_SHORT).show();
                            startCmdText.setText("start cmd id = " + adLoadingService.getStartCmdId());
                            activeWaterfallsText.setText("Active waterfalls = " + adLoadingService.getActiveWaterfalls());
                            buffersizeText.setText("Buffersize = " + adLoadingService.getBufferSize());
                            activeWaterfallsText.invalidate();
                            buffersizeText.invalidate();
                            startCmdText.invalidate();
                            // Unbinding inside onServiceConnected makes this binding one-shot;
                            // each OK click repeats the whole bind and unbind.
                            getContext().unbindService(this);
                        }
                    };
                    // BIND_AUTO_CREATE starts the service if it is not running, so the timeout
                    // also reaches a freshly created instance.
                    getContext().bindService(adServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        });

        setTimeoutLayout.addView(setTimeoutText, LP_FILL);
        setTimeoutLayout.addView(setTimeout, LP_FILL);
        setTimeoutLayout.addView(setTimeoutButton, LP_FILL);


        adInfoLayout = new LinearLayout(hostContext);
        adInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView t = new TextView(hostContext);
        t.setText("Displayed ad info=");
        t.setTextColor(Color.BLACK);
        adInfoLayout.addView(t);
        displayedAdText = new TextView(hostContext);
        displayedAdText.setTextColor(Color.BLACK);
        adInfoLayout.addView(displayedAdText);

        debugContainer.addView(forceNoFillLayout);


        t = new TextView(hostContext);
        debugContainer.addView(t);
        t.setText("\n\r---------------------------------------\n\r");
        t.setTextColor(Color.BLACK);
        debugContainer.addView(activeWaterfallsText);
        debugContainer.addView(buffersizeText);

        t = new TextView(hostContext);
        debugContainer.addView(t);
        t.setText("\n\r---------------------------------------\n\r");
        t.setTextColor(Color.BLACK);
        debugContainer.addView(aftercallCreatedAtSizeText);

        t = new TextView(hostContext);
        debugContainer.addView(t);
        t.setText("\n\r---------------------------------------\n\r");
        t.setTextColor(Color.BLACK);
        debugContainer.addView(setTimeoutLayout);

        t = new TextView(hostContext);
        debugContainer.addView(t);
        t.setText("\n\r---------------------------------------\n\r");
        t.setTextColor(Color.BLACK);
        debugContainer.addView(adInfoLayout);

        debugScrollView.addView(debugContainer);
        mainLayout.addView(debugScrollView, LAYOUTPARAMS_FILL_WIDTH);
        LinearLayout ll = new LinearLayout(hostContext);
        LinearLayout.LayoutParams LAYOUTPARAMS_FILL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        // This button only dismisses; the checkbox and timeout are already stored when they
        // change.
        Button okButton = new Button(hostContext);
        okButton.setText(android.R.string.ok);
        okButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        okButton.setTextColor(XMLAttributes.getInstance(hostContext).getButtonTextColor());

        okButton.setBackgroundColor(XMLAttributes.getInstance(hostContext).getButtonBackgroundColor());
        okButton.setClickable(true);
        // Gives press feedback. ACTION_DOWN tints the background with a white SRC_ATOP filter at
        // alpha 0xAA (170 of 255), and ACTION_UP or ACTION_CANCEL removes it. Returning false lets
        // the touch carry on to the click listener, so the tap still dismisses.
        okButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Button clickedButton;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        clickedButton = (Button) v;
                        clickedButton.getBackground()
                                .setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        clickedButton.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        clickedButton = (Button) v;
                        clickedButton.getBackground().clearColorFilter();
                        clickedButton.invalidate();
                        break;
                }
                return false;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout.LayoutParams LAYOUTPARAMS_FILL_BUTTONTWOOK = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        // 10 dp above and below, which is 20 px each at density 2.0. The minimum height of 40 dp
        // comes to 80 px at the same density.
        okButton.setPadding(
                0,
                hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, hostContext.getResources().getDisplayMetrics())) : 0,
                0,
                hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, hostContext.getResources().getDisplayMetrics())) : 0
        );
        okButton.setMinHeight(hostContext != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, hostContext.getResources().getDisplayMetrics())) : 0);

        // On Lollipop and later, the button sits in a FrameLayout filled with the button
        // background colour and gets the configured ripple colour through RippleHelper. Older
        // versions use DrawableUtil's button drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout buttonFrame = new FrameLayout(hostContext);
            buttonFrame.setBackgroundColor(XMLAttributes.getInstance(hostContext).getButtonBackgroundColor());
            buttonFrame.addView(okButton);
            ll.addView(buttonFrame, LAYOUTPARAMS_FILL_BUTTONTWOOK);
            RippleHelper rh = new RippleHelper();
            rh.apply(hostContext, okButton, XMLAttributes.getInstance(hostContext).getRippleColor());
        } else {
            okButton.setBackgroundDrawable(DrawableUtil.buttonDrawable(hostContext));
            ll.addView(okButton, LAYOUTPARAMS_FILL_BUTTONTWOOK);
        }

        mainLayout.addView(ll, LAYOUTPARAMS_FILL);

        // The bind comes after every view the connection writes to has been built. The flag is set
        // at once, before any connection arrives, so dismiss() unbinds even if the service never
        // connected.
        Intent adServiceIntent = new Intent(getContext(), AdLoadingService.class);
        getContext().bindService(adServiceIntent, adServiceConnection, Context.BIND_AUTO_CREATE);
        adServiceConnectionBound = true;

        setContentView(mainLayout);
    }

    /**
     * Long-lived connection, bound in onCreate and unbound in dismiss().
     */
    private ServiceConnection adServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset, so update() stops redrawing; adLoadingService keeps its last
            // value.
            boundToAdLoadingService = false;
            LogUtil.d(TAG, "unbinding from AdLoadingService");
        }

        /**
         * Ensures we are bound to the AdLoadingService
         * so we can get the displayed ad and ad buffer
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "binding to AdLoadingService to set debug ad info");
            boundToAdLoadingService = true;
            // Must be stored before refreshAdBuffer, which returns early while the service is
            // null.
            adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
            refreshAdBuffer();
            startCmdText.setText("start cmd id = " + adLoadingService.getStartCmdId());
            activeWaterfallsText.setText("Active waterfalls = " + adLoadingService.getActiveWaterfalls());
            buffersizeText.setText("Buffersize = " + adLoadingService.getBufferSize());
            activeWaterfallsText.invalidate();
            buffersizeText.invalidate();
            startCmdText.invalidate();
            // From here on the service can call update() to redraw the queue listing.
            adLoadingService.registerListener(DebugDialog.this);
        }
    };

    /**
     * Set the displayed ad in this dialog
     */
    public void setDisplayedAd(AdItem item) {
        // A null item is shown as "No ad" rather than cleared.
        if (item == null) {
            displayedAdText.setText("No ad");
        } else {
            displayedAdText.setText(item.describe(getContext()));
        }
        adInfoLayout.invalidate();
    }

    /**
     * Dismiss this dialog and unbind from AdLoadingService
     */
    @Override
    public void dismiss() {
        LogUtil.d(TAG, "dismiss, boundToAdLoadingService=" + boundToAdLoadingService);
        // The flag stops a second dismiss() from unbinding a connection that is already released,
        // which unbindService would reject with an exception.
        if (adServiceConnectionBound) {
            getContext().unbindService(adServiceConnection);
            adServiceConnectionBound = false;
        }
        super.dismiss();
    }

    @Override
    public void update() {
        // Calls that arrive after a disconnect are ignored.
        if (boundToAdLoadingService) {
            refreshAdBuffer();
        }
    }
}
