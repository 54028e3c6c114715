package com.startapp.startappsdk;

public final class R {
	public static final class id {
		public static int	io_start_banner_description	= 2131099707;
		public static int	io_start_banner_download	= 2131099708;
		public static int	io_start_banner_photo		= 2131099709;
		public static int	io_start_banner_rating		= 2131099710;
		public static int	io_start_banner_title		= 2131099711;
		public static int	io_start_fullscreen_info	= 2131099712;
		public static int	io_start_fullscreen_main	= 2131099713;
		public static int	io_start_list3d_close		= 2131099714;
		public static int	io_start_list3d_description	= 2131099715;
		public static int	io_start_list3d_download	= 2131099716;
		public static int	io_start_list3d_photo		= 2131099717;
		public static int	io_start_list3d_rating		= 2131099718;
		public static int	io_start_list3d_title		= 2131099719;
		public static int	io_start_navigation_bar		= 2131099720;
		public static int	io_start_navigation_bar_back= 2131099721;
		public static int	io_start_navigation_bar_close	= 2131099722;
		public static int	io_start_navigation_bar_external	= 2131099723;
		public static int	io_start_navigation_bar_forward	= 2131099724;
		public static int	io_start_navigation_bar_progress	= 2131099725;
		public static int	io_start_navigation_bar_title	= 2131099726;
		public static int	io_start_navigation_bar_title_url	= 2131099727;
		public static int	io_start_video_main		= 2131099728;
		public static int	io_start_video_view			= 2131099729;

		private id() {}
	}

	private R() {}
}
