package com.tallario.libscan;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int scankit_scan_tip = 2131690393;
        public static final int scankit_title = 2131690396;
        public static final int scankit_no_code_tip = 2131690392;
        public static final int scankit_light = 2131690390;
        public static final int scankit_light_off = 2131690391;
        public static final int scankit_talkback_back = 2131690394;
        public static final int scankit_confirm = 2131690389;

        private string() {
        }

        public static final int app_name = 2131690260;
        public static final int tv_album = 2131690418;
        public static final int tv_error_msg = 2131690431;
        public static final int tv_sacn_ok = 2131690454;
        public static final int tv_scan_failed = 2131690455;
        public static final int tv_scan_prompt = 2131690457;
        public static final int tv_title_scan = 2131690485;
        public static final int scankit_talkback_photo=2131690395;
    }

    public static final class style {
        public static final int Scankit_OnClick = 2131755287;

        private style() {
        }
    }

    public static final class drawable {

        public static final int scankit_off_scan_lebal = 2131165480;
        public static final int scankit_off_scan_lebal_unselect = 2131165481;
        public static final int scankit_flashlight_on = 2131165479;
        public static final int scankit_flashlight_off = 2131165478;
        public static final int scankit_flashlight_layer_off = 2131165476;
        public static final int scankit_flashlight_layer_on = 2131165477;
        public static final int scankit_photo = 2131165482;//相册
        public static final int scankit_flash_selected_selector2 = 2131165475;
        public static final int scankit_dialog_bg = 2131165474;
        public static final int scankit_back = 2131165473;//返回
        public static final int bg_back_button_scan = 2131165281;
        public static final int scan_line = 2131165472;
        public static final int shadow = 2131165485;
        public static final int qr_code_bg = 2131165470;
        public static final int ic_back_normal = 2131165403;
        public static final int ic_back_pressed = 2131165404;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int scankit_post_layout = 2131427611;
        public static final int scankit_layout = 2131427609;
        public static final int scankit_dialog_layout = 2131427608;
        public static final int scankit_zxl_capture = 2131427612;
        public static final int scankit_zxl_capture_customed = 2131427613;
        public static final int scankit_layout_offsceen = 2131427610;
        public static final int activity_capture = 2131427383;

        private layout() {
        }
    }

    public static final class raw {
        public static final int beep = 2131623941;

        private raw() {
        }
    }

    public static final class color {
        public static final int scankit_viewfinder_translant = 2131034525;//背景色
        public static final int scankit_viewfinder_corner = 2131034519;// 扫描区域4个角颜色
        public static final int scankit_viewfinder_lasers = 2131034521;// 扫描线颜色
        public static final int scankit_viewfinder_frame = 2131034520;//扫描区域边框颜色
        public static final int scankit_viewfinder_result_point_color = 2131034523;// 扫描结果图标颜色
        public static final int scankit_viewfinder_mask = 2131034522;//扫描区域背景色
        public static final int scankit_viewfinder_text_color = 2131034524;//扫描区域文字颜色

        private color() {
        }
    }

    public static final class attr {
        public static final int scankit_resultPointColor = 2130903773;
        public static final int scankit_laserColor = 2130903770;
        public static final int scankit_labelTextColor = 2130903766;
        public static final int scankit_maskColor = 2130903772;
        public static final int scankit_labelTextSize = 2130903769;
        public static final int scankit_frameColor = 2130903760;
        public static final int scankit_labelTextLocation = 2130903767;
        public static final int scankit_cornerColor = 2130903759;
        public static final int scankit_frameHeight = 2130903761;
        public static final int scankit_frameWidth = 2130903762;
        public static final int scankit_gridColumn = 2130903763;
        public static final int scankit_gridHeight = 2130903764;
        public static final int scankit_labelText = 2130903765;
        public static final int scankit_labelTextPadding = 2130903768;
        public static final int scankit_laserStyle = 2130903771;
        public static final int scankit_showResultPoint = 2130903774;
        public static final int scankit_titleColor = 2130903775;
        public static final int scankit_titleSize = 2130903776;

        private attr() {
        }
    }

    public static final class styleable {
        /**
         * 扫描区域4个角颜色
         */
        public static final int ViewfinderView_scankit_cornerColor = 0;
        /**
         * 扫描区域边框颜色
         */
        public static final int ViewfinderView_scankit_frameColor = 1;
        /**
         * 扫描区域高度
         */
        public static final int ViewfinderView_scankit_frameHeight = 2;

        /**
         * 扫描区域宽度
         */
        public static final int ViewfinderView_scankit_frameWidth = 3;

        /**
         * 网格列数
         */
        public static final int ViewfinderView_scankit_gridColumn = 4;

        /**
         * 网格高度
         */
        public static final int ViewfinderView_scankit_gridHeight = 5;

        /**
         * 文本内容
         */
        public static final int ViewfinderView_scankit_labelText = 6;

        /**
         * 文本颜色
         */
        public static final int ViewfinderView_scankit_labelTextColor = 7;

        /**
         * 文本位置
         */
        public static final int ViewfinderView_scankit_labelTextLocation = 8;

        /**
         * 文本padding
         */
        public static final int ViewfinderView_scankit_labelTextPadding = 9;
        public static final int ViewfinderView_scankit_labelTextSize = 10;
        /**
         * 扫描线颜色
         */
        public static final int ViewfinderView_scankit_laserColor = 11;
        /**
         * 扫描线类型
         */
        public static final int ViewfinderView_scankit_laserStyle = 12;
        /**
         * 扫描区域背景色
         */
        public static final int ViewfinderView_scankit_maskColor = 13;
        /**
         * 扫描结果图标颜色
         */
        public static final int ViewfinderView_scankit_resultPointColor = 14;
        /**
         * 是否显示扫描结果图标
         */
        public static final int ViewfinderView_scankit_showResultPoint = 15;
        /**
         * 提示文本颜色
         */
        public static final int ViewfinderView_scankit_titleColor = 16;
        /**
         * 提示文本字体大小
         */
        public static final int ViewfinderView_scankit_titleSize = 17;

        public static final int[] ViewfinderView = {
                R.attr.scankit_cornerColor,
                R.attr.scankit_frameColor,
                R.attr.scankit_frameHeight,
                R.attr.scankit_frameWidth,
                R.attr.scankit_gridColumn,
                R.attr.scankit_gridHeight,
                R.attr.scankit_labelText,
                R.attr.scankit_labelTextColor,
                R.attr.scankit_labelTextLocation,
                R.attr.scankit_labelTextPadding,
                R.attr.scankit_labelTextSize,
                R.attr.scankit_laserColor,
                R.attr.scankit_laserStyle,
                R.attr.scankit_maskColor,
                R.attr.scankit_resultPointColor,
                R.attr.scankit_showResultPoint,
                R.attr.scankit_titleColor,
                R.attr.scankit_titleSize,
        };

        private styleable() {
        }
    }

    public static final class id {
        public static final int restart_preview = 2131231423;
        public static final int scankit_return_scan_result = 2131231473;
        public static final int scankit_launch_product_query = 2131231470;
        public static final int scankit_decode_succeeded = 2131231469; // 解码成功
        public static final int decode_succeeded = 2131230954;
        public static final int scankit_decode = 2131231467; // 开始解码
        public static final int scankit_decode_failed = 2131231468; // 解码失败
        public static final int scankit_quit = 2131231471;            //  退出
        public static final int scankit_restart_preview = 2131231472;
        public static final int a_back_img_out = 2131230735;
        public static final int scan_touch_view = 2131231466;
        public static final int back_img_in = 2131230818;
        public static final int scan_off_back_img_out = 2131231463;
        public static final int scan_title = 2131231465;
        public static final int flash_light_text = 2131231023;
        public static final int flash_light_ll = 2131231022;
        public static final int capture_crop_view = 2131230878;
        public static final int scan_off_corn = 2131231464;
        public static final int none = 2131231315;
        public static final int line = 2131231141;
        public static final int bottom = 2131230826;
        public static final int grid = 2131231039;
        public static final int viewfinderView = 2131231737;
        public static final int ll_top = 2131231171;
        public static final int top = 2131231593;
        public static final int tv_title = 2131231713;
        public static final int btn_back=2131230839;
        public static final int tv_choose_from_album=2131231620;
        public static final int capture_scan_line=2131230879;
        public static final int ivFlash=2131231073;//手电筒



        public static final int mlkit_camera_picture_ha_begin = 2131231274;
        public static final int mlkit_camera_preview_ha_begin = 2131231276;
        public static final int mlkit_camera_picture_ha_end = 2131231275;
        public static final int mlkit_camera_preview_ha_end = 2131231277;
        public static final int img_btn = 2131231062;
        public static final int mlkit_camera_ha_quit = 2131231273;


        public static final int surfaceView = 2131231541;
        public static final int dialog_tilte = 2131230965;
        public static final int dialog_sure_btn = 2131230964;
        public static final int title_scan = 2131231589;
        public static final int quit = 2131231415;
        public static final int auto_focus = 2131230817;
        public static final int return_scan_result = 2131231424;
        public static final int decode_failed = 2131230953;
        public static final int decode = 2131230952;
        public static final int rim = 2131231430;

        private id() {
        }
    }

}
