/*
 * Builds a drop-down action menu: callers set the public style fields, add items, set anchorView,
 * then call show, which wraps the items in a scrolling vertical list inside a focusable
 * PopupWindow. Gravity, itemPadding and showIcons are read when an item is added, so they must be
 * set first, while size, background, animation and anchor are read only at show.
 */
package app.settings.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksInit;

import java.util.ArrayList;
import java.util.List;

// The action menu that drops down from the title-bar button. A tap on an item closes the
// menu and hands the item's action id to the activity.
public class PowerSource {
	final Context context;
	final sTracksActivity act;
	public View anchorView;
	public int animationStyle;
	public Drawable background;
	public boolean showIcons;
	public int gravity, itemPadding, width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
	public final List<TextView> items = new ArrayList<>();
	public PopupWindow window;

	public PowerSource(sTracksInit context, sTracksInit owner, int code) {
		this.context = context;
		act = (sTracksActivity) owner;
	}

	/**
	 * Rounds dp times screen density, e.g. 45 dp at density 1.5 gives 67.5, rounded to 68 px.
	 */
	public int dpToPx(int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public void setWidth(int dp) {
		width = dpToPx(dp);
	}

	public void addItem(String label, int icon, int id) {
		TextView t = new TextView(context);
		t.setText(label);
		t.setTextSize(18);
		t.setTextColor(0xFF202020);
		t.setGravity(gravity);
		t.setMinHeight(dpToPx(45));
		t.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		if (showIcons) t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		// The window is dismissed first, so the activity handles the action with the menu already
		// closed.
		t.setOnClickListener(v -> {
			window.dismiss();
			act.handleMenuAction(id);
		});
		items.add(t);
	}

	public void show() {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (TextView t : items) {
			// A view can have only one parent, so items from an earlier show are detached from the
			// old list before being added to the new one.
			if (t.getParent() != null) ((LinearLayout) t.getParent()).removeView(t);
			list.addView(t);
		}
		ScrollView sv = new ScrollView(context);
		sv.addView(list);
		window = new PopupWindow(sv, width, height, true);
		window.setBackgroundDrawable(background);
		window.setAnimationStyle(animationStyle);
		window.showAsDropDown(anchorView);
	}
}
