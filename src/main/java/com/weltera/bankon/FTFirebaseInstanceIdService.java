package com.weltera.bankon;

import android.content.SharedPreferences;
import android.util.Log;

import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.Server;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FTFirebaseInstanceIdService extends FirebaseInstanceIdService {

    static String TAG = "FT_FB_ID";

    /**
     * Called when the InstanceID token is updated, including when it is first generated.
     * Sends the new token to the server if a server URL and GUID are known.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");

        // The default server supplies the fallback URL when no saved server mode URL exists.
        Server server = MainActivity.GetDefaultServer(getResources(), this.getPackageName());

        SharedPreferences settings_bankon = this.getSharedPreferences("BankOnPrefsFile", MODE_PRIVATE);
        SharedPreferences settings_bank_sdk = this.getSharedPreferences("BankSDKOnPrefsFile", MODE_PRIVATE);

        String main_url = settings_bankon.getString("SERVER_MODE_MAIN_URL", server.mainUrl);
        String guid = settings_bank_sdk.getString("GUID", "");

        // The token is sent only when a URL, a GUID and a token are all present; otherwise the
        // refresh is dropped without retrying.
        if ( !main_url.isEmpty() && !guid.isEmpty() && refreshedToken != null )  {

            String platform = "cfcu";

            // The platform value passed here is the fixed string "cfcu", whatever the company
            // code.
            Library.updatePushToken(main_url, platform, guid, refreshedToken);


        }
    }
}
