/*
 * Shows simple Item rows, each a name and an optional logo taken from a drawable resource id.
 * Items are appended one at a time or in batches, and clear empties the list. It registers no
 * click or touch listeners; each row only displays its Item.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目列表适配器
 */
public class ItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Initialised at declaration so addData works right after construction.
     */
    private ArrayList<Item> datas = new ArrayList<Item>();

    public ItemAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends a batch; null is ignored without a refresh.
     */
    public void addData(List<Item> list) {
        if (list != null) {
            datas.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Single-item overload; a null item is ignored.
     */
    public void addData(Item data) {
        if (data != null) {
            datas.add(data);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_data, null);
            holder = new ViewHolder();
            holder.itemTxt = (TextView) convertView.findViewById(R.id.item_txt);
            holder.logoImg = (ImageView) convertView.findViewById(R.id.logo_img);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        Item item = datas.get(position);
        holder.itemTxt.setText(item.getName());

        // -1 marks an item without a logo; any other value is used as a resource id. The view is
        // hidden otherwise because a recycled row may still show an earlier logo.
        if (item.getImageResId() != -1) {
            holder.logoImg.setImageResource(item.getImageResId());
            holder.logoImg.setVisibility(View.VISIBLE);
        } else {
            holder.logoImg.setVisibility(View.GONE);
        }
        // The tag is set after both branches, which stores the holder for a freshly inflated row;
        // without it a recycled row's getTag would return null.
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder {
        public TextView itemTxt;
        public ImageView logoImg;
    }
}
