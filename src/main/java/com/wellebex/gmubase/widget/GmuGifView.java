/*
 * Plays an animated GIF decoded into an android.graphics.Movie from a raw resource, a file path or
 * a stream. Each onDraw draws one frame and, while playing and visible, schedules the next draw,
 * which forms the animation loop. Sizing depends on scaleType: at -1 the view measures itself as
 * the movie scaled down uniformly to fit and centres it; otherwise it takes the resolved size and
 * setScaleWithMode computes per-axis scale and offset. Frame time is uptime since movieStart
 * modulo duration, and pause/play freeze and restore that time so playback resumes on the same
 * frame.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * GIF格式图片播放控件
 */
public class GmuGifView extends View {
    /**
     * Codes passed to setScaleType and switched on in setScaleWithMode; any other value except -1
     * takes the default branch, which behaves like FIT_CENTER.
     */
    public static final int MATRIX = 0;
    public static final int FIT_XY = 1;
    public static final int FIT_START = 2;
    public static final int FIT_END = 4;
    public static final int FIT_CENTER = 3;
    public static final int CENTER = 5;
    public static final int CENTER_CROP = 6;
    public static final int CENTER_INSIDE = 7;
    /**
     * 默认播放时长
     */
    private final int DEFAULT_MOVIE_VIEW_DURATION = 1000;
    private int movieMovieResourceId;
    final int buffersize = 16 * 1024;
    private String movieFilePath = "";
    /**
     * Gates invalidateView; refreshed by onLayout and the three visibility callbacks.
     */
    private boolean isVisible = true;
    /**
     * 用来处理播放的类
     */
    private Movie movie;
    /**
     * Scale and offset used by drawMovieFrame only when scaleType is not -1; written by
     * setScaleWithMode.
     */
    private float mScaleX;
    private float mScaleY;
    private float mLeft;
    private float mTop;
    /**
     * Uniform scale, and with movieLeft/movieTop the centring offset, used only in the scaleType
     * -1 mode.
     */
    private float movieScale;
    /**
     * 0 means not started yet; the first updateAnimationTime call sets it to the current uptime.
     */
    private long movieStart;
    private int currentAnimationTime;
    private float movieLeft;
    private float movieTop;
    private int movieMeasuredMovieWidth;
    private int movieMeasuredMovieHeight;
    /**
     * -1 selects the self-sizing mode in onMeasure, onLayout and drawMovieFrame.
     */
    private int scaleType = -1;
    private volatile boolean isPaused;
    private Context context;

    public GmuGifView(Context context) {
        super(context);
        this.context = context;
        init(context, null, -1);
    }

