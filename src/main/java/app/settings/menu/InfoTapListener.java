/*
 * Handles taps on a data field view: a double tap runs action 10 on the root object, and a long
 * press opens a non-cancelable list dialog for choosing what the field shows. The long press
 * refreshes sensors and stops if the screen is locked, then highlights anchorView and builds rows
 * from a code table in which negative codes are section headings and the others index
 * root.dataLabels. The same code array goes to MenuItemClickListener, so list positions map back
 * to codes. tracksRoot and anchorView are used without null checks, so they must be set before
 * events arrive.
 */
package app.settings.menu;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import dialog.ActivityHelper;
import common.ResetClicksTask;
import com.cyratia.share.activity.SettingsListAdapter;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;

import java.util.ArrayList;

public final class InfoTapListener implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {
    public View anchorView;
    /**
     * Raised on every click, with a ResetClicksTask given this listener posted 350 ms later;
     * action 10 fires only on the click that makes the count exactly 2, so a third click adds
     * nothing.
     */
    public int clickCount;
    /**
     * Zero-based position pair, shown one-based in the dialog title.
     */
    public int major;
    public int minor;
    public boolean menuShown;

    public sTracksRoot tracksRoot;

    @Override
    public final void onClick(View view) {
        this.clickCount++;
        this.tracksRoot.handler.postDelayed(new ResetClicksTask(5, this), 350);
        if (this.clickCount == 2 && !this.tracksRoot.screenLocked) {
            this.tracksRoot.handleAction(10);
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        String settingLabel;
        sTracksRoot root = this.tracksRoot;
        root.refreshSensors();
        if (root.screenLocked) {
            return true;
        }
        if (root.screenLocked) {
            return true;
        }
        // Set only to true here, before the dialog is built.
        this.menuShown = true;
        Drawable background = root.getDrawable(R.drawable.field_selected_bg);
        this.anchorView.setBackground(background);
        // Headings are looked up by the negated code, so -1 picks the time label and -10 picks
        // "Developer"; no code in either table is 0 as a heading, so "void" is never shown.
        String[] labels = new String[]{
                "void",
                root.timeLabel,
                root.distanceLabel,
                root.speedLabel,
                root.altitudeLabel,
                root.heartRateLabel,
                root.powerLabel,
                root.cadenceLabel,
                root.courseLabel,
                root.generalLabel,
                "Developer"
        };

        // negative codes are section headers (index into labels), others index root.dataLabels
        int[] codes;
        // The developer table equals the standard one plus a final -10 heading followed by codes
        // 61 to 74, so every code from 0 to 74 appears once in it.
        boolean extended = sTracksRoot.developerMode;
        if (extended) {
            codes = new int[]{
                    -1,
                    2,
                    36,
                    3,
                    4,
                    5,
                    -2,
                    1,
                    37,
                    27,
                    -3,
                    6,
                    7,
                    8,
                    39,
                    -4,
                    9,
                    10,
                    11,
                    38,
                    12,
                    14,
                    13,
                    28,
                    -5,
                    22,
                    44,
                    25,
                    23,
                    24,
                    40,
                    46,
                    47,
                    48,
                    49,
                    50,
                    51,
                    52,
                    53,
                    -6,
                    30,
                    31,
                    32,
                    41,
                    29,
                    -7,
                    33,
                    34,
                    35,
                    42,
                    -8,
                    54,
                    55,
                    56,
                    57,
                    58,
                    59,
                    60,
                    -9,
                    21,
                    20,
                    26,
                    18,
                    19,
                    45,
                    15,
                    16,
                    17,
                    43,
                    0,
                    -10,
                    61,
                    62,
                    63,
                    64,
                    65,
                    66,
                    67,
                    68,
                    69,
                    70,
                    71,
                    72,
                    73,
                    74
            };
        } else {
            codes = new int[]{
                    -1,
                    2,
                    36,
                    3,
                    4,
                    5,
                    -2,
                    1,
                    37,
                    27,
                    -3,
                    6,
                    7,
                    8,
                    39,
                    -4,
                    9,
                    10,
                    11,
                    38,
                    12,
                    14,
                    13,
                    28,
                    -5,
                    22,
                    44,
                    25,
                    23,
                    24,
                    40,
                    46,
                    47,
                    48,
                    49,
                    50,
                    51,
                    52,
                    53,
                    -6,
                    30,
                    31,
                    32,
                    41,
                    29,
                    -7,
                    33,
                    34,
                    35,
                    42,
                    -8,
                    54,
                    55,
                    56,
                    57,
                    58,
                    59,
                    60,
                    -9,
                    21,
                    20,
                    26,
                    18,
                    19,
                    45,
                    15,
                    16,
                    17,
                    43,
                    0
            };
        }

        int total = codes.length;
        String screenName = root.dataFieldLabel;
        String humanMajor = String.format("%d", this.major + 1);
        String humanMinor = String.format("%d", this.minor + 1);
        // For example a field at major 0, minor 2 gets the title "<dataFieldLabel>  1.3", with two
        // spaces before the numbers.
        String dialogTitle = String.format("%s  %s.%s", screenName, humanMajor, humanMinor);

        ActivityHelper helper = new ActivityHelper(root, dialogTitle);
        // The dialog cannot be dismissed by cancelling, so choosing an item or the close listener
        // must end it.
        helper.cancelable = false;

        ListView listView = new ListView(helper.context);
        SettingsListAdapter adapter = new SettingsListAdapter();
        adapter.context = root;
        adapter.items = new ArrayList();

        int i = 0;
        while (i < total) {
            int code = codes[i];
            if (code < 0) {
                // A heading row is stored with a leading ".", e.g. code -2 becomes "." plus
                // distanceLabel, which sets it apart from plain data labels.
                settingLabel = labels[-code];
                ArrayList out = (ArrayList)adapter.items;
                String settingMsg = ".";
                String keyLine = settingMsg + settingLabel;
                out.add(keyLine);
                adapter.notifyDataSetChanged();
            } else {
                // Every non-negative code must be a valid index into root.dataLabels, or
                // building the list throws.
                settingLabel = root.dataLabels[code];
                ArrayList out = (ArrayList)adapter.items;
                out.add(settingLabel);
                adapter.notifyDataSetChanged();
            }

            i++;
        }

        // The adapter is attached only after all rows are added, so the list shows the full table
        // at once.
        listView.setAdapter(adapter);

        // Passing the same codes array keeps a clicked row position matched to its code, heading
        // or data label.
        MenuItemClickListener itemListener = new MenuItemClickListener(this, codes, helper);
        listView.setOnItemClickListener(itemListener);

        helper.setContentView(listView);

        // The dismiss listener is registered before show so it sees the dialog closing.
        DialogCloseListener closeListener = new DialogCloseListener(this, helper, 1);
        helper.dismissListener = closeListener;

        helper.show(true);

        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves touch events unconsumed, so the view still delivers the click and
        // long-click handled above.
        return false;
    }
}
