package org.raldavel.film;

/**
 * Wrapper class for all Android resources in the application. Each resource type is represented by a nested class,
 * each of which contains static integer fields that are references to resources.
 */
public final class R {
	private R() {
	}

	public static final class anim {
		public static int grid_cell_in=0x7f010000;
		public static int page_close_enter=0x7f010001;
		public static int page_close_exit=0x7f010002;
		public static int page_open_enter=0x7f010003;
		public static int page_open_exit=0x7f010004;

		private anim() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_monochrome=0x7f050006;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher=0x7f090000;
		public static int ic_launcher_background=0x7f090001;
		public static int ic_launcher_foreground=0x7f090002;
		public static int ic_launcher_round=0x7f090003;

		private mipmap() {
		}
	}

	public static final class style {
		public static int FilmDialog=0x7f0b0000;
		public static int FilmDialogLight=0x7f0b0001;
		public static int FilmPages=0x7f0b0002;
		public static int FilmSeeThrough=0x7f0b0003;
		public static int FilmTheme=0x7f0b0004;
		public static int FilmThemeLight=0x7f0b0005;

		private style() {
		}
	}

	public static final class xml {
		public static int network_security_config=0x7f0d0000;
		public static int photo_paths=0x7f0d0001;

		private xml() {
		}
	}
}
