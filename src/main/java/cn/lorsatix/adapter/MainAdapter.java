/*
 * Feeds a grid of icons. Each input map's "text", "icon" and "qtip" values become an Icon holding
 * a title, an image resource ID and a badge count. getView shows the title and image and shows the
 * badge only when its count is non-zero. setItemList clears and rebuilds the same list but does
 * not notify the view itself.
 */
package cn.lorsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorsatix.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainAdapter extends BaseAdapter{
    private LayoutInflater inflater;

    /**
     * Rebuilt in place by setItemList, so getItem and getView always read the current entries.
     */
    private List<Icon> mIcons = new ArrayList<Icon>();

    public MainAdapter(List<Map<String, Object>> icons, Context context) {
        inflater = LayoutInflater.from(context);
        createIcon(icons);
    }

    public void setItemList(List<Map<String, Object>> icons) {
        mIcons.clear();
        createIcon(icons);
    }

    /**
     * Appends one Icon per map in iteration order; duplicate maps give duplicate tiles.
     */
    private void createIcon(List<Map<String, Object>> icons) {
        for (Iterator<Map<String, Object>> ite = icons.iterator(); ite.hasNext(); ) {
            Icon icon = new Icon(ite.next());
            mIcons.add(icon);
        }
    }

    @Override
    public int getCount() {
        return mIcons != null ? mIcons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mIcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.main_textItem);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.main_imageItem);
            viewHolder.qtip = (TextView) convertView.findViewById(R.id.main_qtip);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Icon item = mIcons.get(position);
        viewHolder.title.setText(item.getTitle());
        viewHolder.image.setImageResource(item.getImageId());
        int qtip = item.getQtip();
        // Only 0 hides the badge; any other value, negative included, is shown. Both branches set
        // visibility because a recycled row may carry the other state.
        if (qtip == 0) {
            viewHolder.qtip.setVisibility(View.GONE);
        }else{
            viewHolder.qtip.setVisibility(View.VISIBLE);
            viewHolder.qtip.setText(String.valueOf(qtip));
        }
        return convertView;
    }

    class ViewHolder{
        public TextView title;
        public ImageView image;
        public TextView qtip;
    }

    class Icon{

        public Icon() {}

        /**
         * All three keys must be present, or toString throws NullPointerException. "icon" and
         * "qtip" must print as integers: "3" becomes 3, while "3.0" throws NumberFormatException.
         */
        public Icon(Map<String, Object> icon) {
            setTitle(icon.get("text").toString());
            setImageId(Integer.parseInt(icon.get("icon").toString()));
            setQtip(Integer.parseInt(icon.get("qtip").toString()));
        }

        private String title;
        private int imageId;
        private int qtip;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public int getQtip() {
            return qtip;
        }

        public void setQtip(int qtip) {
            this.qtip = qtip;
        }

    }
}
