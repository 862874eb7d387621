/*
 * Shows one floating MRAID ad on top of an activity window, positioned in dp and capped by an
 * optional per-day show count kept in the default shared preferences. loadAd validates the setup
 * and the daily cap, then starts an AdRequestTask whose results reach downloadListener; a download
 * stores a UrlAdContent and sets ready. showAd uses up ready, counts the show and builds an
 * MraidView; when that view reports loaded, messageHandler runs showView, which attaches this
 * layout to the parent window at a clamped position and may schedule an auto-close. The flags
 * destroyed, ready and showing gate every public call; the expected order is the setters, loadAd,
 * waiting for onAdLoaded, then showAd, with destroyAd last.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.ManifestChecker;
import com.skplanet.tad.content.Content;
import com.skplanet.tad.content.UrlAdContent;
import com.skplanet.tad.controller.AdActionListener;
import com.skplanet.tad.controller.AdDownloadListener;
import com.skplanet.tad.controller.AdRequestTask;
import com.skplanet.tad.controller.AdViewConfig;
import com.skplanet.tad.mraid.view.MraidListener;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.protocol.InAppResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AdFloating
 * 
 * 광고 공통 모듈범위가 아닌 SDK에서만 사용하는 Floating ad를 표시한다.
 * 
 * <pre>
 * ...
 *  AdFloating adFloating = new AdFloating(this);
 *  adFloating.setClientId("clientId");
 *  adFloating.setSlotNo(103);
 *  adFloating.setParentWindow(getWindow());
 *  adFloating.setAutoClose(15);
 *  adFloating.setDailyFrequency(5);
 *  adFloating.loadAd();
 * ...
 * 
 *  ...
 *  public void onAdLoaded()
 *  {
 *  	adFloating.showAd(100, 100);
 *  }
 *  ...
 * 
 *  protected void onDestroy()
 *  {
 *  	if (adFloating != null)
 *  	{
 *  		adFloating.destroyAd();
 *  		adFloating = null;
 *  	}
 *  }
 * 
 *  ...
 * </pre>
 */
public class AdFloating extends FrameLayout implements AdActionListener, MraidListener {

	/**
	 * Request passed to loadAd; null when the no-argument loadAd is used, and handed to
	 * AdRequestTask as is.
	 */
	private AdRequest adRequest;

	private Window parentWindow = null; // set by setParentWindow()
	private Context context;
	/**
	 * Set by downloadListener.onDownloaded and read by showAd; each download replaces it.
	 */
	private Content content;
	/**
	 * When null, every notify method only logs.
	 */
	AdFloatingListener adListener = null;
	/**
	 * Created by showAd, added to this layout by showView, and cleaned up, released and cleared by
	 * destroyView.
	 */
	private MraidView mraidView;
	/**
	 * Ad size in dp; loadAd resets both to 100, and every pixel value is derived as dp times
	 * density plus 0.5, truncated.
	 */
	private int width = 100;
	private int height = 100;
	/**
	 * loadAd accepts only 103 or 101 and throws for anything else.
	 */
	private int slotNo = 103;
	private String clientId = null;
	/**
	 * Offsets in dp stored by showAd and applied by showView once the MraidView has loaded.
	 */
	private int positionX;
	private int positionY = 0;
	private boolean testMode = false;
	private float density;
	/**
	 * Only the latest request is kept: loadAd stops the previous task before starting a new one,
	 * and destroyAd stops and clears it.
	 */
	private AdRequestTask downloadTask;
	/**
	 * Never reset once set by destroyAd; loadAd, showAd and moveAd then throw, while closeAd and
	 * destroyAd just return.
	 */
	private boolean destroyed = false;
	/**
	 * Set by notifyAdLoaded and cleared by showAd before it checks the content, so each download
	 * can be shown at most once.
	 */
	private boolean ready = false;
	/**
	 * True only after showView has attached the view; destroyView and a failing showView set it
	 * back to false.
	 */
	private boolean showing = false;
	/**
	 * 0 means no auto-close; otherwise setAutoClose keeps it between 5 and 10.
	 */
	private int autoCloseSeconds = 0;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so showView and
	 * destroyView run there; what_show comes from onLoaded and what_close from the delayed
	 * auto-close.
	 */
	private Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case what_show:
				// Only showing is guarded; a close after destroyAd reaches destroyView, which
				// catches its own errors.
				if (destroyed) {
					Logger.error("in AdFloating.handleMessage(), AdFloating is already destroyed.");
					return;
				}
				showView();
				break;

