/*
 * Makes a LocationAndCategoryLayout inside a CoordinatorLayout follow a sibling RecyclerView: any
 * RecyclerView sibling is treated as a dependency, and each time it moves, the layout is shifted
 * vertically by the negative of the list's top edge.
 */
package com.dratelin.weddingapp.Objects.Behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class LocationAndCategoryBehavior extends CoordinatorLayout.Behavior<LocationAndCategoryLayout> {

    public LocationAndCategoryBehavior() {
        super();
    }


    public LocationAndCategoryBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LocationAndCategoryLayout child, View dependency) {
        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LocationAndCategoryLayout child, View dependency) {
        // If the list's top sits at 120 px, the child is translated to -120, moving it up by the
        // same amount; returning true tells CoordinatorLayout that the child changed.
        int value = -dependency.getTop();
        child.setTranslationY(value);
        return true;
    }
}
