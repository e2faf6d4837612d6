/*
 * Exercises the helper library the app builds on: a base activity, a base dialog fragment, two
 * dialog list adapters, the pull-to-refresh view, hex and degree formatting, and a JSON round trip
 * of the settings. The nested subclasses give the abstract bases empty hooks so that Robolectric
 * can build them. layOut forces a fixed 1080 x 1920 measure and layout, so list and pull views
 * create their children without a real window. The pull tests feed synthetic touch sequences, then
 * read the header's top margin, label and arrow animation to tell which state the view reached.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.DegreeSpanFormatter;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.dorravik.libs.adapter.DialogListAdapter;
import com.dorravik.libs.adapter.DialogSelectListAdapter;
import com.dorravik.libs.utils.HexUtils;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.MyBaseDialogFragment;
import com.dorravik.libs.utils.MyBaseNoBaseActivity;
import com.dorravik.libs.view.PullRefresh.PullToRefreshNoFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelperLibraryTest {

    /**
     * Concrete subclass whose init hooks do nothing, so only the base class's own behaviour is
     * under test; activity_base supplies the layout.
     */
    public static class PlainActivity extends MyBaseNoBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_base);
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initListeners() {
        }

        @Override
        protected void initValues() {
        }
    }

    /**
     * Dialog whose only content is a TextView built from the base's context field and passed to
     * addViewToContainer, which the test expects to land in ll_base_container.
     */
    public static class TextDialog extends MyBaseDialogFragment {
        TextView text;

        @Override
        protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
            text = new TextView(context);
            addViewToContainer(text);
        }

        @Override
        protected void initValues() {
        }

        @Override
        protected void initListeners() {
        }
    }

    /**
     * Exact measure specs and a layout at the origin make adapter views create and place their
     * rows even though nothing is drawn.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void baseScreensDialogAndListsShowTheirContent() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        TextDialog dialog = new TextDialog();
        dialog.show(activity.getSupportFragmentManager(), "text");
        // Idling the main looper commits the fragment transaction, so getDialog is non-null and
        // showing when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(R.id.ll_base_container, ((View) dialog.text.getParent()).getId());

        ListView list = new ListView(activity);
        // The last argument 1 marks the second row, so only that row's select icon is visible.
        list.setAdapter(new DialogSelectListAdapter(activity, Arrays.asList("A", "B", "C"), 1));
        layOut(list);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ivSelectIcon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivSelectIcon).getVisibility());
        list.setAdapter(new DialogListAdapter(activity, Arrays.asList("A", "B")));
        layOut(list);
        assertEquals("B", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());

        // Back on the base activity must finish it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressDialogGoesWithTheScreenThatShowedIt() {
        // The controller is kept so that the lifecycle can later be driven through pause, stop and
        // destroy.
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();
        activity.showProgressBar("Working");
        // getLatestDialog is read straight after each show, so progress and dialogProgress each
        // hold the dialog created by that call.
        Dialog progress = ShadowDialog.getLatestDialog();
        TextDialog dialog = new TextDialog();
        dialog.show(activity.getSupportFragmentManager(), "text");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.showProgressBar("Saving");
        Dialog dialogProgress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(dialogProgress.isShowing());

        activity.onBackPressed();
        // Destroying the screen must dismiss both progress dialogs, including the one the fragment
        // showed.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertFalse(dialogProgress.isShowing());
        // Letting 31 s of main-looper time pass with no toast shown checks that no queued work
        // surfaces a message after the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Builds the pull view in code around a ScrollView holding one TextView; since nothing is
     * inflated from XML, the initializer calls onFinishInflate itself before the view is set as
     * content and laid out.
     */
    private static PullToRefreshNoFooterView shownPullView(Activity activity) {
        PullToRefreshNoFooterView pull = new PullToRefreshNoFooterView(activity) {
            {
                ScrollView content = new ScrollView(activity);
                content.addView(new TextView(activity));
                addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                onFinishInflate();
            }
        };
        activity.setContentView(pull);
        layOut(pull);
        return pull;
    }

    @Test
    public void pullPastTheHeaderStartsARefreshAndAShortPullDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshNoFooterView pull = shownPullView(activity);
        // A one-element array lets the lambda count refreshes, because a captured local must be
        // effectively final.
        int[] refreshes = {0};
        pull.setOnHeaderRefreshListener(() -> refreshes[0]++, 1);
        View header = pull.getChildAt(0);
        // The header starts hidden above the view by a negative top margin; that value is kept to
        // prove the short pull restores it.
        int hidden = ((PullToRefreshNoFooterView.LayoutParams) header.getLayoutParams()).topMargin;
        assertTrue(hidden < 0);

        // Each pull is a down, moves in quarter steps and an up: 40 gives moves at 100, 110 and so
        // on up to 140, while 1200 steps by 300 up to 1300.
        for (int distance : new int[] {40, 1200}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            for (int y = 100; y <= 100 + distance; y += distance / 4) {
                pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
            if (distance == 40) {
                assertEquals(0, refreshes[0]);
                assertEquals(hidden, ((PullToRefreshNoFooterView.LayoutParams) header.getLayoutParams()).topMargin);
            }
        }
        // Only the long pull refreshed, and it left the header fully shown at top margin 0.
        assertEquals(1, refreshes[0]);
        assertEquals(0, ((PullToRefreshNoFooterView.LayoutParams) header.getLayoutParams()).topMargin);
    }

    /** The arrow's turn once its animation ends: 1 as drawn, -1 turned over. */
    private static float arrowTurn(View arrow) {
        // With no animation set, the arrow has never been turned, so it reads as drawn.
        Animation animation = arrow.getAnimation();
        if (animation == null) {
            return 1;
        }
        // Initializing with the arrow's own size and a start time of 0 lets the transform at the
        // duration be asked for directly, giving the end state without running the clock.
        animation.initialize(arrow.getWidth(), arrow.getHeight(), arrow.getWidth(), arrow.getHeight());
        animation.setStartTime(0);
        Transformation end = new Transformation();
        animation.getTransformation(animation.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // Rounding the horizontal scale entry removes float error, so the result compares exactly
        // against 1 or -1.
        return Math.round(values[Matrix.MSCALE_X]);
    }

    @Test
    public void slowPullTurnsTheArrowAtTheReleasePointAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshNoFooterView pull = shownPullView(activity);
        View header = pull.getChildAt(0);
        View arrow = header.findViewById(R.id.arrow);
        TextView description = header.findViewById(R.id.description);

        // Moves go in 10 px steps from y 100, and the loop pulls until the header's top margin
        // reaches 0; while the margin is still negative, the arrow must stay unturned.
        int y = 100;
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y += 10, 0));
        while (((PullToRefreshNoFooterView.LayoutParams) header.getLayoutParams()).topMargin < 0) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y += 10, 0));
            if (((PullToRefreshNoFooterView.LayoutParams) header.getLayoutParams()).topMargin < 0) {
                assertEquals(1, arrowTurn(arrow), 0);
            }
        }
        // At the release point the label switches to release-to-refresh and the arrow is turned
        // over.
        assertEquals(activity.getString(R.string.release_to_refresh), description.getText().toString());
        assertEquals(-1, arrowTurn(arrow), 0);

        // Backing off 20 px returns the label and the arrow to the pull state.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y -= 20, 0));
        assertEquals(activity.getString(R.string.pull_to_refresh), description.getText().toString());
        assertEquals(1, arrowTurn(arrow), 0);
    }

    @Test
    public void hexAndDegreeFormatting() {
        // Each byte becomes two upper-case hex digits separated by spaces, with -1 shown as its
        // unsigned value FF; null gives an empty string.
        assertEquals("0A FF 00", HexUtils.bytesToHexString(new byte[] {10, -1, 0}));
        assertEquals("", HexUtils.bytesToHexString(null));

        TextView text = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        text.setText("25°C 77°F 20°~30°C");
        // Each degree sign followed by a unit letter gets a SuperscriptSpan, while the bare one in
        // 20°~ gets none, so three units are collected.
        new DegreeSpanFormatter(new SpannableStringBuilder()).formatDegrees(text);
        Spanned spanned = (Spanned) text.getText();
        StringBuilder units = new StringBuilder();
        for (SuperscriptSpan span : spanned.getSpans(0, spanned.length(), SuperscriptSpan.class)) {
            units.append(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span))).append(' ');
        }
        assertEquals("°C °F °C ", units.toString());
    }

    @Test
    public void settingsSurviveAJsonRoundTrip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo device = new DeviceInfo();
        device.setAddress(AppHost.ADDRESS);
        // Saving a paired device fills the settings' profile, so its address can be checked after
        // the round trip.
        MeatHelper.setPairedDevice(activity, device);
        String json = JsonUtils.toJson(MeatHelper.loadSettings(activity));
        Settings2 back = JsonUtils.fromJson(json, Settings2.class);
        assertEquals(AppHost.ADDRESS, back.getProfile().getAddress());
        assertEquals(11, back.getRecipes().size());
        // Serializing the parsed copy again must give identical JSON, so no field is lost in the
        // round trip.
        assertEquals(json, JsonUtils.toJson(back));
    }
}
