package au.com.bravarel;

public final class R {

	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static final int angleDelta = 0x7f010031;

		public static final int animate = 0x7f010032;

		public static final int arcLength = 0x7f01003a;

		public static final int menuImage = 0x7f0102fc;

		public static final int startAngle = 0x7f0103cf;

	}

	public static final class layout {

		private layout() {
		}

		public static final int main = 0x7f0b0073;
	}

	/**
	 * Offsets of the PathosMenu attributes within the {@link #PathosMenu} array.
	 */
	public static final class styleable {

		private styleable() {
		}

		/**
		 * Each index is the position of that attribute's id in the PathosMenu array below; the two
		 * must stay in the same order.
		 */
		public static final int PathosMenu_angleDelta = 0;

		public static final int PathosMenu_animate = 1;

		public static final int PathosMenu_arcLength = 2;

		public static final int PathosMenu_menuImage = 3;

		public static final int PathosMenu_startAngle = 4;

		/**
		 * obtainStyledAttributes returns values in this order, read through the indices above.
		 */
		public static final int[] PathosMenu = { 0x7f010031, 0x7f010032,
				0x7f01003a, 0x7f0102fc, 0x7f0103cf, };

	}

	public static final class string {

		private string() {
		}

		public static final int app_name = 0x7f110025;
	}

}
