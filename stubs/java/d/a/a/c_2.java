// Stand-in for the action popup library's popup (obfuscated names are the API the app calls):
// shows its items in a PopupMenu at a view and reports the tapped item to its listener.
package d.a.a;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class c_2 {
    public interface a_2 {
        void a(c_2 popup, int position, int itemId);
    }

    private final Context context;
    private final List<d.a.a.a_2> items = new ArrayList<d.a.a.a_2>();
    private a_2 listener;

    public c_2(Context context, int unused) {
        this.context = context;
    }

    public void a(d.a.a.a_2 item) {
        items.add(item);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void b(View anchor) {
        final PopupMenu popup = new PopupMenu(context, anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            d.a.a.a_2 item = items.get(i);
            menu.add(0, item.id, i, item.title);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int position = menuItem.getOrder();
                popup.dismiss();
                if (listener != null) {
                    listener.a(c_2.this, position, menuItem.getItemId());
                }
                return true;
            }
        });
        popup.show();
    }
}
