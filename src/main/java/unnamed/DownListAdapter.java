/*
 * Backs a drop-down list of account name strings. Each row shows the name plus a delete icon drawn
 * with an icon font. Taps go to one OnItemActionListener as an action code and the row position.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdario.dysdk.R;

import java.util.List;

public class DownListAdapter extends BaseAdapter {

    public Context context;
    /**
     * The list is held by reference, so a caller who changes it must call notifyDataSetChanged for
     * the rows to follow.
     */
    public List<String> list;
    public Typeface ttf;
    public OnItemActionListener onItemActionListener;

    public interface OnItemActionListener {
        //1 选择账号  2 删除账号
        void onItemAction(int action, int position);
    }

    public DownListAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
        // The icon font is loaded once per adapter and reused by every row, so it is not reloaded
        // on each bind.
        this.ttf = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.onItemActionListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id is not stable after the list is edited.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only a null convertView inflates a new one.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dysdk_down_list_item, parent, false);
        }
        TextView nameText = convertView.findViewById(R.id.dysdk_down_item_name);
        nameText.setText(list.get(position));
        // Click listeners are re-set on every bind, so a recycled row always reports its current
        // position and never the one it showed before.
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnItemActionListener must be called before any row is tapped, because the
                // listener is called with no null check.
                onItemActionListener.onItemAction(1, position);
            }
        });
        TextView deleteTtf = convertView.findViewById(R.id.dysdk_down_item_delete);
        deleteTtf.setTypeface(ttf);
        deleteTtf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemActionListener.onItemAction(2, position);
            }
        });
        return convertView;
    }
}
