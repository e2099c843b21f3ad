// Replacement for the design library's NavigationView: a drawer panel showing the header layout of app:headerLayout
// above one row per item of the menu in app:menu (plain titled items), each row carrying its item's id. Tapping a row
// passes its MenuItem to the OnNavigationItemSelectedListener.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {

        boolean onNavigationItemSelected(MenuItem item);
    }

    private final LinearLayout content;
    private final List<View> headers = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(content);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int header = CoordinatorLayout.findAttribute(attrs, "headerLayout");
        if (header >= 0) {
            View view = LayoutInflater.from(context).inflate(attrs.getAttributeResourceValue(header, 0), content, false);
            headers.add(view);
            content.addView(view);
        }
        int menuIndex = CoordinatorLayout.findAttribute(attrs, "menu");
        if (menuIndex >= 0) {
            Menu menu = new PopupMenu(context, this).getMenu();
            new MenuInflater(context).inflate(attrs.getAttributeResourceValue(menuIndex, 0), menu);
            addRows(menu);
        }
    }

    /**
     * Every item becomes a plain text row, so icons, hidden items, checked state and submenu
     * contents that the library's NavigationView handles are not shown; a submenu appears only as
     * its own title.
     */
    private void addRows(Menu items) {
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.getItem(i);
            TextView row = new TextView(getContext());
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            row.setPadding(padding, 0, padding, 0);
            row.setMinHeight(padding * 3);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            TypedValue background = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                row.setBackgroundResource(background.resourceId);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's result is ignored here; in the library a true result marks
                    // the item as selected.
                    if (listener != null) {
                        listener.onNavigationItemSelected(item);
                    }
                }
            });
            content.addView(row);
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public View getHeaderView(int index) {
        return headers.get(index);
    }
}
