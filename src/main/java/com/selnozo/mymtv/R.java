package com.selnozo.mymtv;

public final class R {
    public static final class attr {
        public static final int keep_aspect_ratio=0x7f01000c;
        public static final int layout_aspectRatio=0x7f010009;
        public static final int layout_heightPercent=0x7f010001;
        public static final int layout_marginBottomPercent=0x7f010006;
        public static final int layout_marginEndPercent=0x7f010008;
        public static final int layout_marginLeftPercent=0x7f010003;
        public static final int layout_marginPercent=0x7f010002;
        public static final int layout_marginRightPercent=0x7f010005;
        public static final int layout_marginStartPercent=0x7f010007;
        public static final int layout_marginTopPercent=0x7f010004;
        public static final int layout_slot=0x7f01000a;
        public static final int layout_underlay=0x7f01000b;
        public static final int layout_widthPercent=0x7f010000;
    }
    public static final class drawable {
        public static final int ic_action_next_item=0x7f020000;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_remove=0x7f020002;
        public static final int screen=0x7f020003;
    }
    public static final class id {
        public static final int error_slate=0x7f060000;
        public static final int loading_panel=0x7f060001;
        public static final int mediagen_overlay_root=0x7f060002;
        public static final int video_player=0x7f060003;
    }
    public static final class mipmap {
// aapt resource value: 0x7f030000
        public static final int icon=0x7f030000;
    }
    public static final class string {
        public static final int activity_name=0x7f050003;
        public static final int android_device=0x7f050004;
        public static final int app_name=0x7f050005;
        public static final int auth_error=0x7f050006;
        public static final int base_appName_url=0x7f050000;
        public static final int brightcove_video_cloud_url=0x7f050001;
        public static final int config_context_error=0x7f050007;
        public static final int config_fetch_error=0x7f050008;
        public static final int config_location_error=0x7f050009;
        public static final int config_parse_error=0x7f05000a;
        public static final int general_error=0x7f05000b;
        public static final int launcher_name=0x7f05000c;
        public static final int load_error=0x7f05000d;
        public static final int mediagen_fetch_error=0x7f05000e;
        public static final int mediagen_parse_error=0x7f05000f;
        public static final int mrss_fetch_error=0x7f050010;
        public static final int mrss_parse_error=0x7f050011;
        public static final int playback_error=0x7f050012;
        public static final int plugin_error=0x7f050013;
        public static final int pmt_service_url=0x7f050002;
        public static final int render_error=0x7f050014;
    }
    public static final class styleable {
        public static final int[] PercentLayout_Layout = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009
        };
        public static final int PercentLayout_Layout_layout_aspectRatio = 9;
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 6;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 8;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
        public static final int PercentLayout_Layout_layout_marginPercent = 2;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 4;
        public static final int PercentLayout_Layout_layout_widthPercent = 0;
        public static final int[] VMNPlayerView_LayoutParams = {
            0x7f01000a, 0x7f01000b };
        public static final int VMNPlayerView_LayoutParams_layout_slot = 0;
        public static final int VMNPlayerView_LayoutParams_layout_underlay = 1;
        public static final int[] VideoSurfaceViewParams = {
            0x7f01000c };
        public static final int VideoSurfaceViewParams_keep_aspect_ratio = 0;
    }
    public static final class xml {
// aapt resource value: 0x7f040000
        public static final int config=0x7f040000;
    }
}
