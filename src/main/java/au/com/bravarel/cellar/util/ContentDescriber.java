/*
 * Shows a view's content description as a short toast on long click, through one shared listener
 * instance attached by the use helpers.
 */
package au.com.bravarel.cellar.util;

import android.view.View;
import android.widget.Toast;

public final class ContentDescriber implements View.OnLongClickListener {
	private static final ContentDescriber INSTANCE = new ContentDescriber();

	public static void use(View root, int... viewIds) {
		for (int id : viewIds) {
			View v = root.findViewById(id);
			if (v != null) {
				v.setOnLongClickListener(INSTANCE);
			}
		}
	}

	public static void use(View v) {
		v.setOnLongClickListener(INSTANCE);
	}

	private ContentDescriber() {
	}

	public static ContentDescriber getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean onLongClick(View v) {
		CharSequence contentDescription = v.getContentDescription();
		// Returning false when there is no description leaves the long click for other handling.
		if (contentDescription != null && contentDescription.length() > 0) {
			Toast.makeText(v.getContext(), contentDescription, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}
}
