package com.melrivex.pirlview;

public final class R {
    public static final class anim {
        public static final int fadein=0x7f040000;
        public static final int fadeout=0x7f040001;
        public static final int fadeout_grow=0x7f040002;
        public static final int hold=0x7f040003;
    }
    public static final class color {
        public static final int contents_text=0x7f070000;
        public static final int possible_result_points=0x7f070001;
        public static final int result_image_border=0x7f070002;
        public static final int result_minor_text=0x7f070003;
        public static final int result_points=0x7f070004;
        public static final int result_text=0x7f070005;
        public static final int result_view=0x7f070006;
        public static final int status_text=0x7f070007;
        public static final int transparent=0x7f070008;
        public static final int viewfinder_frame=0x7f070009;
        public static final int viewfinder_laser=0x7f07000a;
        public static final int viewfinder_mask=0x7f07000b;
    }
    public static final class drawable {
        public static final int black_button=0x7f020000;
        public static final int button_black=0x7f020001;
        public static final int button_black_tap=0x7f020002;
        public static final int ic_menu_close_clear_cancel=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int icon_arrow_left=0x7f020005;
        public static final int icon_arrow_right=0x7f020006;
        public static final int icon_browser=0x7f020007;
        public static final int icon_close=0x7f020008;
        public static final int splash=0x7f020009;
    }
    public static final class id {
        public static final int auto_focus=0x7f080000;
        public static final int barcode_image_view=0x7f08000a;
        public static final int button_done=0x7f080014;
        public static final int contents_supplement_text_view=0x7f080010;
        public static final int contents_text_view=0x7f08000f;
        public static final int decode=0x7f080001;
        public static final int decode_failed=0x7f080002;
        public static final int decode_succeeded=0x7f080003;
        public static final int format_text_view=0x7f08000b;
        public static final int meta_text_view=0x7f08000e;
        public static final int preview_view=0x7f080007;
        public static final int quit=0x7f080004;
        public static final int restart_preview=0x7f080005;
        public static final int result_button_view=0x7f080011;
        public static final int result_view=0x7f080009;
        public static final int return_scan_result=0x7f080006;
        public static final int status_view=0x7f080012;
        public static final int surface=0x7f080013;
        public static final int time_text_view=0x7f08000d;
        public static final int type_text_view=0x7f08000c;
        public static final int viewfinder_view=0x7f080008;
    }
    public static final class layout {
        public static final int capture=0x7f030000;
        public static final int main=0x7f030001;
        public static final int video=0x7f030002;
    }
    public static final class menu {
        public static final int pirl=0x7f0b0000;
    }
    public static final class raw {
        public static final int beep=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int msg_default_status=0x7f090001;
        public static final int cannot_play_video=0x7f090002;
        public static final int loading=0x7f090003;
        public static final int done=0x7f090004;
        public static final int quit=0x7f090005;
        public static final int cancel=0x7f090006;
        public static final int confirm_title=0x7f090007;
        public static final int confirm_quit_message=0x7f090008;
    }
    public static final class style {
        public static final int title=0x7f0a0000;
        public static final int iconLarge=0x7f0a0002;
        public static final int url=0x7f0a0003;
        public static final int shadowedText=0x7f0a0001;
        public static final int melrivex_button_black=0x7f0a0004;
        public static final int transition_fade=0x7f0a0005;
        public static final int Theme_NoTitleBar_TransitionFade=0x7f0a0006;
        public static final int Theme_NoTitleBar_Fullscreen_TransitionFade=0x7f0a0007;
    }
    public static final class styleable {
        /** Attributes that can be used with a ViewfinderView.
    <p>Includes the following attributes:</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    </table>
   */
        public static final int[] ViewfinderView = {
        };
    }
    public static final class xml {
        public static final int cordova=0x7f050000;
        public static final int plugins=0x7f050001;
    }
}
