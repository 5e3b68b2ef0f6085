package com.weltera.ft_sdk;

import android.content.Context;

/**
 * Base of the objects the SDK's WebViews expose to their pages as window.Android. On its own it
 * offers no methods; FTWebViewUtils registers a plain one when no handler is given.
 */
public class FTBaseJavaScriptHandler {

    protected final Context mContext;

    /**
     * This constructor is package-private, so only classes in ft_sdk can create or extend this
     * class.
     */
    FTBaseJavaScriptHandler(Context context) {
        mContext = context;
    }
}
