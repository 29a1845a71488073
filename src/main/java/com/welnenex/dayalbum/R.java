package com.welnenex.dayalbum;

public final class R {
	private R() {}

	public static final class color{
		public static int icon_background = 0x7f04000d;

		private color() {}
	}
	public static final class drawable{
		public static int app_icon = 0x7f060000;
		public static int app_icon_foreground = 0x7f060001;
		public static int google_drive_logo = 0x7f060015;

		private drawable() {}
	}
	public static final class mipmap{
		public static int ic_launcher = 0x7f0c0000;

		private mipmap() {}
	}
}
