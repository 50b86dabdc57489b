package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

/**
 * Marks each code found in a frame with a point; with several codes the user taps the one to take.
 */
public class ScanResultPointView extends FrameLayout {

    public interface OnResultPointClickListener {
        void onPointClick(String result);

        void onCancel();
    }

    private final FrameLayout pointRoot;
    private final TextView resultTip;
    private GMUScanConfig scanConfig;
    private OnResultPointClickListener onResultPointClickListener;

    public ScanResultPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.scanning_gmu_result_point_view, this);
        pointRoot = (FrameLayout) findViewById(R.id.fl_result_point_root);
        resultTip = (TextView) findViewById(R.id.scan_result_tip);
        findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onResultPointClickListener != null) {
                    onResultPointClickListener.onCancel();
                }
            }
        });
    }

    public void setScanConfig(GMUScanConfig scanConfig) {
        this.scanConfig = scanConfig;
    }

    public void setOnResultPointClickListener(OnResultPointClickListener listener) {
        onResultPointClickListener = listener;
    }

    /**
     * @param frameWidth  width of the frame the results' points are in
     * @param frameHeight its height
     */
    public void showResult(Result[] results, int frameWidth, int frameHeight) {
        // Markers of an earlier frame are cleared first.
        pointRoot.removeAllViews();
        // More than one code switches to the multi-point image and shows the hint for choosing.
        boolean multi = results.length > 1;
        for (final Result result : results) {
            ResultPoint[] points = result.getResultPoints();
            // A result without points cannot be placed and gets no marker.
            if (points == null || points.length == 0) {
                continue;
            }
            float x = 0;
            float y = 0;
            for (ResultPoint point : points) {
                // The marker goes at the mean of the result points: for (10,10), (50,10) and
                // (10,50) the centre is (23.3, 23.3).
                x += point.getX() / points.length;
                y += point.getY() / points.length;
            }
            ImageView pointView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.scanning_gmu_result_point_item_view, pointRoot, false);
            // scanConfig must have been set through setScanConfig() before showResult.
            pointView.setImageResource(multi ? scanConfig.getResultMultiPointImage() : scanConfig.getResultSinglePointImage());
            // Measured now so its size is known for centring before layout.
            pointView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Scales frame coordinates to this view: x 540 of a 1080-wide frame lands at 360 in a
            // 720-wide view, then moves left by half the marker to centre it.
            params.leftMargin = (int) (x * getWidth() / frameWidth) - pointView.getMeasuredWidth() / 2;
            params.topMargin = (int) (y * getHeight() / frameHeight) - pointView.getMeasuredHeight() / 2;
            pointView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onResultPointClickListener != null) {
                        onResultPointClickListener.onPointClick(result.getText());
                    }
                }
            });
            pointRoot.addView(pointView, params);
        }
        // The hint appears only when there is a choice to make.
        resultTip.setText(multi ? scanConfig.getScanResultHintText() : "");
        setVisibility(VISIBLE);
    }

    /**
     * Invisible, not gone: the view keeps its size for placing the next points.
     */
    public void hide() {
        setVisibility(INVISIBLE);
        pointRoot.removeAllViews();
    }
}
