/*
 * Layout view that fills itself from R.layout.ft_contact_view. Each of the three constructors
 * passes its attributes to init, which inflates the layout with this view as parent and logs the
 * call.
 */
package com.weltera.ft_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class FT_ContactView extends RelativeLayout {

    public FT_ContactView(Context context) {
        super(context);
        init(null, 0);
    }

    public FT_ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FT_ContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.ft_contact_view, this);

        Log.d("FT_ContactView", "init");
    }


}
