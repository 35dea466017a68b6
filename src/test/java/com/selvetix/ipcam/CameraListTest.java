/*
 * Checks the device list in MainActivity under Robolectric: the empty state and launch view, row
 * order and contents, drag-to-reorder and swipe-to-delete. Each test seeds the database with
 * saveCamera before building the activity, because the rows come from the CameraRecord rows saved
 * at setup. rowText and touchCallback are static so the other test classes reuse them.
 * touchCallback reaches the list's ItemTouchHelper, so tests call onMove and onSwiped directly
 * instead of performing gestures.
 */
package com.selvetix.ipcam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.selvetix.ipcam.model.CameraRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    /**
     * Saves a record with a fixed host, port 1 for both ports and fixed credentials; only the
     * name, sortId and channel count vary. A create time of 0 makes the shown date predictable,
     * and tests that need a reachable camera change the port afterwards.
     */
    static CameraRecord saveCamera(String name, int sortId, int channels) {
        CameraRecord camera = new CameraRecord();
        camera.setName(name);
        camera.setHostName("127.0.0.1");
        camera.setHttpPort(1);
        camera.setRtspPort(1);
        camera.setUserAccount("admin");
        camera.setUserPassword("pw");
        camera.setSortId(sortId);
        camera.setTotalChannel(channels);
        camera.setmCreateTime(0);
        camera.save();
        return camera;
    }

    static String rowText(MainActivity activity, int position, int id) {
        // Runs pending main-thread work so the rows are bound; findViewHolderForAdapterPosition
        // gives null for a row that is not laid out, and the chained call would then throw.
        idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // Reads ItemTouchHelper's private mCallback field. An attached ItemTouchHelper registers
        // itself as an item decoration, so this assumes it is the list's decoration at index 0.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
    }

    @Test
    public void emptyListShowsTheEmptyViewAndTheLaunchViewFor1700ms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals("Manage Devices", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.divioLaunchView).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Advances the main looper clock by 1700 ms, after which the launch view is gone and the
        // action bar shows.
        idleMainLooper(1700, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.divioLaunchView).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void rowsFollowSortIdDescendingWithTheirValues() {
        // Garage gets sortId 0 and Hall gets 1, so descending order puts Hall at position 0;
        // Garage's 0 channels show as "Unknown".
        saveCamera("Garage", 0, 0);
        saveCamera("Hall", 1, 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals("Hall", rowText(activity, 0, R.id.tvName));
        assertEquals("127.0.0.1", rowText(activity, 0, R.id.tvHost));
        assertEquals("4", rowText(activity, 0, R.id.device_channel_count));
        assertEquals(java.text.DateFormat.getDateInstance().format(new java.util.Date(0)),
                rowText(activity, 0, R.id.device_time));
        assertEquals("Garage", rowText(activity, 1, R.id.tvName));
        assertEquals("Unknown", rowText(activity, 1, R.id.device_channel_count));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ImageView dot = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.isOnline);
        // Right after setup the dot shows red_circle; the check compares the resource the drawable
        // was created from.
        assertEquals(R.drawable.red_circle, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingSwapsSortIdsThatAreSavedOnPause() throws Exception {
        saveCamera("Garage", 0, 1);
        saveCamera("Hall", 1, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Moving position 0 onto 1 swaps the sort ids: Hall goes from 1 to 0 and Garage from 0 to
        // 1. The new ids reach the database only through the pause, so the ascending query then
        // gives Hall first and a fresh activity lists Garage on top.
        touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        controller.pause().stop().destroy();

        assertEquals("Hall", SugarRecord.listAll(CameraRecord.class, "sort_Id ASC").get(0).getName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Garage", rowText(restarted, 0, R.id.tvName));
    }

    @Test
    public void swipingAsksAndOnlyOkDeletes() throws Exception {
        saveCamera("Garage", 0, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps both the record and the row.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertEquals(1, SugarRecord.count(CameraRecord.class));
        assertEquals(1, list.getAdapter().getItemCount());

        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Dialog second = ShadowDialog.getLatestDialog();
        // Cancelling the dialog, as with Back, must also keep the record.
        second.cancel();
        idleMainLooper();
        assertEquals(1, SugarRecord.count(CameraRecord.class));

        // The third swipe is confirmed with the positive button, the only choice that deletes;
        // with no records left the empty view shows again.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(0, SugarRecord.count(CameraRecord.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
    }
}
