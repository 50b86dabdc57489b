package com.wellebex.imageacquisition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellebex.gmubase.manager.ImageAdapterManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 图片预览页（gmu://gallery_priview）：输入参数imageparams{images, selectedIndex}，
 * 左右翻看images（轻资源路径、网络地址或文件路径），从selectedIndex开始，标题为"序号/总数"
 */
public class GalleryPreviewActivity extends PageBaseActivity {

    private ViewPager mPager;
    private JSONArray mImages;

    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
        mPager = new ViewPager(context);
        mPager.setBackgroundColor(Color.BLACK);
        viewGroup.addView(mPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onInitPage() {
        JSONObject params = mInputParam.optJSONObject("imageparams");
        // A missing imageparams or images gives an empty array, so the pager has no pages.
        mImages = params != null && params.optJSONArray("images") != null ? params.optJSONArray("images") : new JSONArray();
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImages.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image loads again whenever the pager re-creates the page.
                load(image, mImages.optString(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based: position 0 of 5 images shows "1/5".
                getHeader().setTitle((position + 1) + "/" + mImages.length());
            }
        });
        // selectedIndex defaults to 0. ViewPager clamps an out-of-range index to the existing
        // pages.
        int index = params != null ? params.optInt("selectedIndex", 0) : 0;
        mPager.setCurrentItem(index, false);
        // Set here as well, because the listener does not fire when the start page is already
        // current. The title reads the clamped position, and with no images it shows "1/0".
        getHeader().setTitle((mPager.getCurrentItem() + 1) + "/" + mImages.length());
    }

    private void load(final ImageView view, final String image) {
        // The "http" prefix also covers https. Network images are fetched off the UI thread, and
        // only the bitmap is set back on it.
        if (image.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = ImageAdapterManager.getInstance().getIHsImgLoaderAdapter().getImageFile(getApplicationContext(), image, null, null);
                        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        // A failed download or decode leaves the page blank.
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Local images decode on the UI thread. Light resource paths are converted to file
            // paths first.
            view.setImageBitmap(BitmapFactory.decodeFile(LightResourcePathUtils.isLightResourcePath(image) ? GmuUtils.getLightResourceFilePath(image) : image));
        }
    }
}
