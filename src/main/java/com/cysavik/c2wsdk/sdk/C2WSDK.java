/*
 * Static entry point for a campaign SDK. registerApp stores the Application, hides the campaign
 * media folder, attaches a connection listener and loads any stored user. registerUser,
 * updateCampaigns and checkValidateCPDs then start background threads that register with the
 * server, download campaigns and replay pending events. The caller's thread and these workers
 * share state through static fields such as sLocalUser, CONNECTION_MODE and the check flags. Each
 * sb method sends one broadcast on the SDK_WEB_SERVICES action with a "type" code. registerApp
 * must run first: most methods use getApp(), and the private registerUser throws without it.
 */
package com.cysavik.c2wsdk.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.beans.Event;
import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.command.ws.WSAppsInstalledCommand;
import com.cysavik.c2wsdk.command.ws.WSDownloadCampaignCommand;
import com.cysavik.c2wsdk.command.ws.WSRegisterUserCommand;
import com.cysavik.c2wsdk.constants.AppConstants;
import com.cysavik.c2wsdk.constants.C2WSDKIntentConstants;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.service.ConnectorManagerSDK;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.service.sdk.ConnectionStateWatcher;
import com.cysavik.c2wsdk.utils.AppUtils;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.cysavik.c2wsdk.utils.FileUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2WSDK {
    public static int DEBUG_MODE = 0;
    /**
     * Holds the network type from ConnectionStateListener, or -1 while disconnected. Every network
     * task here runs only when this is >= 0. Because it starts at 0, the SDK acts as connected
     * until the first callback arrives.
     */
    public static int CONNECTION_MODE = 0;
    public static Boolean canShowNewBanner = true;
    private static final String TAG = "C2WSDK";
    /**
     * registerApp clears this flag. checkValidateCPDs acts only while it is true and clears it
     * before starting its thread, so each time the flag is set at most one CPD download starts.
     */
    public static boolean needCheckCPD;
    private static Application sApp;
    private static String sPackageName;
    private static ConnectionStateListener connectionListener;
    /**
     * Stays null until a user comes from DBManager.validateUser, from the server registration, or
     * from updateCampaigns(UserSdk). While it is null, campaign updates, pending-event replay and
     * CPD checks are skipped.
     */
    private static UserSdk sLocalUser;
    public static String name = "";
    public static String token = "";
    public static boolean inApp = true;
    /**
     * Stays true until the database reports "1" for installed apps; after that the installed-apps
     * request is no longer made in this process.
     */
    public static boolean needCallInstalledApps = true;

    public static Application getApp() {
        return sApp;
    }

    public static String getPackageName() {
        return sPackageName;
    }

    public static UserSdk getLocalUser() {
        return sLocalUser;
    }

    private C2WSDK() {
        // Do nothing
    }

    /**
     * The order matters: sApp and sPackageName are set before configMediaFolders and the database
     * lookup, which read them through getApp(). The listener is attached before the user is loaded
     * so that connectivity changes update CONNECTION_MODE.
     */
    public static void registerApp(Application pApp) {
        C2WSDK.needCheckCPD = false;
        sApp = pApp;
        sPackageName = sApp.getPackageName();
        configMediaFolders();
        ConnectionStateWatcher.initRquestManager(C2WSDK.sApp);
        C2WSDK.connectionListener = new ConnectionStateListener();
        ConnectionStateWatcher.addConnectionListener(C2WSDK.connectionListener);
        //update sLocalUser
        final DBManager dbManager = DBManager.getInstance(getApp());
        // A null result leaves sLocalUser null, so the public registerUser will still contact the
        // server.
        sLocalUser = dbManager.validateUser();
    }

    /**
     * This only stores name and token unless the connection mode is non-negative and no user is
     * loaded yet. In that case a thread registers the app, and only a response with code 0 leads
     * to user registration, whose result replaces sLocalUser. A missing "code" reads as -1 through
     * optInt, which counts as failure.
     */
    public static void registerUser(final Application app, final boolean prod, final String pName, final String pToken, final String country) {
        C2WSDK.name = pName;
        C2WSDK.token = pToken;
        if (C2WSDK.CONNECTION_MODE >= 0 && sLocalUser == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    JSONObject res = ConnectorManagerSDK.registerApp(app, country);
                    boolean ok = false;
                    if (res != null && res.optInt("code", -1) == 0) {
                        ok = true;
                    }
                    if (ok) {
                        WSRegisterUserCommand command = new WSRegisterUserCommand();
                        sLocalUser = command.registerUser(country);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * This throws a RuntimeException if registerApp has not set sApp and sPackageName, so
     * updateCampaigns(UserSdk) fails fast instead of starting work without an Application.
     */
    private static void registerUser(UserSdk pUser) {
        if (sApp == null || sPackageName == null) {
            throw new RuntimeException("C2WSDK: Application not initialized correctly. Must call registerApp first");
        }
        sLocalUser = pUser;
    }

    /**
     * The caller's user replaces sLocalUser, and downloads run with userC2W true. The no-argument
     * overload uses the stored user and passes false.
     */
    public static void updateCampaigns(UserSdk pUser) {
        registerUser(pUser);
        updateCampaigns(true);
    }

    public static void updateCampaigns() {
        updateCampaigns(false);
    }

    /**
     * With no user, this only logs an error. Otherwise the worker thread downloads campaigns and
     * then calls checkPendingEvents, so pending events are replayed after the download finishes.
     * The installed-apps database read runs on the caller's thread.
     */
    private static void updateCampaigns(final boolean userC2W) {
        if (sLocalUser != null) {
            if (CONNECTION_MODE >= 0) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        WSDownloadCampaignCommand command = new WSDownloadCampaignCommand();
                        command.downloadCampaigns(userC2W);
                        checkPendingEvents();
                    }
                });
                t.start();

                if (C2WSDK.needCallInstalledApps) {
                    final DBManager dbManager = DBManager.getInstance(getApp());
                    String appsInstalled = dbManager.getAppsInstalled();
                    // A null value starts nothing and leaves needCallInstalledApps true, so the
                    // next call checks again. Any value other than "1" starts a new installed-apps
                    // thread on every call.
                    if (appsInstalled != null) {
                        if ("1".equals(appsInstalled)) {
                            C2WSDK.needCallInstalledApps = false;
                        } else {
                            Thread t1 = new Thread(new Runnable() {
                                public void run() {
                                    WSAppsInstalledCommand command = new WSAppsInstalledCommand();
                                    command.getInstalledApps(userC2W);
                                }
                            });
                            t1.start();
                        }
                    }
                }
            }
        } else {
            C2WLog.e(TAG, "C2WSDK: User not initialized correctly. Must call registerUser first");
        }
    }

    /**
     * Exceptions are ignored so that registerApp always goes on to set up the connection listener
     * and the user.
     */
    public static void configMediaFolders() {
        try {
            AppUtils.hideMediaFolder(AppConstants.FILE_CAMPANA);
        } catch (Exception e) {
        }
    }

    /**
     * Like the other sb methods, this tags the intent with sdk "1" and a type code. Any exception,
     * including the NullPointerException from getApp() before registerApp, is logged rather than
     * thrown.
     */
    public static void sbWinningMoney(boolean end) {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2000");
            i.putExtra("end", end);
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbWinningMoney " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbCloseKeyboard(boolean forceClose) {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2001");
            i.putExtra("force", forceClose);
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbCloseKeyboard " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbLandscapeWindow() {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2003");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbCloseKeyboard " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbPortraitWindow() {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2004");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbCloseKeyboard " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbAdFinished() {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2002");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbAdFinished " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbSdkIsPrepared() {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "1111");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sendSdkIsPrepared " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbNextAd() {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2005");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sendSdkIsPrepared " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    /**
     * respObj is added only when it is non-null, so receivers see the extra as absent rather than
     * null.
     */
    public static void sbAppInstalled(String respObj) {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("type", "2006");
            if (respObj != null) {
                i.putExtra("respObj", respObj);
            }
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sbAppInstalled " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    public static void sbNeedEvent(boolean need) {
        try {
            Intent i = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
            i.putExtra("sdk", "1");
            i.putExtra("ne", need);
            i.putExtra("type", "2007");
            C2WSDK.getApp().sendBroadcast(i);
        } catch (Exception ex) {
            C2WLog.e(TAG, "Error sendSdkIsPrepared " + ex.getMessage() + " --- " + ex.toString());
        }
    }

    /**
     * The returned list is not used here. What matters is the side effect: each CPD campaign whose
     * package is already installed is reported as MARKET_DOWNLOAD.
     */
    public static void updateCampaignsCpd() {
        DBManager dbManager = DBManager.getInstance(getApp());
        ArrayList<Campana> allCampanas = dbManager.getCampanasCpd();

        validateCpdCampaigns(allCampanas, Campana.EVENT.MARKET_DOWNLOAD);
    }

    /**
     * This returns the campaigns that should still be shown: those with no CPD code and those
     * whose CPD package is not installed. Each installed one is left out, and its id and event
     * ordinal are handed to CampanaImpacts, which reports it on its own thread. Example: codes
     * null, "a.b" (installed) and "c.d" (not installed) return the first and third campaigns and
     * start one report for the second.
     */
    public static ArrayList<Campana> validateCpdCampaigns(ArrayList<Campana> campanas, Campana.EVENT event) {
        DBManager.getInstance(getApp());

        ArrayList<Campana> campanasValidated = new ArrayList<Campana>();
        for (Campana campana : campanas) {
            // A code that is empty or only whitespace counts as having no CPD code.
            if (campana.getCpdCode() == null || campana.getCpdCode().trim().equals("")) {
                campanasValidated.add(campana);
            } else if (!validateCampaignInstalled(campana.getCpdCode())) {
                campanasValidated.add(campana);
            } else {
                Intent request = new Intent(C2WSDKIntentConstants.SDK_WEB_SERVICES);
                request.putExtra("wsMethod", "1004");
                request.putExtra("campaign", campana.getIdCampana());
                request.putExtra("campaignEvent", event.ordinal());
                CampanaImpacts impact = new CampanaImpacts();
                impact.execute(request.getExtras());
            }
        }
        return campanasValidated;
    }

    /**
     * uri is used as a package name. Only NameNotFoundException is read as "not installed"; any
     * other exception propagates to the caller.
     */
    public static boolean validateCampaignInstalled(String uri) {
        Context ctx = C2WSDK.getApp();
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * This replays the events stored in the database while a user is loaded. The attempt is
     * recorded before each send, so a failed send still counts as an attempt. Events whose
     * campaign is no longer stored are skipped. The event code is a Campana.EVENT ordinal. A
     * non-numeric id or an out-of-range code throws to the outer catch, which ends the loop for
     * the events that remain.
     */
    public static void checkPendingEvents() {
        if (sLocalUser != null) {
            final DBManager dbManager = DBManager.getInstance(getApp());
            ArrayList<Event> pendingEvents = dbManager.getPendingEvents();
            try {

                if (pendingEvents != null && pendingEvents.size() > 0) {
                    for (int i = 0; i < pendingEvents.size(); i++) {
                        Event event = pendingEvents.get(i);
                        if (event != null && event.getEventCode() != null && event.getCampaignId() != null) {
                            dbManager.addPendingEventAttempt(event);
                            Campana campana = dbManager.getCampana(Integer.parseInt(event.getCampaignId()));

                            if (campana != null) {
                                final Campana.EVENT eve = Campana.EVENT.values()[Integer.parseInt(event.getEventCode())];
                                JSONObject jsonEvent = null;

                                // -2 stays when the request throws or the reply has no "code", and
                                // checkResponseEvent receives it as the outcome.
                                int result = -2;
                                try {
                                    jsonEvent = ConnectorManager.notificarEventoCampana(campana, eve, event.getExtraData(), event);
                                    if (jsonEvent != null && jsonEvent.has("code")) {
                                        result = jsonEvent.getInt("code");
                                    }
                                } catch (Exception e) {
                                }

                                CysaVikComponentBase.checkResponseEvent(result, jsonEvent, campana, eve, event.getExtraData());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                C2WLog.e(TAG, "Error checkPendingEvents " + ex.getMessage() + " --- " + ex.toString());
            }
        }
    }

    /**
     * The folder is deleted and then hidden again. Failures go to
     * ConnectorManagerSDK.notificarExcepcion instead of propagating.
     */
    public static void cleanCampanaFolder() {
        try {
            FileUtils.deleteRecursive(AppConstants.FILE_CAMPANA);
            AppUtils.hideMediaFolder(AppConstants.FILE_CAMPANA);
        } catch (Exception e) {
            ConnectorManagerSDK.notificarExcepcion(e);
        }
    }

    public static void checkValidateCPDs() {
        if (sLocalUser != null) {
            if (needCheckCPD) {
                // When disconnected, needCheckCPD stays true, so a later call after reconnecting
                // can still run the check.
                if (CONNECTION_MODE >= 0) {
                    C2WSDK.needCheckCPD = false;
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            WSDownloadCampaignCommand command = new WSDownloadCampaignCommand();
                            command.downloadCampaigns(true, true);
                        }
                    });
                    t.start();
                }
            }
        }
    }

    /**
     * This stores the flag. Only leaving the app (false) calls ANeManager's dAcc; entering it does
     * nothing more.
     */
    public static void isInApp(boolean tInApp) {
        inApp = tInApp;
        if (!inApp) {
            ANeManager.getINSTANCE().dAcc();
        }
    }
}
