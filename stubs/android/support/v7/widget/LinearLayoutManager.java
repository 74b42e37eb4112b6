// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView's list and
// reports its first fully visible row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            final ListView list = recyclerView.list;
            list.setSelection(position);
            // A data change before the first layout resets the list to the top: select again after it.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(position);
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() >= list.getPaddingTop()
                    && row.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
