/*
 * Shows Bluetooth devices in a RecyclerView, matching rows by device address, with a per-row
 * indicator that is visible only while a device is CONNECTING. Lists go in through submitList,
 * which hands a copy to an AsyncListDiffer; the differ works out the row changes and sends them to
 * this adapter. Every read (count, item, position lookup) uses the differ's current list, not the
 * kept list. When only a row's connection state changes, the diff callback returns the new state
 * as a payload, and the three-argument bind then toggles just the indicator. Clicks go to one
 * optional listener.
 */
package cn.valrano.shop.bluetooth;

import android.support.annotation.NonNull;
import android.support.v7.recyclerview.extensions.AsyncDifferConfig;
import android.support.v7.recyclerview.extensions.AsyncListDiffer;
import android.support.v7.util.AdapterListUpdateCallback;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrano.shop.R;

import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.ViewHolder> {

    private static final String TAG = "BluetoothListAdapter: ";
    /**
     * Connection states stored in BluetoothItem.connectState and sent as diff payloads; the
     * binders only tell CONNECTING apart from the other two.
     */
    public static final int UNCONNECTED=0;
    public static final int CONNECTING=1;
    public static final int CONNECTED=2;

    private OnItemClickListener onItemClickListener;
    private List<BluetoothItem> bluetoothItems;

    /**
     * AdapterListUpdateCallback passes each computed insert, remove, move and change to this
     * adapter, so no notify call is needed after submitList.
     */
    private final AsyncListDiffer<BluetoothItem> differ = new AsyncListDiffer<>(
            new AdapterListUpdateCallback(this),
            new AsyncDifferConfig.Builder<>(new BluetoothItemCallback()).build());

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device,parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final View itemView = holder.itemView;
        itemView.setVisibility(View.VISIBLE);
        BluetoothItem item = getItem(position);
        BluetoothView bluetoothView = itemView.findViewById(R.id.bv_item);
        TextView tvConnectState = itemView.findViewById(R.id.tv_connect_state);
        bluetoothView.set(item.bluetoothName);
        // Both branches set visibility because a recycled row keeps whatever an earlier bind left;
        // CONNECTED and UNCONNECTED both hide the indicator.
        if(item.connectState==CONNECTING){
            tvConnectState.setVisibility(View.VISIBLE);
        }else{
            tvConnectState.setVisibility(View.GONE);
        }

        // The click reports the row's position at the time of the click, which a diff moves when it
        // inserts or removes rows above it.
        itemView.setOnClickListener((v) -> {
            int adapterPosition = holder.getAdapterPosition();
            // NO_POSITION means the row is no longer tied to a data position, for example while it
            // is being removed, so the click is dropped.
            if(onItemClickListener!=null&&adapterPosition!=RecyclerView.NO_POSITION){
                onItemClickListener.onItemClick(itemView,adapterPosition);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        KLog.i(TAG,"onBindViewHolder_3: "+payloads.size());
        // An empty list means a full change, such as notifyItemChanged with no payload, so the row
        // is bound from scratch.
        if(payloads.isEmpty()){
            onBindViewHolder(holder,position);
        }else{
            // The payload is read as a connection state, the only payload type getChangePayload
            // returns.
            int connectState = (int) payloads.get(0);
            View view = holder.itemView.findViewById(R.id.tv_connect_state);
            if(connectState==CONNECTING){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.GONE);
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Kept so refresh can submit it again. Null clears the shown list. The differ gets a copy, so
     * changes the caller makes to the kept list show at the next refresh.
     */
    public void submitList(List<BluetoothItem> bluetoothItems) {
        this.bluetoothItems=bluetoothItems;
        differ.submitList(bluetoothItems == null ? null : new ArrayList<>(bluetoothItems));
    }

    public List<BluetoothItem> getItems(){
        return differ.getCurrentList();
    }

    /**
     * Linear scan of the shown list by address that returns the first match or -1; for example,
     * addresses [A, B] and B give 1.
     */
    public int getPosition(String address){
        List<BluetoothItem> currentList = differ.getCurrentList();
        for (int i=0;i<currentList.size();i++){
            BluetoothItem bluetoothItem = currentList.get(i);
            if(bluetoothItem.bluetoothAddress.equals(address)){
                return i;
            }
        }
        return -1;
    }

    public BluetoothItem getItem(int position){
        return differ.getCurrentList().get(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public void refresh(){
        submitList(bluetoothItems);
    }

    public BluetoothItem getPositionItem(int position) {
        return getItem(position);
    }

    public static class BluetoothItemCallback extends DiffUtil.ItemCallback<BluetoothItem> {

        @Override
        public boolean areItemsTheSame(BluetoothItem oldItem, BluetoothItem newItem) {
            // Rows are matched by address, so a device keeps its row across lists even when its
            // other fields change.
            return oldItem.bluetoothAddress.equals(newItem.bluetoothAddress);
        }

        @Override
        public boolean areContentsTheSame(BluetoothItem oldItem, BluetoothItem newItem) {
            // Contents are compared by each item's string form, so a change that toString does not
            // show leaves the row as it is.
            return oldItem.toString().equals(newItem.toString());
        }

        @Override
        public Object getChangePayload(BluetoothItem oldItem, BluetoothItem newItem) {
            // A changed connection state comes back as a boxed int for the three-argument bind.
            // Any other content change gets the base class result, null, which leads to a full
            // rebind.
            if(newItem.connectState!=oldItem.connectState){
                KLog.i(TAG,newItem);
                return newItem.connectState;
            }
            return super.getChangePayload(oldItem, newItem);
        }
    }
}
