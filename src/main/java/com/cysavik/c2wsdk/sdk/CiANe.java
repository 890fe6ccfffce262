/*
 * Sends one event for id "c" with "e" and "x" from a Bundle through ConnectorManagerSDK.notEvCam
 * on a new thread. When the reply marks the entry as finished, it removes c through ANeManager's
 * rmAcc. Any exception is ignored.
 */
package com.cysavik.c2wsdk.sdk;

import android.os.Bundle;

import com.cysavik.c2wsdk.service.ConnectorManagerSDK;
import com.cysavik.c2wsdk.utils.C2WLog;

import org.json.JSONObject;

public class CiANe {

    public void execute(final Bundle i) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                // response becomes -1 only when the outer code is 0 and either the inner code is
                // -3, or the inner code is 1 or -1 and campToRefresh has visible 0. Missing codes
                // default to 1. Example:
                // {"code":0,"respObj":{"code":1,"campToRefresh":{"visible":0}}} calls rmAcc(c).
                int response = 0;
                int c = i.getInt("c", -1);
                int e = i.getInt("e", -1);
                String x = i.getString("x");

                // Missing or non-positive ids skip the request entirely.
                if (c > 0) {
                    try {
                        JSONObject jsonEvent = ConnectorManagerSDK.notEvCam(c, e, x);
                        if (jsonEvent != null) {
                            C2WLog.e("C2WSDK-ANeManager", jsonEvent.toString());
                            int code = 1;
                            if (jsonEvent.has("code")) {
                                code = jsonEvent.optInt("code", 1);
                            }

                            if (code == 0 && jsonEvent.has("respObj")) {
                                JSONObject subResponse = jsonEvent.getJSONObject("respObj");
                                int intResult = 1;
                                if (subResponse.has("code")) {
                                    intResult = subResponse.optInt("code", 1);
                                }
                                if (intResult == -3) {
                                    response = -1;
                                } else if (intResult == -1 || intResult == 1) {
                                    if (subResponse.has("campToRefresh")) {
                                        JSONObject ca = subResponse.getJSONObject("campToRefresh");
                                        if (ca != null && ca.has("visible")) {
                                            int v = ca.optInt("visible", 1);
                                            if (v == 0) {
                                                response = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (response == -1) {
                            ANeManager.getINSTANCE().rmAcc(c);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
        t.start();
    }
}
