/*
 * DeferredAction kind 0: one auto-scroll frame after another on a list.
 */
package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionTest {
    @Test
    public void scrollFramesRampUpTheSpeedAndStopAfterTheRampDown() {
        Context context = RuntimeEnvironment.getApplication();
        String[] items = new String[100];
        Arrays.fill(items, "item");
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 300);
        ListScrollHelper helper = new ListScrollHelper(list);
        helper.getScroller().setVelocityY(0.2f);
        helper.setAnimating(true);
        helper.setNeedsReset(true);
        DeferredAction frame = new DeferredAction(0, helper);
        // The first frame restarts the ramp clock, so no time has passed and nothing scrolls.
        frame.run();
        assertEquals(0, list.getChildAt(0).getTop());
        // 250 ms into a 500 ms ramp-up the ramp is 0.25, which gives 0.75 of the speed:
        // 250 ms * 0.75 * 0.2 px/ms = 37 px.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        frame.run();
        assertEquals(-37, list.getChildAt(0).getTop());
        // A stop whose ramp-down has passed ends the animation without another scroll.
        ListScrollHelper.ClampedScroller scroller = helper.getScroller();
        scroller.setStopTime(scroller.getDeltaTime());
        ShadowSystemClock.advanceBy(Duration.ofMillis(scroller.getRampDownDuration() + 1));
        frame.run();
        assertFalse(helper.getAnimating());
        assertEquals(-37, list.getChildAt(0).getTop());
    }
}
