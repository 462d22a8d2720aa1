/*
 * Shows cloud pictures grouped by day, one row per group with its time label and a panel holding
 * one image per picture. addData appends groups and clear empties them, each followed by a redraw.
 * Every image is loaded through a single ImageUtils built from the adapter's context, with a
 * default drawable passed for each load.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.Picture;
import com.lorredor.model.PictureGroup;
import com.lorredor.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端图片列表适配器：每行一天，显示日期和当天的图片
 */
public class PictureGroupAdapter extends BaseAdapter {

    private Context mContext;
    private List<PictureGroup> datas = new ArrayList<PictureGroup>();
    private ImageUtils mImageUtils;

    public PictureGroupAdapter(Context context) {
        mContext = context;
        // One loader shared by every row, created once so getView does not build one per image.
        mImageUtils = new ImageUtils(context);
    }

    public void addData(List<PictureGroup> list) {
        if (list != null) {
            datas.addAll(list);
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
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_picture_group, null);
        }
        // Only the row view is reused. The time text and picture panel are looked up again on
        // every call because no holder is kept.
        PictureGroup group = datas.get(position);
        ((TextView) convertView.findViewById(R.id.time_txt)).setText(group.getTime());
        // 图片行每次重建，避免复用的行残留上一天的图片
        LinearLayout picturePanel = (LinearLayout) convertView.findViewById(R.id.picture_panel);
        picturePanel.removeAllViews();
        for (Picture picture : group.getPictures()) {
            // Inflating with the panel as parent but attachToRoot false gives the image the
            // panel's layout params, and addView then attaches it exactly once. Each group needs a
            // non-null picture list here.
            ImageView pictureImg = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.item_picture,
                    picturePanel, false);
            picturePanel.addView(pictureImg);
            // The image is already in the panel when loading starts. A group with an empty list
            // shows only its time.
            mImageUtils.loadPictureToSrc(picture.getUrl(), pictureImg, R.drawable.default_picture);
        }
        return convertView;
    }
}
