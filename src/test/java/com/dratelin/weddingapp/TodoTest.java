/*
 * Tests the to-do screen for the ANNA account. It covers an empty submit, adding through a
 * hardware Enter key, ticking an item done and undone, swiping a row open to delete it, and a
 * destroyed screen ignoring later store writes. Rows are read by measuring and laying out the
 * RecyclerView at a fixed size, then taking the first child. The tick state is read from the
 * resource id the icon's drawable was created from.
 */
package com.dratelin.weddingapp;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratelin.weddingapp.Activities.TodoActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class TodoTest extends AppTestBase {

    /**
     * Done on an empty field toasts, one hardware Enter adds once, tick done and undone, swipe
     * the row open and delete it.
     */
    @Test
    public void addTickAndSwipeToDelete() {
        signInAnna();
        TodoActivity activity = start(TodoActivity.class);
        EditText field = (EditText) activity.findViewById(R.id.edt_newTodo);

        // The IME done action on an empty field must only show the no_todo toast.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(activity.getString(R.string.no_todo), latestToast());

        // Down and up are both sent, as a real key press does. An unchanged toast count and a
        // single stored child show that only one of the two was acted on.
        int toasts = ShadowToast.shownToastCount();
        field.setText("Tortát rendelni");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // An empty field after the key press shows the input was cleared once the item was added.
        assertEquals("", field.getText().toString());
        Map<?, ?> todos = (Map<?, ?>) read("TODO/" + ANNA);
        assertEquals(1, todos.size());
        // The store generates the item key, so it is read back from the single child rather than
        // predicted.
        String key = (String) todos.keySet().iterator().next();
        assertEquals("Tortát rendelni", read("TODO/" + ANNA + "/" + key + "/todoText"));
        assertEquals(false, read("TODO/" + ANNA + "/" + key + "/done"));
        assertEquals("Tortát rendelni", ((TextView) row(activity).findViewById(R.id.text_todo_recycler)).getText().toString());

        row(activity).findViewById(R.id.image_todo_recycle).performClick();
        idle();
        assertEquals(true, read("TODO/" + ANNA + "/" + key + "/done"));
        assertEquals(R.mipmap.ic_greencheck, tick(activity));
        row(activity).findViewById(R.id.image_todo_recycle).performClick();
        idle();
        assertEquals(false, read("TODO/" + ANNA + "/" + key + "/done"));
        assertEquals(R.mipmap.ic_whitecheck, tick(activity));

        View swipe = row(activity).findViewById(R.id.swipe_layout);
        // A drag from x=50 to 0 at y=10, with events 10 ms apart sharing one down time; moving
        // left opens the row and reveals the delete icon.
        long t = SystemClock.uptimeMillis();
        float[] xs = {50, 30, 0, 0};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 10, 0));
        }
        idle();
        View delete = row(activity).findViewById(R.id.image_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertNull(read("TODO/" + ANNA));
        assertEquals(0, list(activity).getChildCount());
    }

    /** A closed to-do screen no longer follows the stored list. */
    @Test
    public void closedScreenStopsFollowingTodos() {
        signInAnna();
        ActivityController<TodoActivity> controller = controller(TodoActivity.class);
        // Keeps the adapter from creation. After destroy, a store write must not install a new
        // one, which assertSame checks by identity.
        RecyclerView.Adapter adapter = list(controller.get()).getAdapter();
        controller.pause().stop().destroy();
        CompanyTest.db("TODO/" + ANNA + "/t1/todoText").setValue("Virágot rendelni");
        idle();
        assertSame(adapter, list(controller.get()).getAdapter());
    }

    /**
     * Measuring and laying out at 1080x1500 makes the RecyclerView build its row views. Callers
     * re-run this before each read, so rows reflect the latest data.
     */
    private static RecyclerView list(TodoActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_todo);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    private static View row(TodoActivity activity) {
        return list(activity).getChildAt(0);
    }

    private static int tick(TodoActivity activity) {
        ImageView check = (ImageView) row(activity).findViewById(R.id.image_todo_recycle);
        // Returns the drawable's source resource id, so the assertions can name the mipmap ids
        // directly.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }
}
