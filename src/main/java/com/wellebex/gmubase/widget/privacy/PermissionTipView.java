/*
 * Shows a permission guidance panel as a separate window added through the hosting Activity's
 * WindowManager, and later removes it. show and dismiss both post their work to the main-thread
 * Looper, so either may be called from any thread. They share the inflated view through a field.
 * The panel shows the app's own label and icon, looked up through PackageManager. Its two buttons
 * forward clicks to the caller's IOverlayPermissionCallBack. Nothing appears unless the
 * constructor received an Activity context.
 */
package com.wellebex.gmubase.widget.privacy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.gmubase.R;

/**
 * 悬浮窗的权限引导页面
 */
public class PermissionTipView {
    /**
     * Used to inflate the layout and, when it is an Activity, to reach the WindowManager that
     * hosts the panel.
     */
    private Context mContext;
    /**
     * Set on the main thread by show and cleared by dismiss; null means no panel has been added or
     * it has already been removed.
     */
    private View view;

    public PermissionTipView(Context context) {
        this.mContext = context;
    }

    /**
     * resId must name a layout that contains the permission_overlay icon, title, quit and next
     * views, because each is used without a null check. callBack may be null, in which case both
     * buttons do nothing. A second show overwrites the field, so dismiss then removes only the
     * latest view.
     */
    public void show(final int resId, final IOverlayPermissionCallBack callBack) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @SuppressLint("InflateParams")
            @Override
            public void run() {
                // Inflated without a parent, so the root's own layout params are dropped and the
                // window size comes only from windowParams below.
                view = LayoutInflater.from(mContext).inflate(resId, null, false);
                // Only an Activity supplies the WindowManager used here; with any other context
                // the view is inflated and stored but never added.
                if (view != null && mContext instanceof Activity) {
                    ImageView iconView = view.findViewById(R.id.permission_overlay_icon);
                    TextView titleView = view.findViewById(R.id.permission_overlay_title);
                    Button quiteBtn = view.findViewById(R.id.permission_overlay_quitbtn);
                    Button nextBtn = view.findViewById(R.id.permission_overlay_nextbtn);

                    Drawable icon = getDrawable(mContext);
                    if (icon != null) {
                        iconView.setImageDrawable(icon);
                    }

                    String appName = getAppName(mContext);
                    if (appName != null) {
                        // When the label lookup fails and returns null, the layout's default title
                        // stays.
                        titleView.setText(appName + "需要您以下权限");

                    }

                    quiteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callBack != null) {
                                callBack.onQuit();
                            }
                        }
                    });

                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callBack != null) {
                                callBack.onNext();
                            }
                        }
                    });

                    Activity activity = (Activity) mContext;
                    WindowManager windowManager = activity.getWindowManager();
                    // The three arguments are width 1000, height 256 and type TYPE_APPLICATION,
                    // in that constructor order, so the window is 1000 by 256 pixels rather than
                    // wrapping its content.
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(1000, 256, WindowManager.LayoutParams.TYPE_APPLICATION);
                    // API 28 added the display-cutout mode; short-edges lets the window extend
                    // into a cutout on the screen's short edges.
                    if (Build.VERSION.SDK_INT >= 28) {
                        windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }

                    //添加悬浮窗的视图
                    windowManager.addView(view, windowParams);
                }
            }
        });
    }

    /**
     * 关闭页面
     */
    public void dismiss() {
        if (view != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Goes to the same main-thread queue as show, so a dismiss issued right after show
            // runs after the view has been added.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because an earlier posted dismiss may
                    // already have cleared the field.
                    if (view == null) {
                        return;
                    }
                    if (view.getContext() != null && view.getContext() instanceof Activity) {
                        Activity activity = (Activity) view.getContext();
                        WindowManager manager = activity.getWindowManager();
                        // Removes the view synchronously through the Activity it was inflated
                        // with, which is the one whose WindowManager added it.
                        manager.removeViewImmediate(view);
                    }

                    view = null;
                }
            });
        }
    }

    /**
     * 获取app名称
     *
     * @param ctx 上下文
     * @return 名称
     */
    public synchronized String getAppName(Context ctx) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            // Resolves the application label as shown in the launcher; any exception, such as an
            // unknown package, is printed and turns into null.
            return packageManager.getPackageInfo(ctx.getPackageName(), 0).applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the app icon, or null when the package lookup throws NameNotFoundException; show
     * then keeps the layout's default image.
     */
    public synchronized Drawable getDrawable(Context context) {
        Drawable btnImage = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo mApplicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            btnImage = pm.getApplicationIcon(mApplicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return btnImage;
    }
}
