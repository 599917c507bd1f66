/*
 * ActivityResult through a Parcel, with and without its Intent.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {
    private static ActivityResult roundTrip(ActivityResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityResult copy = ActivityResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void comesBackEqualFromAParcel() {
        Intent data = new Intent("com.beldeno.player.PICK").putExtra("id", 7);
        ActivityResult copy = roundTrip(new ActivityResult(Activity.RESULT_OK, data));
        assertEquals(Activity.RESULT_OK, copy.resultCode);
        assertTrue(data.filterEquals(copy.data));
        assertEquals(7, copy.data.getIntExtra("id", 0));
        ActivityResult canceled = roundTrip(new ActivityResult(Activity.RESULT_CANCELED, null));
        assertEquals(Activity.RESULT_CANCELED, canceled.resultCode);
        assertNull(canceled.data);
    }
}
