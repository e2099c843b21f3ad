// Replacement for the design library's TabLayout: a row of equal-width tabs, each with a title and an optional icon
// above it, and a bar under the selected one. setupWithViewPager makes one tab per page (titled by getPageTitle)
// and keeps tab and page in step both ways.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public static final class Tab {

        private final TabLayout parent;
        private final TextView view;

        Tab(TabLayout parent, TextView view) {
            this.parent = parent;
            this.view = view;
        }

        public Tab setIcon(Drawable icon) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        public void select() {
            parent.selectTab(parent.tabs.indexOf(this), true);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int selected = -1;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position, false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        // The indicator colour comes only from the theme's colorAccent; the tabIndicatorColor
        // attribute, which the library reads from the layout, is ignored.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        indicatorPaint.setColor(a.getColor(0, 0xFF000000));
        a.recycle();
    }

    /** Called once, after the pager has its adapter. */
    public void setupWithViewPager(ViewPager pager) {
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        pager.addOnPageChangeListener(pageListener);
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(adapter.getPageTitle(i));
        }
        selectTab(pager.getCurrentItem(), false);
    }

    private void addTab(CharSequence title) {
        TextView view = new TextView(getContext());
        view.setText(title);
        view.setAllCaps(true);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        final Tab tab = new Tab(this, view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab.select();
            }
        });
        tabs.add(tab);
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected;
    }

    private void selectTab(int index, boolean movePager) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        selected = index;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).view.setSelected(i == index);
            tabs.get(i).view.setAlpha(i == index ? 1f : 0.7f);
        }
        if (movePager && viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected >= 0) {
            View tab = tabs.get(selected).view;
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
