/*
 * A LinearLayout whose only addition is the DefaultBehavior annotation, so CoordinatorLayout
 * attaches LocationAndCategoryBehavior to it without a layout_behavior attribute.
 */
package com.dratelin.weddingapp.Objects.Behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@CoordinatorLayout.DefaultBehavior(LocationAndCategoryBehavior.class)
public class LocationAndCategoryLayout extends LinearLayout {

    /**
     * The three constructors cover creation from code, inflation from XML, and inflation with a
     * style attribute.
     */
    public LocationAndCategoryLayout(Context context) {
        super(context);
    }

    public LocationAndCategoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationAndCategoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
