/*
 * Routes stock requests to pages. openStockPage sends a block stock to the block-stocks GMU page
 * and any other stock to the stock-detail page, passing code, type and name as JSON parameters.
 * forward opens a hybrid page by id with slide animations, after a login check when isNeedAuth
 * reports that the page needs one. The string constants are page ids, and STOCK_DETAIL also forms
 * the detail page URI.
 */
package com.wellebex.quotationbase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.quotewidget.item.Stock;
import com.wellebex.quotewidget.utils.QWQuoteBase;

import org.json.JSONException;
import org.json.JSONObject;

public class StockPageManager {
    public static final String BLOCK_LIST = "block_list";
    public static final String RANK_PAGE = "rank_page";
    public static final String STOCK_BLOCK = "stock_block";
    public static final String STOCK_DETAIL = "stock_detail";
    public static final String STOCK_LANDSCAPE = "stock_landscape";
    public static final String STOCK_FUTURE = "stock_future";
    public static final String STOCK_EDITSTOCK = "stock_edit_stock";

    /**
     * Page ids that need login before forward opens them; with the array empty as declared,
     * isNeedAuth returns false for every id.
     */
    private static String[] sNeedAuthPages = {};

    /**
     * Makes an exact, case-sensitive match against sNeedAuthPages; a null or empty id returns
     * false without scanning the array.
     */
    static boolean isNeedAuth(String activityId) {
        boolean ret = false;
        if (!TextUtils.isEmpty(activityId)) {
            for (int i = 0; i < sNeedAuthPages.length; i++) {
                if (sNeedAuthPages[i].equals(activityId)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The forward flag picks the animation direction: true slides the new page in from the left
     * and makes the next page enter from the right, while false mirrors both. A JSONException is
     * only printed, so the page may still open with only some of its parameters.
     */
    public static void openStockPage(Activity fromActivity, Stock stock, Intent intent, boolean forward){
        // Block stocks are tested first and get no animation keys.
        if (QWQuoteBase.isBlock(stock)) {//板块股
            JSONObject activityParams = new JSONObject();
            try {
                activityParams.put("stockCode", stock.getStockCode());
                activityParams.put("stocktype", stock.getCodeType());
                activityParams.put("stockName", stock.getStockName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            GmuManager.getInstance().openGmu(fromActivity, "gmu://blockstocks", activityParams, null);
        } else if (stock != null) {//其他股票
            JSONObject activityParams = new JSONObject();
            try {
                activityParams.put("stockCode", stock.getStockCode());
                activityParams.put("stocktype", stock.getCodeType());
                activityParams.put("stockName", stock.getStockName());
                if(forward){
                    activityParams.put("anim_in", "hlgb_slide_in_left");
                    activityParams.put("anim_out", "hlgb_slide_out_left");
                    activityParams.put("nextpage_anim_in", "hlgb_slide_in_right");
                    activityParams.put("prepage_anim_out", "hlgb_slide_out_right");
                    
                }else{
                    activityParams.put("anim_in", "hlgb_slide_in_right");
                    activityParams.put("anim_out", "hlgb_slide_out_right");
                    activityParams.put("nextpage_anim_in", "hlgb_slide_in_left");
                    activityParams.put("prepage_anim_out", "hlgb_slide_out_left");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            GmuManager.getInstance().openGmu(fromActivity, "gmu://" + STOCK_DETAIL, activityParams, null);
        }
    }

    /**
     * A null intent is replaced so that its extras can carry the animation ids, and nothing opens
     * when fromActivity is null. When the page needs auth and checkLoginAuth fails, no page is
     * opened.
     */
    public static void forward(Activity fromActivity, String activityId, Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        if (fromActivity != null) {
            if (!isNeedAuth(activityId) || AppConfig.checkLoginAuth(fromActivity)
            ) {
                int inAnim = R.anim.hlqb_slide_in_right;
                int outAnim = R.anim.hlqb_slide_out_left;
                intent.putExtra("hl_key_anim_in", inAnim);
                intent.putExtra("hl_key_anim_out", outAnim);
                // Only the intent's extras reach openPage; any action or component set on the
                // intent is not passed on.
                HybridCore.getInstance().openPage(activityId, null, intent.getExtras());
            } else {
                new Intent().putExtra("qii_key_activity_intent", intent);
            }
        }
    }
}
