/*
 * Adapts a list of Server objects for a list widget: the count, items and ids come straight from
 * the list, with each position used as the index, and getView fills the platform's two-line item
 * layout with a server's name on the first line and its main URL on the second.
 */
package com.weltera.bankon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltera.ft_sdk.Server;

import java.util.List;

/**
 * Lists the servers of the hidden server-mode dialog, each with its name and its main URL.
 */
class ServerListAdapter extends BaseAdapter {
    final Context context;
    /**
     * Stored as given, so positions index this very list.
     */
    final List<Server> servers;

    ServerListAdapter(Context context, List<Server> servers) {
        this.context = context;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id names a different server once the list's order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is refilled as is; a new one is inflated without attaching, as the list
        // attaches what getView returns.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Server server = servers.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(server.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(server.mainUrl);
        return view;
    }
}
