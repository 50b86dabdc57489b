/*
 * Shows a scan line that slides down the finder area. The view inflates its layout, then runs a
 * TranslateAnimation that moves the line from 0 to GmuUtils.dip2px of 350 over 2.5 s at a constant
 * speed, restarting forever. drawViewfinder shows and restarts the line, cleanCanvas stops and
 * hides it, and destroyView cancels the animation.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

public final class MutiViewfinderView extends LinearLayout {

	private GMUScanConfig gmuScanConfig;

	private Context context;

	private ImageView scanLineImageView;

	private TranslateAnimation anim;

	/**
	 * This constructor does not inflate the layout, so scanLineImageView stays null;
	 * drawViewfinder and cleanCanvas check for that.
	 */
	public MutiViewfinderView(Context context) {
		super(context);
	}

	public MutiViewfinderView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();

	}
	public void setScanConfig(GMUScanConfig config) {
		this.gmuScanConfig = config;
	}

	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.scanning_gmu_multi_finer_view, this);
		scanLineImageView = (ImageView) findViewById(R.id.scanLine);
		scanLineImageView.setVisibility(View.VISIBLE);

		startAnim();
	}

	private void startAnim() {
		// Returns early while an animation is still running, so repeated drawViewfinder calls do
		// not jump the line back to the top.
		if (anim != null && (anim.hasStarted() && !anim.hasEnded())){
			return;
		}
		ScreenUtils.getScreenWidth(getContext());
		float scan_line_top = (float) 0 + GmuUtils.dip2px(getContext(), 350);
		anim = new TranslateAnimation(0,0,0,scan_line_top);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		anim.setDuration(2500L);
		anim.setInterpolator(new LinearInterpolator());

		scanLineImageView.setAnimation(anim);
		anim.startNow();

	}

	private void stopAnim() {
		// Acts only on a running animation. It also detaches the animation from the image so a
		// hidden line holds no animation.
		if (anim != null && (anim.hasStarted() && !anim.hasEnded())) {
			anim.cancel();
			scanLineImageView.setAnimation(null);
		}
	}

	public void drawViewfinder() {
		if (scanLineImageView != null){
			scanLineImageView.setVisibility(View.VISIBLE);
			startAnim();
		}
	}

	public void cleanCanvas() {
		if (scanLineImageView != null){
			stopAnim();
			scanLineImageView.setVisibility(View.GONE);
		}
	}

	public void destroyView(){
		if (anim != null){
			anim.cancel();
			anim = null;
		}
	}

}
