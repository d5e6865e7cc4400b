// Stand-in for chauthai's ViewBinderHelper: keeps each row id's open state across the recycled
// SwipeRevealLayouts it is bound to.
package com.chauthai.swipereveallayout;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * bind() shows the id's remembered state on the layout (closed when unknown) without animating.
 * With open-only-one, opening any layout closes every other bound layout and forgets every other
 * id's open state.
 */
public class ViewBinderHelper {

    private static final String TAG = "ViewBinderHelper";

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        // The layout may come back recycled from another id: that id must not see this change.
        layout.setStateChangeListener(null);
        Iterator<Map.Entry<String, SwipeRevealLayout>> iterator = layouts.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == layout) {
                iterator.remove();
            }
        }
        layouts.put(id, layout);

        Boolean opened = openStates.get(id);
        if (opened != null && opened) {
            layout.open(false);
        } else {
            layout.close(false);
        }

        layout.setStateChangeListener(new SwipeRevealLayout.StateChangeListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout changedLayout, boolean isOpened) {
                onLayoutStateChanged(id, isOpened);
            }
        });
    }

    private void onLayoutStateChanged(String id, boolean opened) {
        Log.d(TAG, id + (opened ? " opened" : " closed"));
        openStates.put(id, opened);
        if (!opened || !openOnlyOne) {
            return;
        }
        for (String otherId : new ArrayList<>(openStates.keySet())) {
            if (!otherId.equals(id)) {
                openStates.put(otherId, false);
            }
        }
        for (Map.Entry<String, SwipeRevealLayout> entry : new ArrayList<>(layouts.entrySet())) {
            if (!entry.getKey().equals(id)) {
                entry.getValue().close(true);
            }
        }
    }
}
