/*
 * Base RecyclerView adapter that loads a Cursor on an AsyncTask and shows its rows, with an
 * optional header and footer slot around them. A load starts from the constructor, on attach, and
 * on every setFilter or reload. Each new load cancels the previous one, so only the newest task
 * swaps in its cursor. The old cursor is closed, and then notifyDataSetChanged and the
 * onCursorLoaded hook run. Subclasses supply the query, the per-row ids, the view types and the
 * holders, and they always receive cursor-relative positions.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<
        RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Replaced only by deliverCursor and cleared on detach. Both run under the adapter's monitor,
     * and this adapter closes the cursor it holds.
     */
    private Cursor cursor;
    /**
     * The newest running load, or null once it has delivered its cursor.
     */
    private LoadCursorTask loadTask;

    private View footerView;
    private View headerView;

    /**
     * Read by subclasses inside loadCursor. Change it through setFilter so that a reload follows.
     */
    protected String filter;

    public CursorRecyclerAdapter(Context context) {
        super();
        // Stable ids let RecyclerView match rows across notifyDataSetChanged, so getItemId must
        // return a distinct id per row.
        setHasStableIds(true);
        this.context = context;

        // Starts the first background load as soon as the adapter exists.
        setFilter(null);
    }

    protected Context getContext() {
        return context;
    }

    public abstract int getCursorViewType(int position);

    public abstract long getCursorItemId(int position);

    /**
     * The sentinel ids -100 and -101 from getItemId double as the header and footer view types, so
     * subclass view types must avoid those two values.
     */
    @Override
    public final int getItemViewType(int position) {
        long id = getItemId(position);

        if(id == -100) {
            return -100;
        }
        else if(id == -101) {
            return -101;
        }
        else {
            return getCursorViewType(position - getHeaderCount());
        }
    }

    @Override
    public long getItemId(int position) {
        if(headerView != null) {
            if(position == 0) {
                return -100;
            }
            position--;
        }
        else if(position == getCursor().getCount() && footerView != null) {
            return -101;
        }

        return getCursorItemId(position - getHeaderCount());
    }

    public int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

    /**
     * The header and footer each add one slot. Before any cursor arrives, only those slots are
     * counted: with a header and a 20-row cursor the count is 21, and with only a header it is 1.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if(headerView != null) {
            size++;
        }
        if(footerView != null) {
            size++;
        }

        return cursor == null ? size : size + cursor.getCount();
    }

    public abstract RecyclerView.ViewHolder createCursorViewHolder(ViewGroup parent, int viewType);
    public abstract void bindCursorViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);
    public abstract void recycleCursorViewHolder(RecyclerView.ViewHolder holder);

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        recycleCursorViewHolder(holder);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == -100) {
            return new HeaderViewHolder(headerView);
        }
        else if(viewType == -101){
            return new FooterViewHolder(footerView);
        }
        else {
            return createCursorViewHolder(parent, viewType);
        }
    }

    /**
     * Header and footer rows have nothing to bind. For the others, the cursor is moved first so
     * the subclass reads the matching row, and it gets a null cursor if none has loaded.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            return;
        } else if (holder instanceof FooterViewHolder) {
            return;
        }

        int cursorPosition = position - getHeaderCount();

        if (getCursor() != null) {
            getCursor().moveToPosition(cursorPosition);
        }

        bindCursorViewHolder(holder, getCursor(), cursorPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each attach starts a fresh load; reloadCursor cancels any load still running from the
        // constructor.
        reloadCursor();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // A load still running is cancelled, so its cursor is closed instead of delivered.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Shares the adapter lock with deliverCursor, so a cursor is not closed while it is being
        // swapped in.
        synchronized (this) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Runs on the AsyncTask's worker thread, so it must not touch views; it may return null.
     */
    public abstract Cursor loadCursor();

    /**
     * Hook that runs on the main thread right after a new cursor has been swapped in and the data
     * change announced.
     */
    public void onCursorLoaded() {
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        reloadCursor();
    }

    /**
     * cancel(true) stops the older task from reaching onPostExecute, so only the newest query's
     * cursor is ever delivered.
     */
    private void reloadCursor() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadCursorTask();
        loadTask.execute();
    }

    protected void reload() {
        // Reruns the load with the current filter, for subclasses whose query depends on other
        // state.
        setFilter(filter);
    }

    private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {
        /**
         * Kept so that onCancelled can close a cursor the worker opened after this task was
         * cancelled.
         */
        private Cursor loadedCursor = null;

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadCursorInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (loadedCursor != null) {
                loadedCursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            deliverCursor(cursor);
        }

        protected Cursor loadCursorInBackground(Void... params) {
            loadedCursor = loadCursor();
            return loadedCursor;
        }

        /**
         * Runs on the main thread through onPostExecute. loadTask is cleared only if it still
         * points at this task, and the previous cursor is closed before the new one is installed.
         */
        protected void deliverCursor(Cursor newCursor) {
            synchronized (CursorRecyclerAdapter.this) {
                if (loadTask == this) { // make sure we don't clear other loaders tasks
                    loadTask = null;
                }

                if (getCursor() != null) {
                    getCursor().close();
                }

                cursor = newCursor;
                notifyDataSetChanged();
                onCursorLoaded();
            }
        }
    }

    /**
     * Marker type that lets onBindViewHolder recognise and skip header rows.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