			case what_close:
				destroyView();
				break;
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AdFloating(Activity context) {
		super(context);
		Logger.debug("AdFloating.AdFloating() is called.");
		this.context = context;
		initSdk();

		// Density is read once here; all later dp-to-pixel conversions use it.
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		if (display != null) {
			display.getMetrics(outMetrics);
		}
		if (outMetrics != null) {
			density = outMetrics.density;
		}
	}

	/**
	 * Registers this view with ManifestChecker; destroyAd makes the matching onAdViewDestroyed
	 * call.
	 */
	private void initSdk() {
		ManifestChecker.getInstance(context).onAdViewCreated();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AdFloating(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initSdk();
		// The XML constructors take density from the resources rather than from the default
		// display.
		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public AdFloating(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// dp to pixel

	private LayoutParams buildLayoutParams() {
		// Example: 100 dp at density 1.5 gives 150 + 0.5 = 150.5, truncated to 150 pixels.
		int devWidth = (int) (width * density + 0.5f);
		int devHeight = (int) (height * density + 0.5f);
		return new FrameLayout.LayoutParams(devWidth, devHeight);
	}

	// Pulls value back so that value + size does not exceed upperBound
	private int clampToBounds(int value, int size, int upperBound) {

		// Only the far edge is enforced, e.g. value 600, size 200, bound 720 gives 520; a negative
		// value is returned unchanged.
		if (value + size > upperBound) {
			value = upperBound - size;
		}

		return value;
	}

	/**
	 * Overridden to ignore all calls, so outside code cannot hide or show the floating view.
	 * Removal goes through destroyView.
	 */
	@Override
	public void setVisibility(int visibility) {
		// DO NOTHING
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Runs on the handler thread after the MraidView has finished loading its URL.
	 */
	private void showView() {

		try { 
			
			
			// The MraidView fills this layout at the ad's pixel size; onAddedToLayout is told only
			// after the add.
			addView(mraidView, buildLayoutParams());
			mraidView.onAddedToLayout();
			
			// Find the current window frame height or inset
			FrameLayout contentParent = parentWindow.getDecorView().findViewById(android.R.id.content);
			// The content area's top is the space the decor uses above it, such as a status or
			// title bar, and is taken off the usable height.
			int frameHeight = contentParent.getTop();
			
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			// Full display size in pixels, used as the bounds for clamping.
			int devWidth = outMetrics.widthPixels;
			int devHeight = outMetrics.heightPixels;

			int plWidth = (int) (width * density + 0.5f);
			int plHeight = (int) (height * density + 0.5f);

			int plX = (int) (positionX * density + 0.5f);
			int plY = (int) (positionY * density + 0.5f);

			// With gravity 0 the FrameLayout places the child by its margins from the content
			// area's top-left corner.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(plWidth, plHeight, 0);

			// Example: 300 dp at density 2 is 600 px, plus a width of 200 px exceeds a 720 px
			// screen, so x becomes 520.
			plX = clampToBounds(plX, plWidth, devWidth);
			plY = clampToBounds(plY, plHeight, devHeight - frameHeight);

			params.leftMargin = plX;
			params.topMargin = plY;

			if (parentWindow != null) {
				// addContentView lays this layout over the activity's existing content using the
				// computed margins.
				parentWindow.addContentView(this, params);
				
			} else {
				Logger.error("AdFloating.showAd(), mParentView is null");
			}
			
			if(autoCloseSeconds > 0){
				// Seconds become milliseconds, e.g. 10 gives 10000; a touch on the MraidView
				// removes this message, cancelling the auto-close.
				messageHandler.sendEmptyMessageDelayed(what_close, autoCloseSeconds * 1000);
			}

			// Set last so that any exception above leaves the ad marked as not showing.
			showing = true;

		} catch (Exception e) {
			showing = false;
			Logger.error("AdFloating.showView(), exception <<");
			Logger.error(e.toString());
			Logger.error("AdFloating.showView(), exception >>");
		}
	}

	/**
	 * Shared teardown for closeAd, destroyAd, onClosed and the auto-close message.
	 */
	private void destroyView() {

		showing = false;
		// Dropping a pending close keeps a delayed what_close from running teardown a second time.
		messageHandler.removeMessages(what_close);
		
		try {
			// Detaches the MraidView before it is cleaned up and released; removing this layout
			// from its parent follows.
			removeAllViews();

			if (mraidView != null) {
				mraidView.cleanUp();
				mraidView.release();
				mraidView = null;
			}

			((ViewGroup) getParent()).removeView(AdFloating.this);
			
		} catch (Throwable e) {
			// Errors here, such as there being no parent when the ad never appeared, are only
			// logged so that teardown never throws.
			Logger.error("AdFloating..destroyView(), removeView(), exception <<");
			Logger.error(e.toString());
			Logger.error("AdFloating..destroyView(), removeView(), exception >>");
		}
	}	

	/**
	 * Receives AdRequestTask results; each callback drops the result once destroyAd has run.
	 */
	private AdDownloadListener downloadListener = new AdDownloadListener() {

		@Override
		public void onFailed(AdRequest.ErrorCode errCode) {
			if (destroyed) {
				Logger.error("AdFloating.AdDownloaderListener.onFailed(), already adview is destroyed.");
				return;
			}
			Logger.debug("floating ad is not downloaded.");
			notifyAdFailed(errCode);
		}

		@Override
		public void onDownloaded(int adCount, Object element) {

			InAppResponse response = (InAppResponse) element;
			if (destroyed) {
				Logger.error("AdFloating.AdDownloaderListener.onFailed(), already adview is destroyed.");
				return;
			}
			// Content is built with the current dp size; its bypass value is later passed into
			// AdViewConfig by showAd.
			content = new UrlAdContent(width, height, response.c_url);
			content.setBypass(response.x_bypass);
			// Sets ready, which showAd requires.
			notifyAdLoaded();
		}

		@Override
		public void onNoAd() {
			if (destroyed) {
				Logger.error("AdFloating.AdDownloaderListener.onNoAd(), already adview is destroyed.");
				return;
			}
			// The same NO_FILL code is used when the daily cap blocks a load.
			notifyAdFailed(AdRequest.ErrorCode.NO_FILL);
		}
	};

	//
	// Define internal function
	//

	private void notifyAdFailed(AdRequest.ErrorCode errCode) {
		// Every notify method logs first and then forwards to adListener only when one is set.
		Logger.debug("AdFloatingListener.onAdFailed(" + errCode.name() + ") will be called.");
		if (adListener != null) {
			adListener.onAdFailed(errCode);
		}
	}

	private void notifyAdWillLoad() {
		Logger.debug("AdFloatingListener.onAdWillLoad() will be called.");
		if (adListener != null) {
			adListener.onAdWillLoad();
		}
	}

	private void notifyAdLoaded() {
		// ready is set before the listener runs, so onAdLoaded may call showAd directly.
		ready = true;
		Logger.debug("AdFloatingListener.onAdLoaded() will be called.");
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	private void notifyAdClicked() {
		Logger.debug("AdFloatingListener.onAdClicked() will be called.");
		if (adListener != null) {
			adListener.onAdClicked();
		}
	}

	private void notifyAdResized() {
		Logger.debug("AdFloatingListener.onAdResized() will be called.");
		if (adListener != null) {
			adListener.onAdResized();
		}
	}

	private void notifyAdExpanded() {
		Logger.debug("AdFloatingListener.onAdExpanded() will be called.");
		if (adListener != null) {
			adListener.onAdExpanded();
		}
	}

	private void notifyAdResizeClosed() {
		Logger.debug("AdFloatingListener.onAdResizeClosed() will be called.");
		if (adListener != null) {
			adListener.onAdResizeClosed();
		}
	}

	private void notifyAdExpandClosed() {
		Logger.debug("AdFloatingListener.onAdExpandClosed() will be called.");
		if (adListener != null) {
			adListener.onAdExpandClosed();
		}
	}

	private void notifyAdPresentScreen() {
		Logger.debug("AdFloatingListener.onAdPresentScreen() will be called.");
		if (adListener != null) {
			adListener.onAdPresentScreen();
		}
	}

	private void notifyAdDismissScreen() {
		Logger.debug("AdFloatingListener.onAdDismissScreen() will be called.");
		if (adListener != null) {
			adListener.onAdDismissScreen();
		}
	}

	private void notifyAdLeaveApplication() {
		Logger.debug("AdFloatingListener.onAdLeaveApplication() will be called.");
		if (adListener != null) {
			adListener.onAdLeaveApplication();
		}
	}

	//
	// MraidView callbacks..
	//

	final int what_show = 1000;
	/**
	 * Message codes for messageHandler; what_show triggers showView and what_close triggers
	 * destroyView.
	 */
	final int what_close = 1001;

	@Override
	public void onLoaded(MraidView mv) {

		// Posting defers showView to the handler's looper instead of running it inside the
		// MraidView callback.
		messageHandler.sendEmptyMessage(what_show);

	}

	@Override
	public void onResized(MraidView mv) {
		notifyAdResized();
	}

	@Override
	public void onExpanded(MraidView mv) {
		notifyAdExpanded();
	}

	@Override
	public void onClosed(MraidView mv) {

		if (mv != null) {
			// Only the MraidView this instance currently holds triggers full teardown; any other
			// view is just cleaned up and released.
			if (mv == mraidView) {
				destroyView();
			} else {
				// just release resources..
				mv.cleanUp();
				mv.release();
			}
		}

	}

	@Override
	public void onExpandClosed(MraidView mv) {
		notifyAdExpandClosed();

	}

	@Override
	public void onResizeClosed(MraidView mv) {
		notifyAdResizeClosed();
	}

	/**
	 * Clicks are reported through onPresentScreen instead.
	 */
	@Override
	public void onClicked(MraidView mv) {
		// nothing..
	}

	//
	// Interface..
	//
	/**
	 * 자동으로 닫는 응답
	 * 
	 * @param autoCloseSeconds
	 */
	public void setAutoClose(int autoCloseSeconds) {
		Logger.debug("AdFloating.setAutoClose() is called.");
		// Example: -3 becomes 0 (off), 3 becomes 5, 7 is kept, 20 becomes 10.
		if (autoCloseSeconds <= 0) {
			autoCloseSeconds = 0;
		} else if (autoCloseSeconds < 5) {
			Logger.debug("AdFloating.setAutoClose() is called. The minimum value is 5 seconds.");
			autoCloseSeconds = 5;
		} else if (autoCloseSeconds > 10) {
			Logger.debug("AdFloating.setAutoClose() is called. The maximum value is 10 seconds");
			autoCloseSeconds = 10;
		}

		this.autoCloseSeconds = autoCloseSeconds;
	}

	/**
	 * True between a successful download and the next showAd.
	 */
	public boolean isReady() {
		Logger.debug("AdFloating.isReady() is called.");
		return ready;
	}

	/**
	 * 이벤트 발생 시 받을 리스너를 설정한다.
	 * 
	 * @param listener
	 */
	public void setListener(AdFloatingListener listener) {
		Logger.debug("AdFloating.setListener() is called.");
		this.adListener = listener;
	}

	/**
	 * 광고를 발급받은 클라이언트의 ID를 설정한다.
	 * 
	 * @param clientId
	 */
	public void setClientId(String clientId) {
		Logger.debug("AdFloating.setClientId() is called.");
		this.clientId = clientId;
	}

	/**
	 * 광고 단가에 따른 slot no를 설정한다.
	 * 
	 * @param slotNo
	 */
	public void setSlotNo(int slotNo) {
		Logger.debug("AdFloating.setSlotNo() is called.");
		this.slotNo = slotNo;
	}

	/**
	 * 테스트 모드로 설정한다.
	 * 
	 * @param testMode
	 */
	public void setTestMode(boolean testMode) {
		Logger.debug("AdFloating.setTestMode() is called.");
		this.testMode = testMode;
	}

	/**
	 * 자신을 포함하여 배후에서 사용할 배경 윈도를 설정한다.
	 * 
	 * @param parentWindow
	 */
	public void setParentWindow(Window parentWindow) {
		Logger.debug("AdFloating.setParentWindow() is called.");
		this.parentWindow = parentWindow;
	}

	/**
	 * 일일 frequency 설정한다.
	 * 
	 * @param frequencyCount
	 */
	public void setDailyFrequency(int frequencyCount) {
		Logger.debug("AdFloating.setDailyFrequency() is called.");
		// Negative values are ignored and the stored cap is kept; 0 is stored and then blocks
		// every load, since 0 <= count always holds.
		if (frequencyCount < 0) {
			Logger.debug("Daily Frequency cannot have a negative value.");
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			// The cap is shared by all instances in the app and persists across launches.
			editor.putInt("TAD_FLOATING_DAILY_FREQUENCY", frequencyCount);
			editor.commit();
		}
	}

	/**
	 * 광고를 로딩하는 명령어이다.<br>
	 *
	 * @throws Exception
	 */
	public void loadAd() throws Exception {

		Logger.debug("AdFloating.loadAd() is called.");
		// Equivalent to loadAd with no AdRequest.
		loadAd(null);
	}

	/**
	 * 광고를 로딩하는 명령어이다.<br>
	 *
	 * @throws Exception
	 */
	public void loadAd(AdRequest adRequest) throws Exception {

		Logger.debug("AdFloating.loadAd(adRequest) is called.");
		this.adRequest = adRequest;
		// Size is fixed at 100 x 100 dp for every load.
		width = 100;
		height = 100;

		// Checks run in order and each failure throws before any request is made.
		Logger.debug("step 1 : check instance ...");
		if (destroyed) {
			Logger.info("AdFloating.loadAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		Logger.debug("step 2 : check essential permissions ...");
		if (ManifestChecker.getInstance(context).hasRequiredPermissions() == false) {
			Logger.info("AdFloating.loadAd(), The required permission is not defined in AndroidManifest.xml.");
			throw new Exception("The required permission is not defined in AndroidManifest.xml.");
		}

		Logger.debug("step 3 : check essential activities ...");
		if (ManifestChecker.getInstance(context).hasRequiredActivities() == false) {
			Logger.info("AdFloating.loadAd(), The required activity is not defined in AndroidManifest.xml.");
			throw new Exception("The required activity is not defined in AndroidManifest.xml.");
		}

		Logger.debug("step 4 : check client id ...");
		if (ManifestChecker.getInstance(context).isValidClientId(clientId) == false) {
			Logger.info("AdFloating.loadAd(), The client id is invalid.");
			throw new Exception("The client id is invalid.");
		}

		Logger.debug("step 5 : check slot number ...");
		if (slotNo != 103 && slotNo != 101) {
			Logger.info("AdFloating.loadAd(), The slot no is invalid.");
			throw new Exception("The slot no is invalid.");
		}

		Logger.debug("step 6 : check proguard ...");
		try {
			// Succeeds only if this class can still be loaded by name in the built app.
			Class.forName("com.skplanet.tad.protocol.InAppResponseRich");
		} catch (Exception e) {
			Logger.info("AdFloating.loadAd(), The proguard setting is invalid.");
			throw new Exception("The proguard setting is invalid.");
		}

		Logger.debug("step 7 : check OS Version ...");
		// Gingerbread is API level 9; older systems are refused.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Logger.info("AdFloating.loadAd(), OS Version is lower than Gingerbread.");
			throw new Exception("OS Version is lower than Gingerbread.");
		}

		Logger.debug("step 8 : checkDailyFrequency ...");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no cap has ever been set, so the frequency check is skipped.
		int frequencyCount = prefs.getInt("TAD_FLOATING_DAILY_FREQUENCY", -1);
		Logger.info("frequencyCount : " + frequencyCount);
		if (frequencyCount != -1) {
			int count = 0;

			String lastDate = prefs.getString("TAD_FLOATING_LAST_SHOWN_DATE", "");
			String nowDate = currentDate();
			// 마지막으로노출된날과 오늘날짜를 비교
			// 같다면 카운트 반환
			// 다르다면 0 반환
			if (lastDate.equals(nowDate) == true) {
				// A stored count applies only when the last show was today; otherwise today's
				// count starts at 0, e.g. cap 3, last shown yesterday with count 3, gives count 0
				// and the load proceeds.
				count = prefs.getInt("TAD_FLOATING_DAILY_COUNT", 0);
			}

			Logger.info("count : " + count);
			// count가 freq값과 같거나 크다
			// freq값이 -1이 아니다.
			// 이미 DailyFrequency shown 된 경우이므로 인터럽트
			if (frequencyCount <= count) {
				Logger.debug("The DailyFrequency limit may have been reached.");
				// The listener is called directly, without notifyAdFailed's log, and no task is
				// started or onAdWillLoad sent.
				if (adListener != null) {
					adListener.onAdFailed(AdRequest.ErrorCode.NO_FILL);
				}
				return;
			}
		}

		// Sent only after every check has passed.
		notifyAdWillLoad();

		if (downloadTask != null) {
			// Stops any earlier request before it is replaced.
			downloadTask.stop();
		}

		downloadTask = new AdRequestTask(context, downloadListener, clientId, slotNo, testMode, this.adRequest);
		// Starts the request; its outcome arrives at downloadListener.
		downloadTask.execute("");
	}

	/**
	 * 부모 윈도 타입일 경우만 지원되고, 광고를 보여주는 명령어이다.<br>
	 * 
	 * @param positionX
	 *            부모 윈도 타입일 경우 디바이스 픽셀이 아닌 dp 단위로 설정한다.
	 * @param positionY
	 *            부모 윈도 타입일 경우 디바이스 픽셀이 아닌 dp 단위로 설정한다.
	 * @throws Exception
	 */
	public void showAd(int positionX, int positionY) throws Exception {

		Logger.debug("AdFloating.showAd() is called.");
		if (destroyed) {
			Logger.info("AdFloating.showAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (parentWindow == null) {
			Logger.info("AdFloating.showAd(), The parent window is not found. You should set the parent window using setParentWindow() function.");
			throw new Exception("The parent window is not found. You should set the parent window using setParentWindow() function.");
		}
		
		
		// A visible ad must be closed before another showAd.
		if(showing){
			Logger.info("AdFloating.showAd(), Ad is already shown.");
			throw new Exception("Ad is already shown.");
		}
		
		if(ready == false){
			Logger.info("AdFloating.showAd(), Nothing is ready to show.");
			throw new Exception("Nothing is ready to show.");
		}
		
		// Cleared before the content check, so even a failed showAd needs a new loadAd.
		ready = false;
		
		if (content == null || content.getAdType() == null) {
			Logger.info("AdFloating.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
			throw new Exception("Nothing is ready to show.");
		}

		// The show is counted here, when showAd passes its checks, not when showView later
		// attaches the view.
		updateDailyCount();

		// Only MRAID content gets a view; for any other type nothing more happens and showing
		// stays false.
		if (content.getAdType() == Content.AD_TYPE.MRAID) {

			AdViewConfig adConfig = AdViewConfig.create(clientId, slotNo, content.getBypass(), testMode);

			// Stored for showView, which runs only after the MraidView reports loaded.
			this.positionX = positionX;
			this.positionY = positionY;

			// This instance is passed as both the action and the MRAID listener, so its callbacks
			// drive the display and teardown.
			mraidView = new MraidView(getContext(), MraidView.PlacementType.FLOATING, adConfig, this, this);
			mraidView.setContentSize(width, height);
			mraidView.loadUrl(((UrlAdContent) content).getUrl());
			mraidView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch cancels auto-close; returning false lets the MraidView still
					// handle the event.
					messageHandler.removeMessages(what_close);
					return false;
				}
			});
		}

	}

	/**
	 * 광고 뷰의 위치를 변경한다.<br>
	 * 
	 * @param positionX
	 *            부모 윈도 타입일 경우 디바이스 픽셀이 아닌 dp 단위로 설정한다.
	 * @param positionY
	 *            부모 윈도 타입일 경우 디바이스 픽셀이 아닌 dp 단위로 설정한다.
	 * @throws Exception
	 */
	public void moveAd(int positionX, int positionY) throws Exception {

		Logger.debug("AdFloating.moveAd() is called.");

		if (destroyed) {
			Logger.info("AdFloating.moveAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		// Moving requires an ad that showView has attached.
		if (showing == false) {
			Logger.info("AdFloating.moveAd(), Ad is not showing.");
			throw new Exception("Ad is not showing.");
		}

		if (mraidView == null) {
			Logger.info("AdFloating.moveAd, MraidView is null");
			throw new Exception("internal error");
		}

		try {
			int plX, plY;

			// These are the parameters addContentView attached; changing their margins and setting
			// them again triggers a new layout.
			FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();

			// Find the current window frame height or inset
			FrameLayout contentParent = parentWindow.getDecorView().findViewById(android.R.id.content);
			int frameHeight = contentParent.getTop();

			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			// Exclude the frame top inset from the height
			int devWidth = outMetrics.widthPixels;
			// The content area's top is subtracted up front, giving the same vertical bound that
			// showView uses.
			int devHeight = outMetrics.heightPixels - frameHeight;

			plX = (int) (positionX * density + 0.5f);
			plY = (int) (positionY * density + 0.5f);
			int plWidth = (int) (width * density + 0.5f);
			int plHeight = (int) (height * density + 0.5f);

			plX = clampToBounds(plX, plWidth, devWidth);
			plY = clampToBounds(plY, plHeight, devHeight);

			if (params != null) {
				params.leftMargin = plX;
				params.topMargin = plY;

				setLayoutParams(params);
			}

		} catch (Exception e) {
			Logger.error("AdFloating.moveAd(), exception <<");
			Logger.error(e.toString());
			Logger.error("AdFloating.moveAd(), exception >>");
			// Any failure is logged and rethrown as a generic internal error.
			throw new Exception("internal error");
		}
	}

	/**
	 * 광고의 릴리스 명령어이다.<br>
	 *
	 */
	public void closeAd() {

		Logger.debug("AdFloating.closeAd() is called.");

		if (destroyed) {
			Logger.error("AdFloating.closeAd(), AdFloating is already destroyed.");
			return;
		}

		// Closing only tears down the view; destroyed stays false, so the instance can load again.
		if (showing == false) {
			Logger.error("AdFloating.closeAd(), ad is not showing.");
			return;
		}

		destroyView();
	}

	/**
	 * 컨스트럭터를 통해 생성된 리소스를 해제하는 명령어이다.<br>
	 * 명시적으로 개발자가 호출해야 되는 명령어이다. 이 명령어가 호출되고 나서 부터 이 인스턴스는 더 이상 동작할 수 없다.
	 */
	public void destroyAd() {
		
		Logger.debug("AdFloating.destroyAd() is called.");

		if (destroyed) {
			Logger.error("AdFloating.destroyAd(), AdFloating is already destroyed.");
			return;
		}

		// Pairs with the registration made in initSdk.
		ManifestChecker.getInstance(context).onAdViewDestroyed();
		// Flags are cleared before teardown so late download callbacks and messages are ignored.
		destroyed = true;
		ready = false;
		showing = false;

		if (downloadTask != null) {
			downloadTask.stop();
			downloadTask = null;
		}

		// Called even when nothing is showing; destroyView logs and swallows any resulting error.
		destroyView();
	}

	@Override
	public void onDismissScreen() {
		// Screen and leave-application events are forwarded to the listener unchanged.
		notifyAdDismissScreen();

	}

	@Override
	public void onLeaveApplication() {
		notifyAdLeaveApplication();
	}

	@Override
	public void onPresentScreen() {
		// Presenting a screen is reported as a click followed by onAdPresentScreen.
		notifyAdClicked();
		notifyAdPresentScreen();
	}

	
	private String currentDate(){		
		Date date = new Date();
		// Formats the date in the default time zone, so the daily count resets at local midnight.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}
	
	/**
	 * Records one show for today in the default shared preferences, matching the count that loadAd
	 * reads.
	 */
	private void updateDailyCount(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		int frequency = prefs.getInt("TAD_FLOATING_DAILY_FREQUENCY", -1);

		// no daily frequency set
		if (frequency == -1) {
			// With no cap set nothing is recorded, so counting starts only once a frequency
			// exists.
			return;
		}

		if(editor == null){
			return;			
		}
		
		int count = 0;
		// Last shown date
		String lastDate = prefs.getString("TAD_FLOATING_LAST_SHOWN_DATE", "");
		String today = currentDate();
		// last shown date = today
		if(lastDate.equals(today)){
			// Same day continues the stored count; a new day records today's date and starts again
			// from 0.
			count = prefs.getInt("TAD_FLOATING_DAILY_COUNT", 0);
		}else{
			editor.putString("TAD_FLOATING_LAST_SHOWN_DATE", today);
		}
		
		// Debugging purpose
		Logger.info("lastDate : " + lastDate);
		Logger.info("nowDate : " + today);
		
		// Increase daily count
		// Save daily count
		Logger.info("before count : " +  count);
		// Pre-increment stores the new total, e.g. a stored 2 becomes 3, and a new day stores 1.
		editor.putInt("TAD_FLOATING_DAILY_COUNT", ++count);
		Logger.info("after count : " +  count);
		
		// Commits the date and the count together.
		editor.commit();
	}
}
