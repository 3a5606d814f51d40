/*
 * Backs a list of uid strings and turns taps on a row into Handler messages for its owner. getView
 * binds each uid to a recycled row through ViewHolder. Tapping the text sends what=2 through
 * changeUser, and tapping the delete icon sends what=3 through deleteUser, each with the uid as
 * obj. The adapter itself never changes the list.
 */
package red.yyzkj.lsb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import red.yyzkj.lsb.R;

public class UidListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private Handler handler;

    private ArrayList<String> lists;

    public ArrayList<String> getLists() {
        return lists;
    }

    /**
     * Only swaps the reference; notifyDataSetChanged must be called afterwards for the list view
     * to redraw.
     */
    public void setLists(ArrayList<String> lists) {
        this.lists = lists;
    }

    public UidListAdapter(Context context, Handler handler, ArrayList<String> list) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.handler = handler;
        this.lists = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never asked for a position while lists is
        // null.
        return lists == null || lists.size() == 0 ? 0 : lists.size();
    }

    @Override
    public String getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its holder in its tag, so only new rows inflate
        // the layout and look up the two child views.
        ViewHolder holder;
        if (null == convertView) {
            //创建一个ViewHoler对象
            holder = new ViewHolder();

            //导入布局并赋值给convertview
            convertView = mInflater.inflate(R.layout.uid_item_layout, null);
            holder.tvUid = convertView.findViewById(R.id.tv_uid_name);
            holder.ivClose = convertView.findViewById(R.id.iv_uid_delete);
            //为view设置标签

            convertView.setTag(holder);


        } else {
            //取出holder
            holder = (ViewHolder) convertView.getTag();

        }

        final String itemStr = getItem(position);
        holder.tvUid.setText(itemStr);

        // Listeners are set again on every bind because a recycled row may have shown a different
        // uid; each one captures this row's itemStr.
        holder.tvUid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeUser(itemStr);
            }
        });

        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteUser(itemStr);
            }
        });

        return convertView;
    }

    /**
     * holder类
     *
     */
    public final class ViewHolder {
        public TextView tvUid;
        public ImageView ivClose;
    }

    public void changeUser(String item) {
        Message msg = new Message();
        // Codes 2 and 3 must match the codes the owning Handler checks; changing one side alone
        // breaks both actions.
        msg.what = 2;
        msg.obj = item;
        handler.sendMessage(msg);

    }

    public void deleteUser(String item) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = item;
        handler.sendMessage(msg);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            //创建一个ViewHoler对象
            holder = new ViewHolder();

            //导入布局并赋值给convertview
            convertView = mInflater.inflate(R.layout.uid_item_layout, null);
            holder.tvUid = convertView.findViewById(R.id.tv_uid_name);
            holder.ivClose = convertView.findViewById(R.id.iv_uid_delete);
            //为view设置标签
            convertView.setTag(holder);


        } else {
            //取出holder
            holder = (ViewHolder) convertView.getTag();

        }

        return convertView;
    }

}