    public GmuGifView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs, -1);
    }

    public GmuGifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs, defStyleAttr);
    }

    public int getMovieMovieResourceId() {
        return this.movieMovieResourceId;
    }

    public void setMovieMovieResourceId(int id) {
        this.movieMovieResourceId = id;
        // If decoding fails the movie becomes null and the view measures at its suggested minimum
        // size and draws nothing.
        this.movie = Movie.decodeStream(this.context.getResources().openRawResource(id));
        requestLayout();
    }

    public String getMovieFilePath() {
        return this.movieFilePath;
    }

    /**
     * 设置SD卡上的文件路径，通过File获取
     *
     * @param path SD卡的path
     */
    public boolean setMovieFilePath(String path) {
        File file = new File(path);
        // A missing file returns false and leaves the path and movie unchanged.
        if (!file.exists()) {
            return false;
        }

        // The path is stored before decoding, so it is kept even when decoding then fails.
        this.movieFilePath = path;
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file), buffersize);
            // Marking with the buffer size lets a reset on this stream rewind up to 16 KB of
            // already-read data.
            stream.mark(buffersize);

            this.movie = Movie.decodeStream(stream);
            if (this.movie != null)
                requestLayout();
            else {
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns layout params sized to the movie's own pixel size for a FrameLayout parent, or null
     * when decoding fails; the caller applies them.
     */
    public FrameLayout.LayoutParams setImage(InputStream in) {
        this.movie = Movie.decodeStream(in);
        FrameLayout.LayoutParams params = null;
        if (this.movie != null) {
            params = new FrameLayout.LayoutParams(this.movie.width(), this.movie.height());
            requestLayout();
        }
        return params;
    }

    /**
     * Same as setImage, but the params suit a RelativeLayout parent.
     */
    public RelativeLayout.LayoutParams setImage4RelativeLayout(InputStream in) {
        this.movie = Movie.decodeStream(in);
        RelativeLayout.LayoutParams params = null;
        if (this.movie != null) {
            params = new RelativeLayout.LayoutParams(this.movie.width(), this.movie.height());
            requestLayout();
        }
        return params;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public void setPaused(boolean paused) {
        this.isPaused = paused;
    }

    /**
     * 初始化
     *
     * @param paramContext Context
     * @param paramAttrs   AttributeSet
     * @param paramInt     int
     */
    private void init(Context paramContext, AttributeSet paramAttrs, int paramInt) {
        // Movie frames are drawn through a software layer rather than a hardware-accelerated
        // canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setScaleType(int type) {
        // Relayout is needed because scaleType selects the branch taken in onMeasure and onLayout.
        this.scaleType = type;
        requestLayout();
    }

    public void play() {
        if (this.isPaused) {
            this.isPaused = false;
            // Shifts the start back by the frozen frame time: frozen at 300 ms with uptime now
            // 10,000 gives movieStart 9,700, so the next frame computes 300 and continues from
            // there.
            this.movieStart = (SystemClock.uptimeMillis() - this.currentAnimationTime);
            invalidate();
        }
    }

    public void pause() {
        if (!this.isPaused) {
            // currentAnimationTime keeps its last value, so onDraw redraws that same frame without
            // advancing or scheduling more draws.
            this.isPaused = true;
            invalidate();
        }
    }

    /**
     * 计算测量Movie
     *
     * @param widthMeasureSpec  int
     * @param heightMeasureSpec int
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.movie != null) {
            int width;
            int height;
            if (this.scaleType == -1) {
                width = this.movie.width();
                height = this.movie.height();
                float maxScaleW = 1.0F;
                // An UNSPECIFIED spec imposes no limit, so that axis keeps a shrink factor of 1.
                if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                    int maximumWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                    if (width > maximumWidth) {
                        maxScaleW = width * 1.0F / maximumWidth;
                    }

                }

                float maxScaleH = 1.0F;
                if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                    int maximumHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                    if (height > maximumHeight) {
                        maxScaleH = height * 1.0F / maximumHeight;
                    }
                }

                // The larger shrink factor wins so both axes fit; factors are at least 1, so the
                // movie is never enlarged. Example: movie 400x200 with width at most 200 and
                // height at most 1000 gives factors 2 and 1, scale 0.5 and a measured size of
                // 200x100.
                this.movieScale = (1.0F / Math.max(maxScaleW, maxScaleH));
                this.movieMeasuredMovieWidth = ((int) (width * this.movieScale));
                this.movieMeasuredMovieHeight = ((int) (height * this.movieScale));
                setMeasuredDimension(this.movieMeasuredMovieWidth, this.movieMeasuredMovieHeight);
            } else {
                // The scale type fits the movie into whatever size this gives: the exact size, or
                // the movie's own size within an AT_MOST limit.
                setMeasuredDimension(resolveSize(this.movie.width(), widthMeasureSpec),
                        resolveSize(this.movie.height(), heightMeasureSpec));
            }
        } else {
            // Without a movie the view takes only its suggested minimum size.
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.scaleType == -1) {
            // Centres the measured movie inside the actual size, which can differ from the
            // measured one; for a width of 300 and a movie width of 200 the left offset is 50.
            this.movieLeft = ((getWidth() - this.movieMeasuredMovieWidth) / 2.0F);
            this.movieTop = ((getHeight() - this.movieMeasuredMovieHeight) / 2.0F);
            this.isVisible = (getVisibility() == View.VISIBLE);
        } else {
            if (this.movie != null) {
                // Scale and offset are recomputed on every layout from the current view and movie
                // sizes.
                setScaleWithMode(getWidth(), getHeight(), this.movie.width(), this.movie.height(), this.scaleType);
            }
            this.isVisible = (getVisibility() == View.VISIBLE);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        if (this.movie != null) {
            // While playing, each draw advances time and requests the next draw; when paused, the
            // frozen frame is drawn once.
            if (!this.isPaused) {
                updateAnimationTime();
                drawMovieFrame(paramCanvas);
                invalidateView();
            } else {
                drawMovieFrame(paramCanvas);
            }
        }
    }

    private void invalidateView() {
        // No further frames are requested while the view is not visible; the visibility callbacks
        // call this again to restart the loop.
        if (this.isVisible)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From API 16 the redraw is posted for the next animation frame instead of
                // invalidating immediately.
                postInvalidateOnAnimation();
            } else
                invalidate();
    }

    /**
     * 更新时间
     */
    private void updateAnimationTime() {
        long systemTime = SystemClock.uptimeMillis();
        if (this.movieStart == 0L) {
            this.movieStart = systemTime;
        }
        int duration = this.movie == null ? 0 : this.movie.duration();
        if (duration == 0) {
            duration = DEFAULT_MOVIE_VIEW_DURATION;
        }
        // Elapsed time wraps around the duration: a duration of 800 with 2,050 ms elapsed gives
        // frame time 450.
        this.currentAnimationTime = ((int) ((systemTime - this.movieStart) % duration));
    }

    private void drawMovieFrame(Canvas paramCanvas) {
        if (this.movie != null) {
            this.movie.setTime(this.currentAnimationTime);
        }
        paramCanvas.save();
        if (this.scaleType != -1) {
            // The canvas is scaled first, so the pixel offsets are divided by the scale to land at
            // the intended position: an mLeft of 50 at scale 2 draws at 25 scaled units, which is
            // 50 pixels.
            paramCanvas.scale(this.mScaleX, this.mScaleY);
            if (this.movie != null) {
                this.movie.draw(paramCanvas, this.mLeft / this.mScaleX, this.mTop / this.mScaleY);
            }
        } else {
            paramCanvas.scale(this.movieScale, this.movieScale);
            if (this.movie != null) {
                this.movie.draw(paramCanvas, this.movieLeft / this.movieScale, this.movieTop / this.movieScale);
            }
        }
        paramCanvas.restore();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // 1 is View.SCREEN_STATE_ON, so turning the screen off stops the redraw loop.
        this.isVisible = (screenState == 1);
        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // 0 is View.VISIBLE; the value refers to changedView, which may be an ancestor of this
        // view.
        this.isVisible = (visibility == 0);
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.isVisible = (visibility == 0);
        invalidateView();
    }

    private void setScaleWithMode(int vw, int vh, int dw, int dh, int scaleType) {
        float hRatio;
        float wRatio;
        // hRatio holds view width over movie width and wRatio view height over movie height;
        // fitHorizontal is true when the view is relatively wider than the movie.
        hRatio = vw * 1.0F / dw;
        wRatio = vh * 1.0F / dh;
        boolean fitHorizontal = hRatio > wRatio;
        this.scaleType = scaleType;
        switch (scaleType) {
            case CENTER:
                this.mScaleX = 1.0F;
                this.mScaleY = 1.0F;
                // The integer division truncates before conversion to float: (301 - 100) / 2 gives
                // 100.
                this.mLeft = ((vw - dw) / 2);
                this.mTop = ((vh - dh) / 2);
                break;
            case CENTER_CROP:
                // Takes the larger ratio so the movie covers the view and overflows on one axis: a
                // 300x200 view with a 100x100 movie gives scale 3, mLeft 0 and mTop -50.
                this.mScaleX = (this.mScaleY = fitHorizontal ? hRatio : wRatio);
                if (fitHorizontal) {
                    this.mLeft = 0.0F;
                    this.mTop = ((vh - this.mScaleY * dh) / 2.0F);
                } else {
                    this.mTop = 0.0F;
                    this.mLeft = ((vw - this.mScaleX * dw) / 2.0F);
                }
                break;
            case CENTER_INSIDE:
                // Shrinks like FIT_CENTER only when the movie exceeds the view on some axis;
                // otherwise it is drawn unscaled and centred.
                if ((hRatio < 1.0F) || (wRatio < 1.0F)) {
                    this.mScaleX = (this.mScaleY = fitHorizontal ? wRatio : hRatio);
                    if (fitHorizontal) {
                        this.mTop = 0.0F;
                        this.mLeft = ((vw - this.mScaleX * dw) / 2.0F);
                    } else {
                        this.mLeft = 0.0F;
                        this.mTop = ((vh - this.mScaleY * dh) / 2.0F);
                    }
                } else {
                    this.mScaleX = 1.0F;
                    this.mScaleY = 1.0F;
                    this.mLeft = ((vw - dw) / 2);
                    this.mTop = ((vh - dh) / 2);
                }
                break;
            case FIT_CENTER:
                // Takes the smaller ratio so the whole movie fits: a 300x200 view with a 100x100
                // movie gives scale 2, mLeft 50 and mTop 0.
                this.mScaleX = (this.mScaleY = fitHorizontal ? wRatio : hRatio);
                if (fitHorizontal) {
                    this.mTop = 0.0F;
                    this.mLeft = ((vw - this.mScaleX * dw) / 2.0F);
                } else {
                    this.mLeft = 0.0F;
                    this.mTop = ((vh - this.mScaleY * dh) / 2.0F);
                }
                break;
            case FIT_END:
                this.mScaleX = (this.mScaleY = fitHorizontal ? wRatio : hRatio);
                if (fitHorizontal) {
                    // The leftover space is placed before the movie, pushing it against the right
                    // or bottom edge.
                    this.mLeft = (vw - dw * this.mScaleX);
                    this.mTop = 0.0F;
                } else {
                    this.mLeft = 0.0F;
                    this.mTop = (vh - dh * this.mScaleY);
                }
                break;
            case FIT_START:
                // The fitted movie is anchored at the top-left corner.
                this.mTop = 0.0F;
                this.mLeft = 0.0F;
                this.mScaleX = (this.mScaleY = fitHorizontal ? wRatio : hRatio);
                break;
            case FIT_XY:
                // The axes are scaled independently, so the movie fills the view exactly and its
                // aspect ratio can change.
                this.mScaleX = hRatio;
                this.mScaleY = wRatio;
                this.mTop = 0.0F;
                this.mLeft = 0.0F;
                break;
            case MATRIX:
                this.mLeft = 0.0F;
                this.mTop = 0.0F;
                this.mScaleY = 1.0F;
                this.mScaleX = 1.0F;
                break;
            default:
                // Unknown codes get the same result as FIT_CENTER.
                this.mScaleX = (this.mScaleY = fitHorizontal ? wRatio : hRatio);
                if (fitHorizontal) {
                    this.mTop = 0.0F;
                    this.mLeft = ((vw - this.mScaleX * dw) / 2.0F);
                } else {
                    this.mLeft = 0.0F;
                    this.mTop = ((vh - this.mScaleY * dh) / 2.0F);
                }
        }
    }
}
