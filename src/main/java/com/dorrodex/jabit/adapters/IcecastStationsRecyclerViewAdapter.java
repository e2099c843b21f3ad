/*
 * Shows a list of IcecastStation entries, each row with its name, description and URL, and reports
 * a tapped station to an OnSelectedListener. replaceStations swaps in a new list and triggers a
 * full rebind, after which RecyclerView calls onCreateViewHolder and onBindViewHolder for the
 * visible rows. A StationDividerDecoration is built once in the constructor, added when the
 * adapter is attached to a RecyclerView and removed on detach. It pads each row with the activity
 * margin and draws a one-pixel line below each visible row except the last.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.models.IcecastStation;
import com.dorrodex.jabitapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists Icecast stations.
 */
public class IcecastStationsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter-owned backing list; replaceStations copies entries into it rather than keeping the
     * caller's list, so later changes to that list don't reach the adapter.
     */
    private final List<IcecastStation> stations;

    /**
     * Used at click time to turn the tapped row view back into an adapter position.
     */
    private final RecyclerView recyclerView;

    private final StationDividerDecoration decoration;

    private final int cardElevation;

    /**
     * May be null, in which case taps are ignored.
     */
    private OnSelectedListener listener;

    /**
     * Constructor.
     */
    public IcecastStationsRecyclerViewAdapter(RecyclerView recyclerView, OnSelectedListener listener) {
        setHasStableIds(false);

        // create member objects
        this.stations = new ArrayList<>();
        this.recyclerView = recyclerView;
        this.decoration = new StationDividerDecoration(recyclerView.getContext());
        this.cardElevation = recyclerView.getResources().getDimensionPixelSize(R.dimen.card_elevation);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    @Override
    public long getItemId(int position) {
        return stations.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();

        final IcecastStation station = stations.get(position);

        final StationViewHolder stationViewHolder = (StationViewHolder)holder;
        stationViewHolder.titleView.setText(station.mName);
        stationViewHolder.descriptionView.setText(station.mDescription);
        stationViewHolder.urlView.setText(station.mUrl);

        stationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is looked up when the tap happens rather than captured at bind
                    // time, so it follows the row's current place in the list.
                    int index = recyclerView.getChildAdapterPosition(v);
                    listener.onItemSelected(stations.get(index));
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Paired with the removal in onDetachedFromRecyclerView, so the decoration is present only
        // while the adapter is attached.
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Clears and refills the list, then reports a full data change so every visible row is
     * rebound.
     */
    public void replaceStations(ArrayList<IcecastStation> stations) {
        this.stations.clear();
        this.stations.addAll(stations);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.icecast_list_content, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(decoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * View holder.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per inflated row, so binding doesn't search the hierarchy
         * again.
         */
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView urlView;

        public StationViewHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.title);
            descriptionView = (TextView)view.findViewById(R.id.description);
            urlView = (TextView)view.findViewById(R.id.url);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * List item decorator.
     */
    private class StationDividerDecoration extends RecyclerView.ItemDecoration {

        private final Paint paint;

        private final int margin;

        public StationDividerDecoration(Context context) {
            paint = new Paint();
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ContextCompat.getColor(context, R.color.colorSecondary));
            // The margin is read from the application-wide resources, while the colour above uses
            // the passed context.
            margin = App.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.activity_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Worked: with three stations, row 0 gets top = margin, rows 1 and 2 get a 1-pixel top
            // gap, row 2 also gets bottom = margin, and every row gets the margin on both sides.
            // The 1-pixel gap leaves room for the line drawn in onDrawOver.
            int index = parent.getChildAdapterPosition(view);
            if (index > 0) {
                outRect.top = 1;
            }
            if (index == 0) {
                outRect.top = margin;
            }
            if (index == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = margin;
            }
            outRect.left = margin;
            outRect.right = margin;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // Stops at count-1, so no line is drawn below the last visible child; each line sits
            // at the child's bottom plus its bottom margin and spans the padded width.
            for (int i = 0, count = parent.getChildCount(); i < count-1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final float top = child.getBottom() + params.bottomMargin;
                c.drawLine(left, top, right, top, paint);
            }
        }
    }

    public interface OnSelectedListener {

        void onItemSelected(IcecastStation station);

    }
}
