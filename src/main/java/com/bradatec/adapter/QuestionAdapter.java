/*
 * Lists frequently asked questions by title alone. addData appends a page and clear empties the
 * list, each followed by a redraw, and getView reuses the row view but looks up its title text on
 * every call.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题列表适配器
 */
public class QuestionAdapter extends BaseAdapter {

    private Context mContext;
    private List<Question> datas = new ArrayList<Question>();

    public QuestionAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list is ignored, and appended entries keep the order given, duplicates included.
     */
    public void addData(List<Question> list) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_question, null);
        }
        TextView titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
        titleTxt.setText(datas.get(position).getTitle());
        return convertView;
    }
}
