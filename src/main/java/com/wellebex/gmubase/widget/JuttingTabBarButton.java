package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.ResUtil;

import java.util.HashMap;

public class JuttingTabBarButton extends RelativeLayout {
    private ImageView mImage;
    private TextView mText;
    private HashMap<Integer, Animation[][]> mButtonAnimations =
            new HashMap<Integer, Animation[][]>();
    /**
     * Only rows 0 and 1 are ever read; a table with fewer than two rows disables both
     * performAnimation methods.
     */
    private Animation[][] mAnimations;
    /**
     * Remembers which row ran last by reference identity, which decides the next toggle and the
     * early returns.
     */
    private Animation[] mCurrentAnim;

    public JuttingTabBarButton(Context context) {
        this(context, null);
    }

    public JuttingTabBarButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setId(ResUtil.generateId());
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImage.setId(ResUtil.generateId());
        mText = new TextView(context);
        mText.setId(ResUtil.generateId());
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // The text is bottom-aligned at its wrapped height, and the icon fills the remaining space
        // above it through the ABOVE rule.
        addView(mText, params);
        params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(ABOVE, mText.getId());
        params.addRule(CENTER_HORIZONTAL);
        addView(mImage, params);
        mText.setGravity(Gravity.CENTER);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mText.setEllipsize(TextUtils.TruncateAt.END);
        mText.setTypeface(Typeface.DEFAULT);
        mText.setSingleLine();
        mText.setPadding(0, 0, 0, 0);
    }

    public void setImageDrawable(Drawable drawable) {
        // The call is ignored while the icon is not VISIBLE, so a hidden icon keeps its previous
        // drawable.
        if (mImage != null && mImage.getVisibility() == View.VISIBLE) {
            mImage.setImageDrawable(drawable);
        }
    }

    public void setText(String s) {
        if (mText != null && mText.getVisibility() == View.VISIBLE) {
            mText.setText(s);
        }
    }

    public ImageView getImage() {
        return mImage;
    }

    public TextView getText() {
        return mText;
    }

    public void setButtonAnimation(Animation[][] animations) {
        mAnimations = animations;
    }

    public Animation[][] getButtonAnimation() {
        return mAnimations;
    }

    public void removeButtonAnimation() {
        mAnimations = null;
    }

    public void performAnimation() {
        if (mAnimations == null) {
            return;
        }

        if (mAnimations.length <= 1) {
            return;
        }

        // Row 0 switches to row 1 and row 1 to row 0; on the first call, or after the table is
        // replaced, no row matches and row 0 is chosen.
        if (mAnimations[0] == mCurrentAnim) {
            mCurrentAnim = mAnimations[1];
        } else if (mAnimations[1] == mCurrentAnim) {
            mCurrentAnim = mAnimations[0];
        } else {
            mCurrentAnim = mAnimations[0];
        }

        // A null row stops here, but mCurrentAnim has already been updated, so the next toggle
        // continues from it.
        if (mCurrentAnim == null) {
            return;
        }

        int len = mCurrentAnim.length;
        // Passing false lets each child animation keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setRepeatMode(0);
        // fillAfter leaves the icon in its final transformed state after the set ends.
        animationSet.setFillAfter(true);
        for (int i = 0; i < len; i++) {
            animationSet.addAnimation(mCurrentAnim[i]);
        }

        // An empty row starts nothing.
        if (animationSet.getAnimations() == null || animationSet.getAnimations().size() == 0) {
            return;
        }

        mImage.setAnimation(animationSet);
        mImage.startAnimation(animationSet);
    }

    public void performAnimation(boolean isCurrent) {
        if (mAnimations == null) {
            return;
        }

        if (mAnimations.length <= 1) {
            return;
        }

        // Repeated calls for the same state return early, so an animation already shown is not
        // restarted.
        if (isCurrent) {
            if (mAnimations[0] == mCurrentAnim) {
                return;
            }

            // The current tab uses row 0, and any other tab uses row 1.
            mCurrentAnim = mAnimations[0];
        } else {
            if (mAnimations[1] == mCurrentAnim) {
                return;
            }

            mCurrentAnim = mAnimations[1];
        }

        if (mCurrentAnim == null) {
            return;
        }

        int len = mCurrentAnim.length;
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setRepeatMode(0);
        animationSet.setFillAfter(true);
        for (int i = 0; i < len; i++) {
            animationSet.addAnimation(mCurrentAnim[i]);
        }

        if (animationSet.getAnimations() == null || animationSet.getAnimations().size() == 0) {
            return;
        }

        mImage.setAnimation(animationSet);
        mImage.startAnimation(animationSet);
    }
}
