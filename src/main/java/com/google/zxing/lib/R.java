package com.google.zxing.lib;

public final class R {
	public static final class styleable {
		public static final int[] ViewfinderView = new int[] {};
	}

	public static final class layout {
		public static final int capture = 2130903040;
	}

	public static final class raw {
		public static final int beep = 2131099648;
	}

	public static final class string {
		public static final int app_name = 2131296256;
		public static final int msg_default_status = 2131296257;
	}

	public static final class drawable {
		public static final int icon = 2130837508;
	}

	public static final class color {
		public static final int viewfinder_mask = 2131165195;
		public static final int contents_text = 2131165184;
		public static final int possible_result_points = 2131165185;
		public static final int result_text = 2131165189;
		public static final int status_text = 2131165191;
		public static final int result_minor_text = 2131165187;
		public static final int result_view = 2131165190;
		public static final int viewfinder_frame = 2131165193;
		public static final int transparent = 2131165192;
		public static final int viewfinder_laser = 2131165194;
		public static final int result_image_border = 2131165186;
		public static final int result_points = 2131165188;
	}

	public static final class id {
		public static final int quit = 2131230724;
		public static final int auto_focus = 2131230720;
		public static final int restart_preview = 2131230725;
		public static final int decode = 2131230721;
		public static final int result_view = 2131230729;
		public static final int decode_succeeded = 2131230723;
		public static final int status_view = 2131230738;
		public static final int viewfinder_view = 2131230728;
		public static final int preview_view = 2131230727;
		public static final int decode_failed = 2131230722;
		public static final int return_scan_result = 2131230726;
		public static final int barcode_image_view = 2131230730;
		public static final int format_text_view = 2131230731;
		public static final int type_text_view = 2131230732;
		public static final int time_text_view = 2131230733;
		public static final int meta_text_view = 2131230734;
		public static final int contents_text_view = 2131230735;
		public static final int contents_supplement_text_view = 2131230736;
		public static final int result_button_view = 2131230737;
	}
}
