// Stand-in for the QuickAction popup library's popup: shows its items in a PopupMenu at a view
// and reports the tapped item to its listener.
package net.londatiga.android;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;

    /**
     * Orientation is ignored; the QuickAction library lays items out horizontally or vertically by
     * it.
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Titles only, in a plain PopupMenu, instead of the library's own icon popup.
        final PopupMenu popup = new PopupMenu(context, anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            menu.add(0, item.actionId, i, item.title);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int position = menuItem.getOrder();
                popup.dismiss();
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, position, menuItem.getItemId());
                }
                return true;
            }
        });
        popup.show();
    }
}
