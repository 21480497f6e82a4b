/*
 * Shows notification messages in the recycler view inherited from MediaListFragment, under a
 * header row. setMessages and setListener must be called before onCreateView, which builds the
 * adapter with the listener and passes the stored messages to addItems. The no-data text starts
 * visible and is hidden once any NotificationMessage is added. onDestroy empties and drops the
 * messages, adapter and listener.
 */
package com.telraren.eitvplay.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.List;

public class NotificationFragment extends MediaListFragment {
    private List<NotificationMessage> messages;

    private NotificationAdapter adapter;
    private NotificationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The listener is captured here, so a setListener call made after the view is created
        // never reaches the adapter.
        adapter = new NotificationAdapter(getContext(), getUser(), getInstance(), listener);
        adapter.setHeaderText(getString(R.string.notifications));
        adapter.addHeaderSlot();
        noDataText.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);

        addItems(messages);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This is the same list given to setMessages, so clearing it also empties the caller's
        // list.
        if (messages != null) {
            messages.clear();
        }
        messages = null;

        adapter = null;
        listener = null;
    }

    @Override
    public void reload() {
        // No reload for notifications!
    }

    @Override
    public void addItems(List<?> items) {
        try {
            // A null list, or a null adapter before onCreateView, throws here and is caught below;
            // objects that are not NotificationMessage are skipped.
            for(Object object : items){
                if(object instanceof NotificationMessage) {
                    adapter.addItem(object);
                    noDataText.setVisibility(View.GONE);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public void setMessages(List<NotificationMessage> messages) {
        this.messages = messages;
    }
}
