/*
 * Sets a looping ping-pong frame animation, built from drawables named jy_nod_1 to jy_nod_12 in
 * the app's own package, as the view's background; every constructor runs the same setup, so views
 * made in code and views inflated from layout look alike.
 */
package com.dalvavex.sdk.live.widget.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("ViewConstructor")
public class NodView extends View {

    public NodView(Context context) {
        super(context);
        initBackground(context);
    }

    public NodView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    public NodView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground(context);
    }

    public NodView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBackground(context);
    }

    private void initBackground(Context context){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);
        // Frames are looked up by name at runtime; a missing name yields id 0, which getDrawable
        // rejects with an exception. Each frame shows for 100 ms.
        for (int i = 1; i <= 12; i++) {
            int drawable_id = context.getResources().getIdentifier("jy_nod_" + i, "drawable", context.getPackageName());
            animationDrawable.addFrame(context.getResources().getDrawable(drawable_id), 100);
        }
        // The way back plays 11 down to 2, so neither end frame repeats when the loop wraps to
        // frame 1: 22 frames, 2.2 seconds per cycle.
        for (int i = 11; i > 1; i--) {
            int drawable_id = context.getResources().getIdentifier("jy_nod_" + i, "drawable", context.getPackageName());
            animationDrawable.addFrame(context.getResources().getDrawable(drawable_id), 100);
        }
        setBackground(animationDrawable);
    }
}
