/*
 * Shows a 320x50 image banner through the ad library's BannerView, placed in the host layout and
 * reloaded by the library on its own. The ad listener handles each download: an error hands the
 * slot to the next source through SDKTarget.nextSdk, and a success asks the host callback to show
 * the ad and logs event "0". onPause detaches and drops the banner, so each onResume builds a new
 * one.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.exception.ClosingLandingPageFailed;

public class SmaatoSDK extends Sdk
{
	private String TAG = "SDK-SmaatoSDK";
	private static SmaatoSDK INSTANCE = null;
	protected int drawable_3 = R.drawable.rosa;

	/**
	 * Lazily creates the single shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static SmaatoSDK getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SmaatoSDK();
		}
		return INSTANCE;
	}

	@Override
	protected int getDrawable()
	{
		return drawable_3;
	}

	@Override
	protected int getIdSdk()
	{
		return 3;
	}
	
	@Override
	protected void init()
	{
		Debugger.setDebugMode(0);
		setInitialized(true);
	}

	private View parentView;
	private BannerView mBanner;
	private RelativeLayout smartView;
	@Override
	protected void onResume(final SDKTargetCallback cActivity, final Activity act, final int idLay, final int idM)
	{
		this.setCurrectActivity(cActivity);
		setActivity(act);
		setIdLayout(idLay);
		setIdMain(idM);

		if (!isInitialized()) 
		{
			init();
		}
		try
		{
			// A new BannerView is built on every resume, and its publisher and adspace IDs are set
			// before any load.
			mBanner = new BannerView(activity);
			mBanner.getAdSettings().setPublisherId(923874826);
			mBanner.getAdSettings().setAdspaceId(65821207);

			String initialBannerSize = "{320,50}";
			mBanner.setLayoutParams(getLayoutParams(initialBannerSize));
			mBanner.setAutoReloadFrequency(10);

			mBanner.addAdListener(new AdListenerInterface()
			{
				@Override
				public void onReceiveAd(AdDownloaderInterface arg0, ReceivedBannerInterface banner) throws AdReceiveFailed
				{
					// Statuses other than ERROR and SUCCESS are ignored, so they neither show the
					// ad nor advance to the next source.
					if (banner.getStatus() == BannerStatus.ERROR)
					{
						C2WLog.d(TAG, banner.getErrorCode() + ", " + banner.getErrorMessage() );
						SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
					}
					else if (banner.getStatus() == BannerStatus.SUCCESS)
					{
						C2WLog.d(TAG, "Banner download succeeded");
						currectActivity.showAd();
						SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
					}
				}
			});

			mBanner.setBannerStateListener(new BannerStateListener()
			{
				@Override
				public void onWillCloseLandingPage(BaseView arg0) throws ClosingLandingPageFailed
				{
					C2WLog.d(TAG, "onWillCloseLandingPage");
				}

				@Override
				public void onWillOpenLandingPage(BaseView arg0)
				{
					C2WLog.d(TAG, "onWillOpenLandingPage");
				}
			});

			mBanner.getAdSettings().setAdType(AdType.IMAGE);
			mBanner.getAdSettings().setAdDimension(AdDimension.DEFAULT);

			// convertir la banner size a dp
			final float scale = activity.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 gives 75.5, so
			// 75, and density 2.0 gives 100.5, so 100.
			int height = (int) (50 * scale + 0.5f);
			mBanner.getLayoutParams().height = height;

			parentView = activity.getWindow().getDecorView().findViewById(idMain);
			LayoutInflater inflater = LayoutInflater.from(activity);

			smartView = (RelativeLayout) activity.findViewById(idLayout);
			// The banner is attached to the container before the first load starts.
			smartView.addView(mBanner);
			mBanner.asyncLoadNewBanner();
		}
		catch (Exception e)
		{
			// Setup failures such as a missing layout are only logged; no nextSdk call follows, so
			// the slot stays empty.
			C2WLog.e(TAG, "error: " + e.getMessage());
		}
	}

	@Override
	protected void onStop()
	{
	}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event)
	{
	}

	@Override
	protected void onBackPressed()
	{
	}

	@Override
	protected void onPause()
	{
		if(mBanner != null)
		{
			mBanner.invalidate();
			mBanner.postInvalidate();
			mBanner.setVisibility(View.INVISIBLE);
			if (smartView != null)
			{
				smartView.removeView(mBanner);
			}
		}
		// Clearing both references makes a second onPause a no-op and leaves onResume to create a
		// fresh banner.
		mBanner = null;
		smartView = null;
	}
}
