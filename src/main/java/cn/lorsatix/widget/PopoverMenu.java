/*
 * A dropdown popup that lists named menu entries. Each entry is a map holding a "name" and a
 * "click" listener, shown by MenuAdapter in a ListView. The menu_fill_width text view is given the
 * longest name added so far. show measures the content and opens the popup below the anchor,
 * shifted left as the existing comment describes.
 */
package cn.lorsatix.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorsatix.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopoverMenu extends PopupWindow {

    private LayoutInflater inflater;

    private LinearLayout linearLayout;

    private ListView menuList;

    private MenuAdapter mAdapter;

    private List<Map<String, Object>> menus;

    private TextView tv_fillWidth;

    /**
     * Longest name length in UTF-16 chars. Because of the strict comparison, a tie keeps the
     * earlier name.
     */
    private int maxMenuTextLength = 0;

    public PopoverMenu(Context context) {
        super(context);

        this.inflater = LayoutInflater.from(context);
        this.menus = new ArrayList<Map<String, Object>>();
        this.mAdapter = new MenuAdapter();

        this.initView();
    }

    @SuppressWarnings("deprecation")
	private void initView() {
        this.linearLayout = (LinearLayout) inflater.inflate(R.layout.popover_menu, null);
        this.menuList = (ListView) this.linearLayout.findViewById(R.id.meun_list);
        this.menuList.setAdapter(this.mAdapter);

        this.tv_fillWidth = (TextView) this.linearLayout
                .findViewById(R.id.menu_fill_width);

        this.setContentView(this.linearLayout);

        // Setting the alpha to 0 makes the background drawable transparent, so only the inflated
        // content is visible.
        this.getBackground().setAlpha(0);
        this.setFocusable(true);
        this.setTouchable(true);
        // Together with focusable, this lets a touch outside the popup dismiss it.
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.popover_menu_anim);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addItem(String name, View.OnClickListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("click", listener);
        this.menus.add(map);
        this.mAdapter.notifyDataSetChanged();

        // A null name throws NullPointerException here, after it has already been added to the
        // list.
        if (this.maxMenuTextLength < name.length()) {
            this.maxMenuTextLength = name.length();
            this.tv_fillWidth.setText(name);
        }
    }

    public void addItems(List<String> items,
            List<View.OnClickListener> listeners) {
        View.OnClickListener listener = null;
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i);

            if (this.maxMenuTextLength < name.length()) {
                this.maxMenuTextLength = name.length();
                this.tv_fillWidth.setText(name);
            }

            // When there are fewer listeners than items, the extra items get a null listener.
            // Example: 3 items and 1 listener give entries 2 and 3 no click action.
            if (i < listeners.size()) {
                listener = listeners.get(i);
            } else {
                listener = null;
            }

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", name);
            item.put("click", listener);
            this.menus.add(item);
        }

        // Notifies once after the batch instead of once per item as addItem does.
        this.mAdapter.notifyDataSetChanged();

    }

    public void show(View anchor) {
        // Moves the popup left so its right edge lines up with the anchor's right edge, 10 px short
        // of it. Example: width 200 and anchor 60 give an xoff of 150. The width is WRAP_CONTENT,
        // so the content is measured for it.
        this.linearLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xoff = this.linearLayout.getMeasuredWidth() - anchor.getWidth() + 10;
        showAsDropDown(anchor, - xoff, 0);
    }

    /**
     * The casts are safe because every menu entry is a map whose "name" holds a String and
     * whose "click" holds a listener or null.
     */
    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menus.size();
        }

        @Override
        public Object getItem(int position) {
            return menus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row view gets its holder here. A recycled row reuses the holder stored in its
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popover_item, null);

                viewHolder = new ViewHolder();

                viewHolder.menu = (TextView) convertView
                        .findViewById(R.id.menu_item);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Bind every time, since recycled views belong to another position
            Map<String, Object> item = menus.get(position);
            viewHolder.menu.setText((CharSequence) item.get("name"));
            viewHolder.menu.setOnClickListener((View.OnClickListener) item
                    .get("click"));

            // The tag is set again on every call; for recycled views this stores the same holder.
            convertView.setTag(viewHolder);

            return convertView;
        }

    }

    class ViewHolder {
        public TextView menu;
    }
}
