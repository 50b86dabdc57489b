/*
 * Shows a draggable floating button inside a host BaseLayout, styled and wired from a JSON config,
 * that snaps to allowed screen edges and fades after a period of inactivity. The constructor
 * creates the button and registers with the shared PositionObservable. init then reads the config,
 * builds a ViewDragHelper and registers this object as the layout's AssistiveTouchListener, after
 * which the layout forwards touch, layout, scroll and attach/detach callbacks here. Position and
 * an "active" flag live in one SharedPreferences file that every instance shares, and when a drag
 * settles every registered instance re-runs restorePosition. init must run before any touch
 * callback, because dragHelper is only created there.
 */
package com.wellebex.frameworkgmu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.widget.BaseLayout;
import com.wellebex.gmubase.widget.EdgeDynamicImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Observer to hear position changes published through PositionObservable, and
 * AssistiveTouchListener to receive the callbacks the host layout forwards.
 */
public class AssistiveTouch implements Observer, AssistiveTouchListener {
    /**
     * Edge names compared against the strings of the config's adsorptionEdges array; any other
     * string in that array is never matched.
     */
    private static final String EDGE_LEFT = "left";
    private static final String EDGE_TOP = "top";
    private static final String EDGE_RIGHT = "right";
    private static final String EDGE_BOTTOM = "bottom";

    /**
     * KEY_ACTIVATE true means the ball is shown at full opacity and a fade countdown should run;
     * the X/Y keys hold the last getX/getY of the button.
     */
    public static final String KEY_ACTIVATE = "KEY_ACTIVATE";
    public static final String KEY_FLOATING_X = "KEY_FLOATING_X";
    public static final String KEY_FLOATING_Y = "KEY_FLOATING_Y";

