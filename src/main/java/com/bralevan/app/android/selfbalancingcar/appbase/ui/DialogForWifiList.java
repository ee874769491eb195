/*
 * Wi-Fi picker shown as a DialogFragment with a custom view. onCreateView asks WifiController for
 * a scan and lists the distinct SSIDs from the scan results. A tap enables the saved network with
 * that SSID and then closes the dialog.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.WifiController;
import unnamed.WifiOperations;

/**
 * Lists the Wi-Fi networks in reach and connects to the one chosen, when the phone knows it.
 */
public class DialogForWifiList extends DialogFragment {

    private WifiOperations wifi;
    private final List<String> names = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wifi = new WifiController(getContext());
        wifi.startScan();
        for (ScanResult result : wifi.getScanResults()) {
            // Several access points can share one SSID, and each name is listed once. names
            // belongs to the fragment, so a rebuilt view keeps the earlier names without doubling
            // them.
            if (!names.contains(result.SSID)) {
                names.add(result.SSID);
            }
        }
        ListView listView = (ListView) inflater.inflate(R.layout.dialog_wifi_list, container, false);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(names.get(position));
                dismiss();
            }
        });
        return listView;
    }

    private void connect(String ssid) {
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
            // Saved configurations store the SSID in double quotes, so "Home" from a scan is
            // compared as "\"Home\"". When no saved network matches, nothing is enabled.
            if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                wifi.enableNetwork(configuration.networkId);
                return;
            }
        }
    }
}
