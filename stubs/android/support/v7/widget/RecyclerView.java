// Stand-in for the support library's RecyclerView: a framework ListView (inside this frame) that
// shows the rows a RecyclerView.Adapter creates and binds.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;
    private RowSource rows;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A size hint; a ListView measures its rows itself and needs none. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.rowSources.remove(rows);
        }
        this.adapter = adapter;
        rows = adapter == null ? null : new RowSource(adapter);
        if (rows != null) {
            adapter.rowSources.add(rows);
        }
        list.setAdapter(rows);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<BaseAdapter> rowSources = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void notifyDataSetChanged() {
            for (BaseAdapter rows : rowSources) {
                rows.notifyDataSetChanged();
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /** Hands the adapter's rows to the ListView, reusing a row's holder when the list recycles it. */
    private static final class RowSource extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;
        private final Map<View, ViewHolder> holders = new HashMap<>();

        @SuppressWarnings("unchecked")
        RowSource(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