    /**
     * Defaults before init; margin is given in dp and replaced by the dip2px result in initConfig.
     */
    private double xMargin = 18;
    private double yMargin = 18;
    /**
     * Milliseconds of idle time before the ball fades to alpha.
     */
    private double waitingTime = 5000;
    private double alpha = 0.5;
    private double height = 60;
    private double width = 60;
    private double cornerRadius = 0;
    private String src;
    private String action;
    /**
     * Edge chosen by the last releaseView, or "" when none won; computeScroll reads it after a
     * slide ends to pick the edge animation.
     */
    private String currentEdge = "";
    /**
     * Set when releaseView starts a slide and cleared in computeScroll, so the edge animation and
     * save run once per slide.
     */
    private boolean smoothScroll = false;
    PositionObservable observable = PositionObservable.getInstance();
    private Context context;
    private Handler mainHandler;
    EdgeDynamicImageView floatingBtn;
    BaseLayout floatingDraggedView;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    JSONObject config;
    ViewDragHelper dragHelper;
    /**
     * Null until initConfig; restorePosition and releaseView call contains on it, so init must
     * have run first.
     */
    private ArrayList<String> adsorptionEdges;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    private Handler handler = new Handler();
    /**
     * Fade task: it casts context to Activity to reach the UI thread, then dims the button and
     * stores inactive, so a later restorePosition keeps it dim and does not restart the countdown.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (floatingBtn == null) {
                        return;
                    }
                    floatingBtn.setAlpha((float) alpha);
                    if (editor == null) {
                        return;
                    }
                    editor.putBoolean(KEY_ACTIVATE, false);
                    editor.commit();
                }
            });
        }
    };

    /**
     * The button is only created here; onAttachedToWindow adds it to the layout. The observer
     * stays registered until onDetachedFromWindow.
     */
    public AssistiveTouch(Context context, BaseLayout floatingDraggedView) {
        this.context = context;
        this.mainHandler = new Handler(this.context.getMainLooper());
        floatingBtn = new EdgeDynamicImageView(this.context);
        floatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        this.floatingDraggedView = floatingDraggedView;
        observable.addObserver(AssistiveTouch.this);
        // Fixed file name, so every instance reads and writes the same saved position and active
        // flag.
        sp = this.context.getSharedPreferences("FloatingDraggedView", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * 初始化创建拖拽球
     *
     * @param config 配置信息，包括外观（图标、宽高、边框等）和动作信息。
     */
    public void init(JSONObject config) {
        // Calling init again re-reads the config and replaces dragHelper.
        initConfig(config);
        createDragBall();
    }

    /**
     * Each numeric setting falls back to its default when missing or out of range, e.g.
     * waitingTime -3 becomes 5000, alpha 1.2 becomes 0.5, and margin 0 is kept because the check
     * is >= 0.
     */
    private void initConfig(JSONObject config) {
        this.config = config;
        if (this.config != null) {
            src = this.config.optString("src");
            action = this.config.optString("action");
            waitingTime = this.config.optDouble("waitingTime", 5000) > 0 ? this.config.optDouble("waitingTime", 5000) : 5000;
            alpha = this.config.optDouble("alpha", 0.5);
            if (alpha < 0 || alpha > 1) {
                alpha = 0.5;
            }
            height = this.config.optDouble("height", 60) > 0 ? this.config.optDouble("height", 60) : 60;
            width = this.config.optDouble("width", 60) > 0 ? this.config.optDouble("width", 60) : 60;
            xMargin = this.config.optDouble("margin", 18) >= 0 ? this.config.optDouble("margin", 18) : 18;
            // Only a raw JSON number is accepted, so a string such as "8" gives 0 even though
            // optDouble would parse it.
            if (this.config.opt("cornerRadius") instanceof Number) {
                cornerRadius = this.config.optDouble("cornerRadius", 0);
            } else {
                cornerRadius = 0;
            }
            // An empty array yields an empty, non-null list, so the four-edge default below is
            // skipped and no edge ever matches.
            JSONArray array = this.config.optJSONArray("adsorptionEdges");
            if (array != null) {
                adsorptionEdges = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    adsorptionEdges.add(array.optString(i, ""));
                }
            }
        } else {
            src = null;
            action = null;
            waitingTime = 5000;
            alpha = 0.5;
            height = 60;
            width = 60;
            xMargin = 18;
            cornerRadius = 0;
        }
        // Without an array, all four edges are allowed.
        if (adsorptionEdges == null) {
            adsorptionEdges = new ArrayList<>(4);
            adsorptionEdges.add(EDGE_LEFT);
            adsorptionEdges.add(EDGE_RIGHT);
            adsorptionEdges.add(EDGE_TOP);
            adsorptionEdges.add(EDGE_BOTTOM);
        }
        floatingBtn.setCornerRadius(GmuUtils.dip2px(context, (float) cornerRadius));
        // From here, xMargin and yMargin hold the dip2px result and are compared directly with
        // view pixel coordinates.
        xMargin = GmuUtils.dip2px(context, (float) xMargin);
        yMargin = xMargin;

        // When the context's simple class name is GMUActivity, the image load waits 1000 ms on the
        // main handler; otherwise it loads at once. In both cases a null bitmap hides the button.
        if (!TextUtils.isEmpty(src)) {
            if ("GMUActivity".equals(context.getClass().getSimpleName())) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap ballBg = getBallBg(src);
                        if (ballBg != null) {
                            floatingBtn.setImageBitmap(ballBg);
                        } else {
                            floatingBtn.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                Bitmap ballBg = getBallBg(src);
                if (ballBg != null) {
                    floatingBtn.setImageBitmap(ballBg);
                } else {
                    floatingBtn.setVisibility(View.GONE);
                }
            }
        } else {
            floatingBtn.setVisibility(View.GONE);
        }

    }

    private Bitmap getBallBg(String src) {
        if (src.startsWith("base64://")) {
            return ImageTool.base64ToBitmap(src.substring("base64://".length()));
        }
        return ImageTool.getImageFromGmuIconFolder(context, src);
    }


    /**
     * 激活拖拽球，重置其透明度，取消定时器
     */
    public void activateBall() {
        // Does not reschedule the fade; the STATE_SETTLING branch of the drag callback posts it
        // again after release.
        if (floatingBtn == null) {
            return;
        }
        floatingBtn.setAlpha(1.0f);
        handler.removeCallbacks(runnable);
        if (editor == null) {
            return;
        }
        editor.putBoolean(KEY_ACTIVATE, true);
        editor.commit();
    }

    /**
     * 点击拖拽球，弹出拖拽球配置的action。
     */
    public void showMenuDialog() {
        // An empty action makes a click do nothing.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        GmuManager.getInstance().openGmu(context, action, null, null);
    }

    /**
     * 放置了拖拽球的View发生改变的时候，根据配置重新恢复拖拽球的位置。
     */
    public void restorePosition() {
        // Runs on every forwarded layout pass and whenever PositionObservable notifies.
        if (sp == null || floatingBtn == null) {
            return;
        }
        // -1 marks a position that was never saved; only when both are -1 is a default chosen, in
        // the order right, left, bottom, top.
        float x = sp.getFloat(KEY_FLOATING_X, -1);
        float y = sp.getFloat(KEY_FLOATING_Y, -1);
        if (x == -1 && y == -1) {
            // Example with parent 1080x1920, button 150 and margin 48: x = 1080-150-48 = 882, and
            // y = 1920*2/3 = 1280 in integer arithmetic.
            if (adsorptionEdges.contains(EDGE_RIGHT)) {
                x = floatingDraggedView.getMeasuredWidth() - floatingBtn.getMeasuredWidth() - (float) xMargin;
                y = floatingDraggedView.getMeasuredHeight() * 2 / 3;
            } else if (adsorptionEdges.contains(EDGE_LEFT)) {
                x = (float) xMargin;
                y = floatingDraggedView.getMeasuredHeight() * 2 / 3;
            } else if (adsorptionEdges.contains(EDGE_BOTTOM)) {
                // For top and bottom, the button's left edge, not its centre, sits at half the
                // parent width.
                x = floatingDraggedView.getMeasuredWidth() / 2;
                y = floatingDraggedView.getMeasuredHeight() - floatingBtn.getMeasuredHeight() - (float) yMargin;
            } else if (adsorptionEdges.contains(EDGE_TOP)) {
                x = floatingDraggedView.getMeasuredWidth() / 2;
                y = (float) yMargin;
            } else {
                x = floatingDraggedView.getMeasuredWidth() - floatingBtn.getMeasuredWidth() - (float) xMargin;
                y = floatingDraggedView.getMeasuredHeight() * 2 / 3;
            }
        }
        // Lays the button out directly, bypassing ViewDragHelper, so both views must already be
        // measured.
        floatingBtn.layout((int) x, (int) y, (int) x + floatingBtn.getMeasuredWidth(), (int) y + floatingBtn.getMeasuredHeight());
        // Posted so opacity and the timer are set after the current layout pass. When active, the
        // countdown restarts in full; when inactive, any pending fade is dropped because the ball
        // is already dim.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (floatingBtn == null) {
                    return;
                }
                floatingBtn.setAlpha(sp.getBoolean(KEY_ACTIVATE, false) ?
                        1 : (float) alpha);

                if (sp.getBoolean(KEY_ACTIVATE, false)) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, (long) waitingTime);
                } else {
                    handler.removeCallbacks(runnable);
                }
            }
        });

    }

    /**
     * 保证记录最后一次的坐标位置，以便能恢复上一次的位置。
     */
    void savePosition() {
        // getX/getY include any translation. This runs for every drag step through
        // onViewPositionChanged, so commit writes synchronously on each move.
        if (editor == null || floatingBtn == null) {
            return;
        }
        float x = floatingBtn.getX();
        float y = floatingBtn.getY();
        editor.putFloat(KEY_FLOATING_X, x);
        editor.putFloat(KEY_FLOATING_Y, y);
        editor.commit();
    }


    @Override
    public void update(Observable o, Object arg) {
        restorePosition();
    }

    /**
     * Lazily created shared instance; every AssistiveTouch registers with the same object.
     */
    static class PositionObservable extends Observable {
        static public PositionObservable sInstance = null;

        static public PositionObservable getInstance() {
            if (sInstance == null) {
                sInstance = new PositionObservable();
            }
            return sInstance;
        }

        /**
         * setChanged is required because Observable.notifyObservers does nothing unless the
         * changed flag is set; the notifying instance is notified too.
         */
        public void update() {
            this.setChanged();
            this.notifyObservers();
        }
    }

    /**
     * Each host layout pass re-applies the stored or default position.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        restorePosition();
    }

    /**
     * Saves first, then unregisters and cancels the fade so the task does not run against a
     * detached view.
     */
    @Override
    public void onDetachedFromWindow() {
        savePosition();
        observable.deleteObserver(AssistiveTouch.this);
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onAttachedToWindow() {
        // Width and height are converted from dp. The child is added only when it has no parent,
        // because adding a view that already has one throws. Index -1 appends it on top of the
        // other children.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GmuUtils.dip2px(context, (float) width), GmuUtils.dip2px(context, (float) height));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (floatingBtn.getParent() == null) {
            floatingDraggedView.addView(floatingBtn, -1, lp);
        }
        // Posted so releaseView sees measured sizes and real coordinates; with animation true it
        // jumps to the edge instead of sliding.
        floatingBtn.post(new Runnable() {
            @Override
            public void run() {
                releaseView(floatingBtn, true);
            }
        });
        handler.postDelayed(runnable, (long) waitingTime);
        // Marks the ball active when the context class or its direct superclass has the simple
        // name GMUActivity.
        if (("GMUActivity".equals(context.getClass().getSimpleName())
                || "GMUActivity".equals(context.getClass().getSuperclass().getSimpleName())) &&
                editor != null) {
            editor.putBoolean(KEY_ACTIVATE, true);
            editor.commit();
        }
    }

    private void createDragBall() {
        // Sensitivity 1.0 keeps the helper's default touch slop.
        dragHelper = ViewDragHelper.create(floatingDraggedView, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the button can be captured.
                return (child == floatingBtn);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the button fully inside; with parent height 1920 and button 150, a top of
                // 1800 becomes 1770 and -20 becomes 0.
                if (top > (floatingDraggedView.getHeight() - child.getMeasuredHeight())) {
                    top = floatingDraggedView.getHeight() - child.getMeasuredHeight();
                } else if (top < 0) {
                    top = 0;
                }
                return top;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if (left > (floatingDraggedView.getWidth() - child.getMeasuredWidth())) {
                    left = floatingDraggedView.getWidth() - child.getMeasuredWidth();
                } else if (left < 0) {
                    left = 0;
                }
                return left;
            }

            // A nonzero range lets the helper capture a drag on a clickable child such as this
            // button.
            @Override
            public int getViewVerticalDragRange(View child) {
                return floatingDraggedView.getMeasuredHeight() - child.getMeasuredHeight();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return floatingDraggedView.getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Persists every intermediate position.
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                savePosition();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                super.onViewDragStateChanged(state);
                // Settling begins after release: the fade is scheduled and all registered
                // instances re-run restorePosition.
                if (state == ViewDragHelper.STATE_SETTLING) {
                    handler.postDelayed(runnable, (long) waitingTime);
                    observable.update();
                } else if (state == ViewDragHelper.STATE_DRAGGING) {
                    activateBall();
                    floatingBtn.animReset();
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                //手指松开的时候
                if (releasedChild == floatingBtn) {
                    // Slides rather than jumps.
                    releaseView(releasedChild, false);
                }
            }

        });
        floatingDraggedView.setAssistiveTouchListener(this);
    }

    /**
     * Finds the nearest allowed edge on each axis, then snaps along whichever axis is closer.
     * Example with parent 1080x1920, button 150, margin 48 and release at (200, 900): X picks left
     * at distance 200; Y picks bottom because 900 ≥ 885, at distance 870. Left wins, so X becomes
     * 48.
     */
    private void releaseView(View releasedChild, boolean animation) {
        float currentX = floatingBtn.getX();
        float currentY = floatingBtn.getY();
        float distanceX = Float.MAX_VALUE;
        String edgeXString = "";
        float distanceY = Float.MAX_VALUE;
        String edgeYString = "";
        // If an axis has no allowed edge, its distance stays Float.MAX_VALUE and it can only tie,
        // never win.
        if (adsorptionEdges.contains(EDGE_LEFT) && !adsorptionEdges.contains(EDGE_RIGHT)) {
            distanceX = currentX;
            edgeXString = EDGE_LEFT;
        } else if (!adsorptionEdges.contains(EDGE_LEFT) && adsorptionEdges.contains(EDGE_RIGHT)) {
            distanceX = floatingDraggedView.getMeasuredWidth() - releasedChild.getMeasuredWidth() - currentX;
            edgeXString = EDGE_RIGHT;
        } else if (adsorptionEdges.contains(EDGE_LEFT) && adsorptionEdges.contains(EDGE_RIGHT)) {
            if (currentX < floatingDraggedView.getMeasuredWidth() / 2.0f - releasedChild.getMeasuredWidth() / 2.0f) {
                distanceX = currentX;
                edgeXString = EDGE_LEFT;
            } else {
                distanceX = floatingDraggedView.getMeasuredWidth() - releasedChild.getMeasuredWidth() - currentX;
                edgeXString = EDGE_RIGHT;
            }
        }
        if (adsorptionEdges.contains(EDGE_TOP) && !adsorptionEdges.contains(EDGE_BOTTOM)) {
            distanceY = currentY;
            edgeYString = EDGE_TOP;
        } else if (!adsorptionEdges.contains(EDGE_TOP) && adsorptionEdges.contains(EDGE_BOTTOM)) {
            distanceY = floatingDraggedView.getMeasuredHeight() - releasedChild.getMeasuredHeight() - currentY;
            edgeYString = EDGE_BOTTOM;
        } else if (adsorptionEdges.contains(EDGE_TOP) && adsorptionEdges.contains(EDGE_BOTTOM)) {
            if (currentY < floatingDraggedView.getMeasuredHeight() / 2.0f - releasedChild.getMeasuredHeight() / 2.0f) {
                distanceY = currentY;
                edgeYString = EDGE_TOP;
            } else {
                distanceY = floatingDraggedView.getMeasuredHeight() - releasedChild.getMeasuredHeight() - currentY;
                edgeYString = EDGE_BOTTOM;
            }
        }
        // Equal distances, including both at MAX_VALUE, select no edge.
        if (distanceX < distanceY) {
            currentEdge = edgeXString;
            if (EDGE_LEFT.equals(currentEdge)) {
                currentX = (float) xMargin;
            } else if (EDGE_RIGHT.equals(currentEdge)) {
                currentX = floatingDraggedView.getMeasuredWidth() - releasedChild.getMeasuredWidth() - (float) xMargin;
            }
        } else if (distanceX > distanceY) {
            currentEdge = edgeYString;
            if (EDGE_TOP.equals(currentEdge)) {
                currentY = (float) yMargin;
            } else if (EDGE_BOTTOM.equals(currentEdge)) {
                currentY = floatingDraggedView.getMeasuredHeight() - releasedChild.getMeasuredHeight() - (float) yMargin;
            }
        } else {
            currentEdge = "";
        }
        // Independently of the edge, keeps the button at least one margin inside; e.g. x 10
        // becomes 48, and abuts forces a slide even without an edge.
        boolean abuts = false;
        if (currentX < xMargin) {
            abuts = true;
            currentX = (float) xMargin;
        } else if (currentX > (floatingDraggedView.getMeasuredWidth() - xMargin - releasedChild.getMeasuredWidth())) {
            abuts = true;
            currentX = (float) (floatingDraggedView.getMeasuredWidth() - xMargin - releasedChild.getMeasuredWidth());
        }

        if (currentY < yMargin) {
            abuts = true;
            currentY = (float) yMargin;
        } else if (currentY > (floatingDraggedView.getMeasuredHeight() - releasedChild.getMeasuredHeight() - yMargin)) {
            abuts = true;
            currentY = (float) (floatingDraggedView.getMeasuredHeight() - releasedChild.getMeasuredHeight() - yMargin);
        }
        if (!currentEdge.isEmpty()) {
            // The attach path jumps and animates at once; the release path slides and leaves the
            // animation and save to computeScroll.
            if (animation) {
                releasedChild.layout((int) currentX, (int) currentY, (int) currentX + releasedChild.getMeasuredWidth(), (int) currentY + releasedChild.getMeasuredHeight());
                if (EDGE_LEFT.equals(currentEdge)) {
                    floatingBtn.animLeft();
                } else if (EDGE_RIGHT.equals(currentEdge)) {
                    floatingBtn.animRight();
                } else if (EDGE_TOP.equals(currentEdge)) {
                    floatingBtn.animTop();
                } else if (EDGE_BOTTOM.equals(currentEdge)) {
                    floatingBtn.animBottom();
                }
                savePosition();
            } else {
                smoothScroll = true;
                // smoothSlideViewTo only moves the view while computeScroll keeps calling
                // continueSettling; invalidate starts that cycle.
                dragHelper.smoothSlideViewTo(releasedChild, (int) currentX, (int) currentY);
                floatingDraggedView.invalidate();
            }
        } else if (abuts) {
            smoothScroll = true;
            dragHelper.smoothSlideViewTo(releasedChild, (int) currentX, (int) currentY);
            floatingDraggedView.invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Forwarded from the host layout's interception hook.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true makes the host consume every event it forwards.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling advances one step, and invalidate requests the next frame. Once
        // settling ends after a release slide, the edge animation plays once and the final spot is
        // saved.
        if (dragHelper.continueSettling(true)) {
            floatingDraggedView.invalidate();
        } else if (smoothScroll) {
            smoothScroll = false;
            if (EDGE_LEFT.equals(currentEdge)) {
                floatingBtn.animLeft();
            } else if (EDGE_RIGHT.equals(currentEdge)) {
                floatingBtn.animRight();
            } else if (EDGE_TOP.equals(currentEdge)) {
                floatingBtn.animTop();
            } else if (EDGE_BOTTOM.equals(currentEdge)) {
                floatingBtn.animBottom();
            }
            savePosition();
        }

    }

    @Override
    public void hiddenDragBall() {
        if (floatingBtn != null) {
            floatingBtn.setVisibility(View.GONE);
            floatingDraggedView.setAssistiveTouchListener(null);
        }
    }

    @Override
    public void showDragBall() {
        if (floatingBtn != null) {
            floatingBtn.setVisibility(View.VISIBLE);
            floatingDraggedView.setAssistiveTouchListener(this);
        }
    }
}
