package com.alnolia.installreferernotifier;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * Queries the Play Install Referrer API for the referrer this app was installed with.
 */
public class InstallReferrerReceiver {

    /**
     * Answers asynchronously with the referrer and its click and install-begin timestamps, or with
     * an error carrying the response code, then ends the connection.
     */
    public void onReferralCallback(final ReferralCallBack callBack) {
        // The client is built on PluginWrapper's context, which AppActivity.onCreate sets with
        // PluginWrapper.init.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(PluginWrapper.getContext()).build();
        client.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any response other than OK is answered through onReferralError with that code,
                // not through onReferralReceived.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = client.getInstallReferrer();
                        callBack.onReferralReceived(details.getInstallReferrer(),
                                details.getReferrerClickTimestampSeconds(),
                                details.getInstallBeginTimestampSeconds());
                    } catch (RemoteException e) {
                        // A failed read is reported as an error with the exception text rather
                        // than dropped.
                        callBack.onReferralError(e.toString());
                    }
                } else {
                    callBack.onReferralError("Install referrer response code " + responseCode);
                }
                // The connection is ended after either answer; each call opens its own client.
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
