package com.wellebex.scanninggmu;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static final int push_up_in_morequick = 2130772005;
        public static final int push_up_out_morequick = 2130772006;
        public static final int scan_gmu_activity_bottom_in = 2130772007;
        public static final int scan_gmu_activity_bottom_out = 2130772008;
    }
    public static final class attr {
        private attr() {}
        public static final int drag_edge = 2130837662;
        public static final int horizontalSwipeOffset = 2130837701;
        public static final int show_mode = 2130837809;
        public static final int verticalSwipeOffset = 2130837881;
    }
    public static final class dimen {
        private dimen() {}
        public static final int font_size_14 = 2131034211;
        public static final int font_size_18 = 2131034213;
        public static final int font_size_20 = 2131034214;
    }
    public static final class drawable {
        private drawable() {}
        public static final int can_delete_refresh_listview_arrow = 2131099736;
        public static final int common_btn_style_1 = 2131099738;
        public static final int common_btn_style_2 = 2131099739;
        public static final int common_list_divider = 2131099740;
        public static final int common_list_selector_background = 2131099741;
        public static final int common_list_selector_background_focus = 2131099742;
        public static final int gmu_can_delete_refresh_lv_trash = 2131099744;
        public static final int scan_top_back = 2131099929;
        public static final int scananalyze = 2131099930;
        public static final int scanform = 2131099931;
        public static final int scangmu_full_album = 2131099932;
        public static final int scangmu_full_back = 2131099933;
        public static final int scangmu_full_flash_close = 2131099934;
        public static final int scangmu_full_flash_open = 2131099935;
        public static final int scangmu_full_line = 2131099936;
        public static final int scangmu_full_multipoint = 2131099937;
        public static final int scangmu_full_singlepoint = 2131099938;
        public static final int scanlink = 2131099939;
        public static final int scanninggmu_album_bg = 2131099940;
        public static final int scanninggmu_btn_normal = 2131099941;
        public static final int scanninggmu_btn_pressed = 2131099942;
        public static final int scanninggmu_button_color_selector = 2131099943;
        public static final int scanninggmu_button_selector = 2131099944;
        public static final int scantextview_border = 2131099945;
        public static final int table_frame_gray = 2131099950;
    }
    public static final class id {
        private id() {}
        public static final int CanDeleteRefreshFooterLableTv = 2131165186;
        public static final int CanDeleteRefreshFooterProgressBar = 2131165187;
        public static final int CanDeleteRefreshFooterRl = 2131165188;
        public static final int CanDeleteRefreshHeaderArrowIv = 2131165189;
        public static final int CanDeleteRefreshHeaderLableTv = 2131165190;
        public static final int CanDeleteRefreshHeaderProgressBar = 2131165191;
        public static final int CanDeleteRefreshHeaderRl = 2131165192;
        public static final int CanDeleteRefreshLvSwipeItem = 2131165193;
        public static final int CanDeleteRefreshLvSwipeItemTrashIv = 2131165194;
        public static final int CanDeleteRefreshLvSwipeItemTrashLL = 2131165195;
        public static final int OrCodeTv = 2131165206;
        public static final int QiiCommonInteractItem = 2131165207;
        public static final int ScanBarCodeShowTV02 = 2131165210;
        public static final int ScaningMainLL = 2131165211;
        public static final int action_menu_view = 2131165226;
        public static final int analyzeCode = 2131165260;
        public static final int analyzeHideButton = 2131165261;
        public static final int auto_focus = 2131165264;
        public static final int bottom = 2131165268;
        public static final int btn_photo = 2131165273;
        public static final int btn_scan_light = 2131165274;
        public static final int codeAnalyzeLayout = 2131165299;
        public static final int codeProvider = 2131165300;
        public static final int decode = 2131165315;
        public static final int decode_failed = 2131165316;
        public static final int decode_local_failed = 2131165317;
        public static final int decode_local_withcrop = 2131165318;
        public static final int decode_succeeded = 2131165319;
        public static final int decode_withoutrec = 2131165320;
        public static final int empty = 2131165331;
        public static final int encode_failed = 2131165332;
        public static final int encode_succeeded = 2131165333;
        public static final int extraContainer = 2131165338;
        public static final int extraContainerScrollView = 2131165339;
        public static final int extraContainerScrollViewtopLine = 2131165340;
        public static final int extraInfo = 2131165341;
        public static final int extraInfoLayout = 2131165342;
        public static final int fakeStatusBar = 2131165344;
        public static final int fl_result_point_root = 2131165356;
        public static final int img_back = 2131165406;
        public static final int iv_point = 2131165428;
        public static final int iv_scan_light = 2131165429;
        public static final int iv_show_result = 2131165430;
        public static final int key = 2131165431;
        public static final int launch_product_query = 2131165433;
        public static final int lay_down = 2131165434;
        public static final int left = 2131165435;
        public static final int noteInfo = 2131165469;
        public static final int path = 2131165476;
        public static final int preview_view = 2131165486;
        public static final int pull_out = 2131165493;
        public static final int qii_qr_code_add_link = 2131165495;
        public static final int qii_qr_code_cancel = 2131165496;
        public static final int qii_qr_code_input = 2131165497;
        public static final int qii_qr_code_label = 2131165498;
        public static final int qii_qr_code_open_link = 2131165499;
        public static final int qii_qr_code_save = 2131165500;
        public static final int quit = 2131165502;
        public static final int refresh_list = 2131165506;
        public static final int restart_preview = 2131165511;
        public static final int result_point_view = 2131165512;
        public static final int return_scan_result = 2131165513;
        public static final int right = 2131165514;
        public static final int rl_default_menu = 2131165517;
        public static final int rl_result_root = 2131165519;
        public static final int rl_root = 2131165520;
        public static final int scanLL = 2131165524;
        public static final int scanLine = 2131165525;
        public static final int scan_result_tip = 2131165526;
        public static final int scan_surface_view = 2131165527;
        public static final int scanningBackbutton = 2131165528;
        public static final int scanninggmu_preview_view = 2131165529;
        public static final int scanninggmu_viewfinder_view = 2131165530;
        public static final int search_book_contents_failed = 2131165543;
        public static final int search_book_contents_succeeded = 2131165544;
        public static final int text_hint = 2131165607;
        public static final int textalbum = 2131165608;
        public static final int top = 2131165616;
        public static final int tv_cancle = 2131165623;
        public static final int tv_scan_light = 2131165625;
        public static final int txt_scan_tip = 2131165631;
        public static final int value = 2131165638;
        public static final int viewfinder_view = 2131165640;
    }
    public static final class layout {
        private layout() {}
        public static final int can_delete_refresh_listview_footer = 2131296290;
        public static final int can_delete_refresh_listview_header = 2131296291;
        public static final int qr_code_result_activity = 2131296390;
        public static final int scananalyze_result = 2131296391;
        public static final int scanning_gmu_action_menu = 2131296392;
        public static final int scanning_gmu_activity = 2131296393;
        public static final int scanning_gmu_full_activity = 2131296394;
        public static final int scanning_gmu_multi_finer_view = 2131296395;
        public static final int scanning_gmu_result_point_item_view = 2131296396;
        public static final int scanning_gmu_result_point_view = 2131296397;
        public static final int scanning_gmu_surface_view = 2131296398;
        public static final int scanninggmu_qr_code_confirm_dlg = 2131296399;
        public static final int scanninggmu_qr_code_index_activity = 2131296400;
        public static final int scanninggmu_result_item = 2131296401;
        public static final int scanninggum_qrcode_lv_item = 2131296402;
    }
    public static final class raw {
        private raw() {}
        public static final int beep = 2131492864;
    }
    public static final class string {
        private string() {}
        public static final int LoadingData = 2131558400;
        public static final int jsapi_qrcode = 2131558483;
        public static final int scanning_hint = 2131558506;
    }
    public static final class style {
        private style() {}
        public static final int popupAnimation = 2131624341;
    }
    public static final class styleable {
        private styleable() {}
        public static final int[] SwipeItem = {
            2130837662, 2130837701, 2130837809, 2130837881
        };
        public static final int SwipeItem_drag_edge = 0;
        public static final int SwipeItem_horizontalSwipeOffset = 1;
        public static final int SwipeItem_show_mode = 2;
        public static final int SwipeItem_verticalSwipeOffset = 3;
    }
}
