/*
 * Shows banner ads in a RelativeLayout and swaps in a new ad on a refresh timer. loadAd checks the
 * setup, then posts message 1 to the handler, which starts an AdRequestTask that reports to
 * downloaderListener. A downloaded ad is loaded into a pending MraidView (mraidBannerSub), and its
 * onLoaded callback swaps that view on screen once the view is shown and not expanded. When the
 * show animation ends, the logo is attached and the outgoing view is released. The State field,
 * the loaded flag and remainingTime are shared by the visibility, focus, expand/resize and timer
 * paths, so they decide whether a ready ad is shown now or later.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.skplanet.tad.common.AnimationFactory;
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
import com.skplanet.tad.view.LogoListener;
import com.skplanet.tad.view.LogoView;

import java.util.Timer;
import java.util.TimerTask;

public class AdView extends RelativeLayout implements AdActionListener,
        MraidListener, LogoListener {

    /**
     * Cleared only by setRefreshInterval(0). When false, swapContent and onNoAd do not start the
     * timer, and an XML-inflated view does not load an ad by itself.
     */
    private boolean refreshEnabled = true;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;

    /**
     * Seconds between refreshes. setRefreshInterval keeps it between 15 and 60, and it is
     * multiplied by 1000 when the timer is started.
     */
    private long refreshIntervalSec = 20;
    /**
     * The banner now on screen. mraidBannerSub holds either the newly requested ad that is still
     * loading or, right after a swap, the outgoing ad waiting to be removed.
     */
    private MraidView mraidBanner = null;
    private MraidView mraidBannerSub = null;
    private AdListener adListener = null;
    private AdRequest adRequest;
    private boolean testMode = false;
    private String clientId = null;
    private int slotNo = 2;
    private boolean useBackFill = false;
    private Content content = null;
    private AdRequestTask adDownloader = null;
    private Timer refreshTimer = null;
    private TimerTask refreshTimerTask = null;
    /**
     * These three timer fields are in milliseconds. pauseTimer uses them to work out how much of
     * the countdown is left, and resumeTimer restarts the timer for that amount.
     */
    private long timerStartTime = 0;
    private long timerInterval = 0;
    private long remainingTime = 0;
    /**
     * Set when the pending banner finishes loading while it could not be shown. A later visibility
     * or close event sees the flag and swaps the banner in instead of restarting the timer.
     */
    private boolean loaded = false;

    /**
     * NORMAL is active, PAUSED is hidden, WAITFORCLOSE means the ad is expanded or resized, STOPED
     * is set by stopAd and DESTROYED by destroyAd. Most callbacks return early in STOPED or
     * DESTROYED.
     */
    enum State {
        NORMAL, PAUSED, WAITFORCLOSE, STOPED, DESTROYED
    }

    private State state = State.NORMAL;

    private void setState(State state) {
        Logger.debug("AdView.setState(), from : " + this.state + " to : " + state);
        this.state = state;
    }

    private LogoView logoView = null;
    public enum AnimationType {
    	   	
    	NONE,
        FADE,
        ZOOM,
        ROTATE,
        SLIDE_FROM_RIGHT_TO_LEFT,
        SLIDE_FROM_LEFT_TO_RIGHT,
        SLIDE_FROM_BOTTOM_TO_TOP,
        SLIDE_FROM_TOP_TO_BOTTOM,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL,
        ROTATE3D_180_HORIZONTAL,
        ROTATE3D_180_VERTICAL,
        
    }

    /**
     * Shared by every show animation made in setAnimationType. The hide animation gets no
     * listener, so only the end of the show animation triggers addLogo.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(final Animation animation) {
            Logger.debug("AdView.onAnimationEnd() is called.");
            if (animation == showAnimation) {
                // addLogo is posted instead of run at once because it removes views from this
                // layout, which is then done outside the animation callback.
                post(new Runnable() {
                    public void run() {
                        addLogo();
                    }
                });
            }
        }

        public final void onAnimationRepeat(Animation animation) {
            Logger.debug("AdView.onAnimationRepeat() is called.");
        }

        public final void onAnimationStart(Animation animation) {
            Logger.debug("AdView.onAnimationStart() is called.");
        }
    };

    /**
     * Passes null attributes, so an instance built in code never loads an ad by itself and needs
     * an explicit loadAd call.
     */
    public AdView(Activity context) {
        this(context, null, 0);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger.info("AdView.AdView() is called.");

        initView();

        // Only XML inflation supplies attrs. In that case the view loads an ad right away unless
        // refreshInterval is 0. Any setup exception from loadAd is printed and not rethrown.
        if (attrs != null) {
            applyAttributes(attrs);
            if (refreshEnabled) {
                try {
                    loadAd(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Logger.debug("AdView.onVisibilityChanged(" + visibility + ") is called.");

        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks the ancestors, so a visible view inside a hidden parent still counts
        // as not visible.
        handleVisibilityChange(visibility == View.VISIBLE
                && isShown());
    }

    private void initView() {

        // Registers this instance with ManifestChecker. destroyAd makes the matching
        // onAdViewDestroyed call.
        ManifestChecker.getInstance(getContext()).onAdViewCreated();

        setAnimationType(AnimationType.NONE);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Attributes are read with a null namespace, so they must be written without a prefix in
        // the layout XML. slotNo defaults to 2, the only value loadAd accepts.
        setClientId(attrs.getAttributeValue(null, "clientId"));
        setSlotNo(attrs.getAttributeIntValue(null, "slotNo", 2));

        AnimationType at = AnimationType.NONE;
        String animationType = attrs.getAttributeValue(null, "animationType");
        if(animationType != null){
        	// The name is upper-cased first, so "fade" becomes FADE. valueOf throws
        	// IllegalArgumentException for a name that is not in AnimationType.
        	at = AnimationType.valueOf(animationType.toUpperCase());
        }
        
        setAnimationType(at);
        // Goes through the same clamping as a call from code, so a refreshInterval of 0 turns off
        // auto-loading in the constructor.
        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 20));
        setTestMode(attrs.getAttributeBooleanValue(null, "testMode", false));
        setUseBackFill(attrs.getAttributeBooleanValue(null, "useBackFill", false));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.debug("AdView.onWindowFocusChanged(" + hasWindowFocus + ") is called.");
        super.onWindowFocusChanged(hasWindowFocus);
        handleVisibilityChange(hasWindowFocus && isShown());
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Logger.debug("AdView.onWindowVisibilityChanged(" + visibility + ") is called.");
        super.onWindowVisibilityChanged(visibility);
        handleVisibilityChange(visibility == View.VISIBLE
                && isShown());
    }

    @Override
    public void setVisibility(int visibility) {
        Logger.info("AdView.setVisibility(" + visibility + ") is called.");
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.debug("AdView.onDetachedFromWindow() is called");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.debug("AdView.onAttachedToWindow() is called");
        super.onAttachedToWindow();
    }

    private void removeLogo() {

        if (logoView != null) {
            removeView(logoView);
        }
    }

    /**
     * Replaces any running countdown with a new one of interval milliseconds. The task fires once
     * and sends message 1 to the handler, which requests the next ad on the handler's thread.
     */
    private void startTimer(long interval) {

        Logger.debug("AdView.startTimer() interval : " + interval);

        // A negative interval returns before anything is cancelled, so an existing timer keeps
        // running.
        if (interval < 0) {
            return;
        }

        // A cancelled java.util.Timer cannot schedule again, so the old timer is dropped and a
        // fresh Timer is made below.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }

        // This check comes after the cancellation, so a destroyed view still has its old timer
        // stopped but never gets a new one.
        if (state == State.DESTROYED) {
            Logger.error("AdView.startTimer(), already adview is destroyed.");
            return;
        }

        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }

        if (refreshTimerTask == null) {
            refreshTimerTask = new TimerTask() {
                public void run() {
                    Logger.info("refresh timer is timeout. so new ad will be downloaded.");
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }
            };
        }

        if (refreshTimer != null && refreshTimerTask != null) {
            Logger.info("refresh timer is started.");
            refreshTimer.schedule(refreshTimerTask, interval);
            // Recorded so that pauseTimer can work out the remaining time. For example, a 20000 ms
            // timer paused 5000 ms after this point leaves 15000 ms.
            timerStartTime = System.currentTimeMillis();
            timerInterval = interval;
            remainingTime = interval;
        }
    }

    private void stopTimer() {
        Logger.debug("in AdView.stopTimer()");
        if (refreshTimer != null) {
            Logger.info("refresh timer is stopped.");
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
    }

    /**
     * Keeps the unspent part of the countdown in remainingTime. If the interval has already
     * passed, remainingTime is zero or negative and the timer is left alone, because its task has
     * fired or is about to fire.
     */
    private void pauseTimer() {
        if (refreshTimer == null) {
            return;
        }
        long elapsedTime = System.currentTimeMillis() - timerStartTime;
        remainingTime = timerInterval - elapsedTime;
        if (elapsedTime < timerInterval) {
            Logger.debug("in AdView.pauseTimer() viewState : " + state
                    + ", elapsedTime : " + elapsedTime);
            stopTimer();
        }
    }

    private void resumeTimer() {
        // Only a stopped timer with time left is restarted. A running timer, or one that used up
        // its interval, is left as it is.
        if (refreshTimer != null || !(remainingTime > 0)) {
            return;
        }
        Logger.debug("in AdView.resumeTimer() viewState : " + state
                + ", remainingTime : " + remainingTime);
        startTimer(remainingTime);
    }

    /**
     * Runs when the pending banner has loaded. In NORMAL it swaps at once if the view is shown,
     * otherwise it moves to PAUSED so the next visible event does the swap. In WAITFORCLOSE
     * nothing happens, and loaded stays true until doDecisionWhenClosed.
     */
    private void doDecisionWhenLoaded() {
        Logger.debug("AdView.doDecisionWhenLoaded() state : " + state + ", mRemainingTime : " + remainingTime);

        if (state == State.DESTROYED || state == State.STOPED) {
            Logger.error("AdView.doDecisionWhenLoaded(), adview is destroyed or stoped.");
            return;
        }

        if (state == State.NORMAL) {
            if (isShown()) {
                swapContent();
            } else {
                setState(State.PAUSED);
            }
        }
    }

    /**
     * Called from the visibility, window-visibility and focus callbacks, so it often runs several
     * times for one change. The state checks make repeats harmless: only NORMAL to PAUSED pauses,
     * and only PAUSED to NORMAL resumes. WAITFORCLOSE is left untouched.
     */
    private void handleVisibilityChange(boolean isVisible) {

        Logger.debug("AdView.doDecisionWhenVisibleChanged(" + isVisible
                + ") state : " + state + ", mRemainingTime : " + remainingTime);

        if (state == State.DESTROYED) {
            Logger.error("AdView.doDecisionWhenVisibleChanged(), already adview is destroyed.");
            return;
        }

        if (isVisible) {
            if (state == State.PAUSED) {
                setState(State.NORMAL);
                // A banner that loaded while hidden wins over the timer. Showing it restarts a
                // full refresh interval through swapContent.
                if (loaded) {
                    swapContent();
                } else if (remainingTime > 0) {
                    resumeTimer();
                }
            }
        } else {
            if (state == State.NORMAL) {
                setState(State.PAUSED);
                pauseTimer();
            } else {
                Logger.debug("AdView.doDecisionWhenVisibleChanged, Nothing to do..");
            }
        }
    }

    /**
     * Runs when an expanded or resized ad closes. It does the same resume as becoming visible, but
     * only from WAITFORCLOSE.
     */
    private void doDecisionWhenClosed() {

        if (state == State.DESTROYED) {
            Logger.error("AdView.doDecisionWhenClosed(), already adview is destroyed.");
            return;
        }

        Logger.debug("AdViewdoDecisionWhenClosed : " + state + " ,  mRemainingTime : " + remainingTime);
        if (state == State.WAITFORCLOSE) {
            setState(State.NORMAL);
            if (loaded) {
                swapContent();
            } else if (remainingTime > 0) {
                resumeTimer();
            }
        }
    }

    /**
     * Builds the pending banner and starts loading the URL, but does not add it to the layout. The
     * view appears only after its onLoaded callback leads to swapContent.
     */
    private void showMraidAd() {
        AdViewConfig viewconfig = createViewConfig(content);
        this.mraidBannerSub = new MraidView(getContext(), MraidView.PlacementType.INLINE,
                viewconfig, this, this);
        this.mraidBannerSub.setContentSize(((UrlAdContent) content).getWidth(), ((UrlAdContent) content).getHeight());
        this.mraidBannerSub.loadUrl(((UrlAdContent) content).getUrl());
    }

    private void runCreative() {

        Logger.info("ad creative will be run.");
        removeLogo();
        showMraidAd();
    }

    /**
     * Once the two fields are swapped, mraidBanner is the newly loaded ad and mraidBannerSub is
     * the previous one, or null for the first ad. The old view stays attached and runs its hide
     * animation until addLogo removes it.
     */
    private void swapContent() {

        Logger.debug("AdView. swapContent()");

        swapMraidBanners();
        addMraidBanner();
        showContent();

        setState(State.NORMAL);
        // The ready ad is now on screen, so later visibility changes go back to resuming the
        // timer.
        loaded = false;

        if (refreshEnabled) {
            // Each swap starts a full countdown. With the default 20 seconds this is 20000 ms.
            startTimer(refreshIntervalSec * 1000);
        }
    }

    private void swapMraidBanners() {
        MraidView temp = this.mraidBannerSub;
        this.mraidBannerSub = this.mraidBanner;
        this.mraidBanner = temp;
    }

    private void addMraidBanner() {
        if (this.mraidBanner != null) {
            this.addView(this.mraidBanner);
            this.mraidBanner.onAddedToLayout();
            
        }
    }

    /**
     * The new banner runs the show animation, and its end triggers addLogo. At the same moment the
     * outgoing banner runs the hide animation.
     */
    private void showContent() {

        if (this.mraidBanner != null) {
            // If backfill is on and parseColor rejects the colour, the background falls back to
            // transparent. That includes the default "0" set in onDownloaded() when the response has
            // no colour.
            this.mraidBanner.startAnimation(showAnimation);
            if (this.useBackFill == true) {
                try {
                    setBackgroundColor(Color
                            .parseColor(((UrlAdContent) this.content).getBackfillColor()));
                } catch (Exception e) {
                    setBackgroundColor(0);
                    Logger.error("AdView.swapContents, Step3, setBackgroundColor Error : "
                            + e);
                }
            } else {
                setBackgroundColor(0);
            }
        }
        if (this.mraidBannerSub != null) {
            this.mraidBannerSub.startAnimation(hideAnimation);
        }
    }

    /**
     * Copies the view settings into the per-ad config. slotNo is turned into a string, so 2
     * becomes "2".
     */
    private AdViewConfig createViewConfig(Content content) {
        AdViewConfig config = new AdViewConfig();

        config.clientId = clientId;
        config.bypass = content.getBypass();
        config.slotNo = slotNo + "";
        config.testMode = testMode;
        return config;
    }

    private void addLogo() {

        if (this.mraidBanner != null) {

            // Gives the banner a view id, so the RelativeLayout rules below can anchor the logo to
            // the banner's bottom-right corner.
            this.mraidBanner.setId(mraidBanner.hashCode());

            logoView = new LogoView(getContext());
            logoView.setListener(this);
            logoView.setTestMode(this.testMode);
            logoView.setPadding(logoView.dpToPx(15), logoView.dpToPx(15), logoView.dpToPx(5), logoView.dpToPx(5));

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(ALIGN_BOTTOM, this.mraidBanner.hashCode());
            rl.addRule(ALIGN_RIGHT, this.mraidBanner.hashCode());

            this.addView(logoView, rl);
        }

        // After a swap, mraidBannerSub is the outgoing ad. It is detached and released here, once
        // the new ad's show animation has ended.
        if (this.mraidBannerSub != null) {
            try {
            	
            	this.mraidBannerSub.clearAnimation();
                removeView(this.mraidBannerSub);            	
                this.mraidBannerSub.cleanUp();
                this.mraidBannerSub.release();
                this.mraidBannerSub = null;
            } catch (Throwable e) {
                Logger.error("AdView.mAnimationListener.onAnimationEnd(), mMraidBannerSub is null."
                        + e);
            }
        }
    }

    /**
     * Stops the timer and any request in flight, then releases both banners and the logo. Both
     * stopAd and destroyAd use it.
     */
    private void releaseAll() {
        stopTimer();
        cancelDownloader();
        destroyMraidBanner();
        destroyMraidBannerSub();
        removeLogo();
    }

    private void cancelDownloader() {
        if (adDownloader != null) {
            adDownloader.stop();
            adDownloader = null;
        }
    }

    private void destroyMraidBanner() {
        if (this.mraidBanner != null) {
            this.mraidBanner.cleanUp();
            this.mraidBanner.release();
            this.mraidBanner = null;
        }
    }

    private void destroyMraidBannerSub() {
        if (this.mraidBannerSub != null) {
            this.mraidBannerSub.cleanUp();
            this.mraidBannerSub.release();
            this.mraidBannerSub = null;
        }
    }

    private void notifyAdFailed(AdRequest.ErrorCode code) {

        Logger.info("AdListener.onAdFailed(" + code.name() + ") will be called.");
        if (adListener != null) {
            adListener.onAdFailed(code);
        }
    }

    private void notifyAdWillLoad() {

        Logger.info("AdListener.onAdWillLoad() will be called.");
        if (adListener != null) {
            adListener.onAdWillLoad();
        }
    }

    private void notifyAdLoaded() {

        Logger.info("AdListener.onAdLoaded() will be called.");
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    private void notifyAdClicked() {
    	
        Logger.info("AdListener.onAdClicked() will be called.");
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    private void notifyAdResized() {

        Logger.info("AdListener.onAdResized() will be called.");
        if (adListener != null) {
            adListener.onAdResized();
        }
    }

    private void notifyAdExpanded() {

        Logger.info("AdListener.onAdExpanded() will be called.");
        if (adListener != null) {
            adListener.onAdExpanded();
        }
    }

    private void notifyAdResizeClosed() {

        Logger.info("AdListener.onAdResizeClosed() will be called.");
        if (adListener != null) {
            adListener.onAdResizeClosed();
        }
    }

    private void notifyAdExpandClosed() {

        Logger.info("AdListener.onAdExpandClosed() will be called.");
        if (adListener != null) {
            adListener.onAdExpandClosed();
        }
    }

    private void notifyAdPresentScreen() {

        Logger.info("AdListener.onAdPresentScreen() will be called.");
        if (adListener != null) {
            adListener.onAdPresentScreen();
        }
    }

    private void notifyAdDismissScreen() {

        Logger.info("AdListener.onAdDismissScreen() will be called.");
        if (adListener != null) {
            adListener.onAdDismissScreen();
        }
    }

    private void notifyAdLeaveApplication() {

        Logger.info("AdListener.onAdLeaveApplication() will be called.");
        if (adListener != null) {
            adListener.onAdLeaveApplication();
        }
    }

    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * view. Timer callbacks from the Timer thread and loadAd calls both start requests here.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Logger.debug("in AdView.handleMessage() msg : " + msg.what);

            switch (msg.what) {
            case 1: {

                if (state == State.DESTROYED || state == State.STOPED) {
                    Logger.error("AdView.mhandler, adview is destroyed or stoped.");
                    return;
                }

                // Stops the countdown and any earlier request before a new one starts, so only one
                // AdRequestTask is active at a time.
                stopTimer();
                cancelDownloader();

                notifyAdWillLoad();

                // Checked again because the onAdWillLoad listener may have called stopAd or
                // destroyAd.
                if (state == State.DESTROYED || state == State.STOPED) {
                    Logger.error("AdView.mHandler, adview is destroyed or stoped.");
                    return;
                }

                try {
                    adDownloader = new AdRequestTask(getContext(),
                            downloaderListener, clientId, slotNo, testMode, adRequest);
                    adDownloader.execute("");
                } catch (Throwable t) {
                    notifyAdFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
                    Logger.error("AdDownloader exception");
                    Logger.error(t.toString());
                }

                break;
            }
            default: {
                Logger.warn("AdView.mHandler,there is no msg.what..");
            }
            }
        }
    };
	
    private AdDownloadListener downloaderListener = new AdDownloadListener() {
        // Only reports the error. Unlike onNoAd, it does not start the refresh timer.
        public void onFailed(AdRequest.ErrorCode errorCode) {

            if (state == State.DESTROYED) {
                Logger.error("AdView.AdDownloaderListener.onFailed(), already adview is destroyed.");
                return;
            }

            Logger.info("ad is not downloaded.");

            notifyAdFailed(errorCode);
        }

        // No fill clears the banner on screen and its logo, then keeps the refresh cycle going
        // unless the view was stopped in the meantime, including from the onAdFailed listener.
        public void onNoAd() {
            stopTimer();
            removeLogo();
            destroyMraidBanner();

            notifyAdFailed(AdRequest.ErrorCode.NO_FILL);
            if (state == State.DESTROYED || state == State.STOPED) {
                Logger.error("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
                return;
            }

            if (refreshEnabled) {
                startTimer(refreshIntervalSec * 1000);
            }
        }

        public void onDownloaded(int status, Object data) {
            InAppResponse inAppResponse = (InAppResponse) data;

            if (state == State.DESTROYED) {
                Logger.error("AdView.AdDownloaderListener.onFinished(), already adview is destroyed.");
                return;
            }

            // Width and height stay at -1 when the response has no resolution.
            int width = -1, height = -1;
            
            String backfillColor = "0";			

            if (!TextUtils.isEmpty(inAppResponse.c_data.resolution)) {
				
                width = ManifestChecker.getInstance(getContext()).parseWidth(inAppResponse.c_data.resolution);
                height = ManifestChecker.getInstance(getContext()).parseHeight(inAppResponse.c_data.resolution);
            }

            if (!TextUtils.isEmpty(inAppResponse.c_data.backfill_color)) {
                backfillColor = inAppResponse.c_data.backfill_color;
            }

            content = new UrlAdContent(width, height, inAppResponse.c_url);

            if (content != null) {
                ((UrlAdContent) content).setBackfillColor(backfillColor);

                if (!TextUtils.isEmpty(inAppResponse.c_exposure_time)) {
					
                    // Starts from the current interval, so an unparsable value keeps it. A nonzero
                    // result, including that fallback, goes through setRefreshInterval, which
                    // clamps it (for example, "5" becomes 15 seconds) and sets refreshEnabled to
                    // true. "0" leaves the interval as it was.
                    int exposureTime = (int) refreshIntervalSec;
					try {
						exposureTime = Integer.parseInt(inAppResponse.c_exposure_time);
					} catch (Exception e) {
						Logger.error("AdView.AdDownloaderListener.onFinished(), Integer.parseInt(), " );
					}
					
                    content.setExposureTime(exposureTime);

                    if( exposureTime != 0)
                    	setRefreshInterval(exposureTime);
                }

                content.setBypass(inAppResponse.x_bypass);

                notifyAdLoaded();

                // Checked after notifyAdLoaded because the listener may stop or destroy the view
                // before the creative is loaded.
                if (state == State.DESTROYED || state == State.STOPED) {
                    Logger.error("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
                    return;
                }

                runCreative();
            }
        }
    };

    /**
     * Only the pending banner's load counts. A load callback from any other MraidView is reported
     * as INTERNAL_ERROR.
     */
    public void onLoaded(MraidView mraidView) {

        if (state == State.DESTROYED || state == State.STOPED) {
            Logger.error("AdView.mMraidViewListener, adview is destroyed or stoped.");
            return;
        }

        if (mraidBannerSub != null && mraidBannerSub == mraidView) {
            loaded = true;
            doDecisionWhenLoaded();
        } else {
            notifyAdFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Hides the logo and freezes the countdown while the ad is resized. WAITFORCLOSE then makes
     * visibility changes do nothing until onResizeClosed.
     */
    public void onResized(MraidView mraidView) {
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }

        Logger.debug("AdView.onResized() : " + state);
        pauseTimer();
        setState(State.WAITFORCLOSE);

        notifyAdResized();
    }

    public void onExpanded(MraidView mraidView) {
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        Logger.debug("AdView.onExpanded() : " + state);
        pauseTimer();
        setState(State.WAITFORCLOSE);

        notifyAdExpanded();
    }

    public void onClosed(MraidView mraidView) {
    }

    public void onExpandClosed(MraidView mraidView) {
        if (logoView != null) {
            logoView.setVisibility(View.VISIBLE);
        }
        doDecisionWhenClosed();
        notifyAdExpandClosed();
    }

    public void onResizeClosed(MraidView mraidView) {
        if (logoView != null) {
            logoView.setVisibility(View.VISIBLE);
        }
        doDecisionWhenClosed();
        notifyAdResizeClosed();
    }

    public void onClicked(MraidView mraidView) {
    }

    /**
     * Opening a screen from the ad is reported to the listener both as a click and as a
     * present-screen event.
     */
    public void onPresentScreen() {
    	notifyAdClicked();
        notifyAdPresentScreen();
        
    }

    public void onLeaveApplication() {
        notifyAdLeaveApplication();
    }

    public void onDismissScreen() {
        notifyAdDismissScreen();
    }

    /**
     * The terms dialog reuses the present and dismiss notifications, without a click.
     */
    public void onPresentTermsDialog() {
        notifyAdPresentScreen();
    }

    public void onDismissTermsDialog() {
        notifyAdDismissScreen();
    }

    // ADView interface

    /** Request for new ad */
    public final void loadAd() throws Exception {
        Logger.info("AdView.loadAd() is called.");
        loadAd(null);
    }
    
    /**
     * Validates the setup in order and throws Exception at the first failed check. When all checks
     * pass, it posts the request to the handler. It also moves a STOPED view back to NORMAL, but a
     * DESTROYED view can never load again.
     */
    public final void loadAd(AdRequest paramAdRequest) throws Exception {
        Logger.info("AdView.loadAd(adRequest) is called.");

        this.adRequest = paramAdRequest;
        
        // Cleared so that a paused countdown left from an earlier cycle cannot be resumed once
        // this new request starts.
        remainingTime = 0;

        Logger.info("step 1 : check whether adview is destroyed");
        if (state == State.DESTROYED) {
            Logger.debug("AdView.loadAd(), The instance is already destroyed.");
            throw new Exception("The instance is already destroyed.");
        }

        Logger.info("step 2 : check essential permissions");
        if (!ManifestChecker.getInstance(getContext()).hasRequiredPermissions()) {
            Logger.debug("AdView.loadAd(), The required permission is not defined in AndroidManifest.xml.");
            throw new Exception("The required permission is not defined in AndroidManifest.xml.");
        }

        Logger.info("step 3 : check essential activities");
        if (!ManifestChecker.getInstance(getContext()).hasRequiredActivities()) {
            Logger.debug("AdView.loadAd(), The required activity is not defined in AndroidManifest.xml.");
            throw new Exception("The required activity is not defined in AndroidManifest.xml.");
        }

        Logger.info("step 4 : check client id");
        if (!ManifestChecker.getInstance(getContext()).isValidClientId(clientId)) {
            Logger.debug("AdView.loadAd(), The client id is invalid.");
            throw new Exception("The client id is invalid.");
        }

        Logger.info("step 5 : check slot number");
        // 2 is the only slot number accepted.
        if (slotNo != 2) {
            Logger.debug("AdView.loadAd(), The slot no is invalid.");
            throw new Exception("The slot no is invalid.");
        }

        Logger.info("step 6 : check proguard ...");
        if (!ManifestChecker.isProguardSettingValid()) {
             Logger.debug("AdView.loadAd(), The proguard setting is invalid.");
             throw new Exception("The proguard setting is invalid.");
        }

        Logger.info("step 7 : check OS Version ...");
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ){
            Logger.debug("AdView.loadAd(), OS Version is lower than Gingerbread.");
            throw new Exception("OS Version is lower than Gingerbread.");
        }

        setState(State.NORMAL);
        // The request runs from the handler rather than directly, which is the same path a
        // refresh-timer timeout takes.
        handler.sendEmptyMessage(1);
    }

    public void stopAd() {
        Logger.info("AdView.stopAd() is called.");
        if (state == State.DESTROYED) {
            Logger.error("AdView.stopAd, adview is destroyed or stoped.");
            return;
        }

        // STOPED makes the handler and the download and MRAID callbacks return early. loadAd can
        // still restart the view.
        setState(State.STOPED);
        releaseAll();
    }

    public final void destroyAd() {
        Logger.info("AdView.destroyAd() is called.");

        setState(State.DESTROYED);
        releaseAll();

        ManifestChecker.getInstance(getContext()).onAdViewDestroyed();

        // Also removes the views that releaseAll does not detach, such as the banner on screen.
        this.removeAllViews();
    }

    public void setListener(AdListener adListener) {
        Logger.info("AdView.setListener() is called.");
        this.adListener = adListener;
    }
    
    /**
     * Rebuilds both animations. Only the show animation gets animationListener, which drives
     * addLogo.
     */
    public final void setAnimationType(AnimationType animationType) {
   	
        showAnimation = AnimationFactory.createShowAnimation(animationType, animationListener);
        hideAnimation = AnimationFactory.createHideAnimation(animationType, null);
    }
    
    /**
     * Clamps the interval to 15 to 60 seconds, and 0 turns refresh off. For example, 10 becomes
     * 15, 90 becomes 60 and 30 stays 30. A negative value is below 15, so it becomes 15. The new
     * value applies the next time the timer starts.
     */
    public final void setRefreshInterval(long seconds) {
        Logger.info("AdView.setRefreshInterval() is called.");

        if (seconds == 0) {
            refreshEnabled = false;
        } else if (seconds < 15L) {
            refreshEnabled = true;
            Logger.info("AdView.setRefreshInterval() is called. The minimum value is 15 seconds.");
            refreshIntervalSec = 15L;
        } else if (seconds > 60L) {
            refreshEnabled = true;
            Logger.info("AdView.setRefreshInterval() is called. The maximum value is 60 seconds");
            refreshIntervalSec = 60L;
        } else {
            refreshEnabled = true;
            refreshIntervalSec = seconds;
        }
    }

    public final void setClientId(String clientId) {
        Logger.info("AdView.setClientId() is called.");
        this.clientId = clientId;
    }

    /**
     * The value is stored without checks. loadAd rejects anything other than 2.
     */
    public final void setSlotNo(int slotNo) {
        Logger.info("AdView.setSlotNo() is called.");
        this.slotNo = slotNo;
    }

    public final void setUseBackFill(boolean useBackFill) {
        Logger.info("AdView.setUseBackFill() is called.");
        this.useBackFill = useBackFill;
    }

    public void setTestMode(boolean isTestMode) {
        Logger.info("AdView.setTestMode() is called.");

        this.testMode = isTestMode;
    }
}
