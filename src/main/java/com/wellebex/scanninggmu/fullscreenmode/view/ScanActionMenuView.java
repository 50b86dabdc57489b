/*
 * A scan-screen overlay that inflates its menu layout into itself, keeps the default menu hidden
 * until setScanConfig supplies a config, and forwards back, torch and photo taps to one listener.
 * The config decides whether the photo and torch buttons show, and it supplies the hint and torch
 * texts. showLightBtn, openLight and closeLight read the config directly, so setScanConfig must
 * receive a non-null config before any of them is called. The torch button trades places with the
 * scan hint: showing the button makes the hint invisible, and hiding it brings the hint back.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

public class ScanActionMenuView extends FrameLayout {

    private ImageView img_back;
    private ImageView iv_scan_light;
    private LinearLayout btn_photo;
    private LinearLayout btn_scan_light;
    private TextView text_scan_tip;
    private TextView tv_scan_light;
    private RelativeLayout rl_default_menu;

    /**
     * Optional; each click handler checks it for null, so taps made before it is set do nothing.
     */
    private OnScanActionMenuListener onScanActionMenuListener;
    private GMUScanConfig scanConfig;

    public void setOnScanActionMenuListener(OnScanActionMenuListener onScanActionMenuListener) {
        this.onScanActionMenuListener = onScanActionMenuListener;
    }

    public ScanActionMenuView(Context context) {
        this(context, null);
    }

    public ScanActionMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanActionMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // 初始化View
    private void initView() {
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.scanning_gmu_action_menu, this);

        text_scan_tip = (TextView) this.findViewById(R.id.txt_scan_tip);
        btn_scan_light = (LinearLayout) this.findViewById(R.id.btn_scan_light);
        img_back = (ImageView) this.findViewById(R.id.img_back);
        iv_scan_light = (ImageView) this.findViewById(R.id.iv_scan_light);
        tv_scan_light = (TextView) this.findViewById(R.id.tv_scan_light);
        btn_photo = (LinearLayout) this.findViewById(R.id.btn_photo);
        rl_default_menu = (RelativeLayout) this.findViewById(R.id.rl_default_menu);
        // Stays hidden until setScanConfig makes it visible.
        rl_default_menu.setVisibility(View.GONE);

        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onScanActionMenuListener != null) {
                    onScanActionMenuListener.onBack();
                }
            }
        });

        btn_scan_light.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also requires the torch button to be VISIBLE, so a tap while it is INVISIBLE is
                // ignored.
                if (onScanActionMenuListener != null && isScanLightBtVisible()) {
                    onScanActionMenuListener.onLight();
                }
            }
        });

        btn_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onScanActionMenuListener != null) {
                    onScanActionMenuListener.onPhoto();
                }
            }
        });
    }

    public void setScanConfig(GMUScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        // The menu is shown even for a null config; the photo button, hint and torch label then
        // keep their layout defaults.
        rl_default_menu.setVisibility(View.VISIBLE);
        // Only ever hides the photo button; nothing here shows it again, so a later config that
        // allows the album does not restore it.
        if (this.scanConfig != null && !this.scanConfig.isShowPhotoAlbum()) {
            btn_photo.setVisibility(GONE);
        }
        if (this.scanConfig != null) {
            text_scan_tip.setText(this.scanConfig.getScanHintText());
        }
        if (this.scanConfig != null) {
            tv_scan_light.setText(this.scanConfig.getTorchCloseTips());
        }
    }

    // 显示手电筒开关
    public void showLightBtn() {
        text_scan_tip.setVisibility(View.INVISIBLE);
        // Needs a non-null scanConfig, or this call throws a NullPointerException.
        if (scanConfig.isShowLightController()) {
            btn_scan_light.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            btn_scan_light.setVisibility(View.INVISIBLE);
        }
    }

    // 隐藏手电筒开关
    public void hideLightBtn() {
        text_scan_tip.setVisibility(View.VISIBLE);
        btn_scan_light.setVisibility(View.INVISIBLE);
    }

    // 手电筒开关是否显示
    public boolean isScanLightBtVisible() {
        // When the config turns the torch control off, showLightBtn leaves the button INVISIBLE,
        // so this returns false and the click handler skips onLight.
        return btn_scan_light.getVisibility() == View.VISIBLE;
    }

    public void setScanTip(String text) {
        text_scan_tip.setText(text);
    }

    // 开闪光灯
    public void openLight() {
        iv_scan_light.setImageResource(R.drawable.scangmu_full_flash_open);
        // The label text comes from the config, so this method and closeLight both need
        // setScanConfig to have run first.
        tv_scan_light.setText(scanConfig.getTorchOpenTips());
    }

    // 关闪光灯
    public void closeLight() {
        iv_scan_light.setImageResource(R.drawable.scangmu_full_flash_close);
        tv_scan_light.setText(scanConfig.getTorchCloseTips());
    }


    /**
     * onLight fires only while the torch button is visible.
     */
    public interface OnScanActionMenuListener {
        void onBack();

        void onLight();

        void onPhoto();
    }
}
