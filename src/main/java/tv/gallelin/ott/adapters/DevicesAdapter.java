/*
 * Backs a ListView of the user's devices, one row each with number, model and id, where a row's
 * delete button removes that device through a GetDevices request. The row for this device
 * (MainActivity.DEVICE_UUID) hides its delete button and is remembered in selectedItemId and
 * selectedItem, and the rows next to it point D-pad focus at it. Back on a row, a delete button or
 * the list removes every fragment from the hosting activity. After a successful delete the list
 * changes in place and selection moves to the row above.
 */
package tv.gallelin.ott.adapters;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.GetDevices;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.models.Device;

public class DevicesAdapter extends BaseAdapter
{
    /**
     * Holds the caller's list itself, so the constructor's placeholder and later deletes change
     * that same list.
     */
    protected List<Device> items   = new ArrayList<Device>();
    private LayoutInflater inflater;
    private MainExoPlayerActivity context;
    /**
     * Position of this device's row, -1 until a bind sees it; that position is also the view id
     * given to the row's info layout, which the focus targets refer to.
     */
    private int selectedItemId = -1;
    private View selectedItem = null;

    public DevicesAdapter(MainExoPlayerActivity context, List<Device> _items)
    {
        this.context = context;
        items = _items;
        // A null or empty input gets one entry for this device, so the list starts with at least
        // that row.
        if(_items == null || (_items != null && _items.size() == 0)){
            if(items == null){
                items = new ArrayList<Device>();
            }
            Device device = new Device(MainActivity.DEVICE_UUID,MainActivity.DEVICE_NAME);
            items.add(device);
        }
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do that for the list to redraw.
     */
    public void setItems(List<Device> _items)
    {
        this.items = _items;
    }

    public List<Device> getItems()
    {
        return this.items;
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, final ViewGroup parent)
    {
        final DevicesViewHolder holder;
        // First use inflates the row and caches its child views in a holder kept as the view's
        // tag; recycled rows take the holder back from the tag.
        if (convertView == null) {
            holder = new DevicesViewHolder();
            convertView = (LinearLayout) inflater.inflate(R.layout.fragment_devices_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            holder.devices_number = convertView.findViewById(R.id.devices_number);
            holder.devices_model = convertView.findViewById(R.id.devices_model);
            holder.devices_id = convertView.findViewById(R.id.devices_id);
            holder.layout_delete_item = convertView.findViewById(R.id.layout_delete_item);
            holder.layout_devices_info = convertView.findViewById(R.id.layout_devices_info);
            convertView.setTag(holder);
        } else {
            holder = (DevicesViewHolder) convertView.getTag();
        }
        // The view id is the row's position, set on every bind, so recycled rows match theirs.
        holder.layout_devices_info.setId(position);

        // Re-enabled on every bind because pressing delete disables it, and the view may be
        // recycled for another row.
        holder.layout_delete_item.setEnabled(true);
        Device listItem = (Device) getItem(position);
        if(listItem != null) {
            holder.devices_number.setText(String.valueOf(position + 1));
            holder.devices_model.setText(listItem.getModel());
            holder.devices_id.setText(listItem.getDevice_id());
            // INVISIBLE rather than GONE keeps the button's space, so this device's row lines up
            // with the others.
            holder.layout_delete_item.setVisibility(listItem.getDevice_id().equals(MainActivity.DEVICE_UUID) ? View.INVISIBLE : View.VISIBLE);
            if(listItem.getDevice_id().equals(MainActivity.DEVICE_UUID)){
                selectedItemId = position;
                selectedItem = convertView;
            }
            // Neighbours' D-pad focus targets the view id equal to the current device's position.
            // Targets left from the row's earlier position are cleared first.
            holder.layout_delete_item.setNextFocusDownId(View.NO_ID);
            holder.layout_delete_item.setNextFocusUpId(View.NO_ID);
            // Example: with this device at position 3 (view id 3), row 2's button moves down to id
            // 3 and row 4's moves up to it.
            if(selectedItem != null && position == selectedItemId - 1){
                holder.layout_delete_item.setNextFocusDownId(selectedItemId);
            }
            if(selectedItem != null && position == selectedItemId + 1){
                holder.layout_delete_item.setNextFocusUpId(selectedItemId);
            }

        }

        try{
            holder.layout_devices_info.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
            });
            // Returns false even after starting a delete, so the key event is still passed on.
            holder.layout_delete_item.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        try {
                            holder.layout_delete_item.setEnabled(false);
                            deleteDevice(position, (ListView) parent);
                        }catch (Exception e){}
                    }else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
            });
            // The touch is taken whole and deletes only when the finger is lifted; a touch the
            // list takes for a scroll is cancelled and deletes nothing. Disabling the button first
            // is meant to stop repeated deletes.
            holder.layout_delete_item.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return true;
                    try {
                        holder.layout_delete_item.setEnabled(false);
                        deleteDevice(position, (ListView) parent);
                    }catch (Exception e){}
                    return false;
                }
            });

            // Reapplies the targets whenever focus changes, which covers rows bound before this
            // device's row had been seen and selectedItem was still null.
            holder.layout_delete_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(selectedItem != null && position == selectedItemId - 1){
                        v.setNextFocusDownId(selectedItemId);
                    }
                    if(selectedItem != null && position == selectedItemId + 1){
                        v.setNextFocusUpId(selectedItemId);
                    }
                }
            });

            // Set on the shared list at every bind; each call replaces the previous listener.
            parent.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
        return convertView;
    }

    public class DevicesViewHolder {
        TextView devices_number;
        TextView devices_model;
        TextView devices_id;
        LinearLayout layout_delete_item;
        LinearLayout layout_devices_info;
    }

    /**
     * Removes every fragment in the activity's manager, each in its own transaction;
     * commitAllowingStateLoss lets this run even after the activity state has been saved.
     */
    private void onBack(){
        try {
            if (context != null) {
                FragmentManager fragmentManager = context.getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        context.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
        }catch (Exception e){}
    }

    /**
     * Sends the request off the UI thread. The item is removed locally, from the position it has
     * when the answer comes, only after a non-null result.
     */
    private void deleteDevice(int position, ListView parent){
        if(position < 0){
            return;
        }
        try {
            final Device item = (Device) getItem(position);
            if(item != null) {
                // The request carries the session token, this device's uuid and name, and the id
                // of the device to remove.
                String cmd_remove_devices = "https://ott-service.example/?token=" + DemoUtil.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=user_info&for=remove&devices="+item.getDevice_id();
                new GetDevices(context, item.getDevice_id()) {
                    @Override
                    protected void onPostExecute(List<Device> devices) {
                        int position = items.indexOf(item);
                        if (devices != null && position >= 0) {
                            items.remove(position);
                            notifyDataSetChanged();
                            // Example: deleting the row at 4 selects and focuses row 3; deleting
                            // row 0 leaves the selection as it was but still focuses the list.
                            int _pos = position - 1;
                            if(_pos >= 0){
                                if(items.get(_pos) != null){
                                    // selectedItemId now points at the row above rather than at
                                    // this device, so focus targets on the next binds aim there
                                    // until this device's row is bound again.
                                    selectedItemId = _pos;
                                    if(parent != null){
                                        parent.setSelection(_pos);
                                    }
                                }
                            }
                            if(parent != null){
                                parent.requestFocus();
                            }
                        }
                    }
                }.execute(cmd_remove_devices);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
