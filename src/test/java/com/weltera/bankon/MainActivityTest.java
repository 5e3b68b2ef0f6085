package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.weltera.ft_sdk.FT_MobileWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsOwnPageAndStartsWebServiceWithConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView page = activity.findViewById(R.id.mainWebView);
        assertEquals("file:///android_asset/main.html", shadowOf(page).getLastLoadedUrl());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FT_MobileWebService.class.getName(), service.getComponent().getClassName());
        assertEquals("pop", service.getStringExtra("companyCode"));
    }
}
