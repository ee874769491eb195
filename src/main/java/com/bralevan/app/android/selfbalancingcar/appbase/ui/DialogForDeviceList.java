/*
 * Device picker built from its arguments. onCreateDialog reads the serialized list and shows one
 * row per label; tapping a row passes that entry's key to the ItemSelectListener and closes the
 * dialog.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.DeviceCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the found cars by label (argument "deviceMap", a list of DeviceCircle.DeviceInformation).
 * Tapping one reports its key and closes the list.
 */
public class DialogForDeviceList extends AbstractDialogFragment {

    private ItemSelectListener itemSelectListener;

    public void setItemSelectListener(ItemSelectListener listener) {
        itemSelectListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments holding this list; without them this throws. The list is read once,
        // so rows and entries stay in the same order.
        @SuppressWarnings("unchecked")
        final List<DeviceCircle.DeviceInformation> devices =
                (List<DeviceCircle.DeviceInformation>) getArguments().getSerializable("deviceMap");
        List<String> labels = new ArrayList<String>();
        for (DeviceCircle.DeviceInformation device : devices) {
            labels.add(device.label);
        }
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_list, null);
        ListView listView = (ListView) rootView.findViewById(R.id.list_devices);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_device_list, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemSelectListener != null) {
                    // Row position and list index match because the labels were built in the
                    // list's order; for example, tapping the third row reports devices.get(2).key.
                    itemSelectListener.onDeviceSelected(devices.get(position).key);
                }
                // Closes even when no listener is set, as happens after recreation.
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }

    public interface ItemSelectListener {
        void onDeviceSelected(String key);
    }
}
