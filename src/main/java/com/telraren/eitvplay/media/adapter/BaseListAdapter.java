package com.telraren.eitvplay.media.adapter;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Base adapter. This adapter supplies the control of the list of objects.
 */
public abstract class BaseListAdapter
        extends
        RecyclerView.Adapter
        implements
        Serializable {
    public LoadMoreListener selectionListener;
    public LinkedList<Object> items;
    MediaSelectionListener clickListener;
    LayoutInflater inflater;
    private final Object lock = new Object();

    /**
     * The inflater and list are created here, so subclasses can rely on both being non-null.
     */
    BaseListAdapter() {
        inflater = LayoutInflater.from(EitvApplication.getInstance());
        items = new LinkedList<>();
    }

    /**
     * Supply a callback to an external class to take action when an event happen.
     *
     * @param listener Callback
     */
    public void setClickListener(MediaSelectionListener listener) {
        clickListener = listener;
    }

    /**
     * Add items to the list of objects
     *
     * @param newItems Objects
     */
    public void addAll(List<?> newItems) {
        // Holding the lock across the whole loop keeps one batch from interleaving with other
        // locked adds; addItem re-enters the same lock, which Java monitors allow.
        synchronized (lock) {
            for (Object instance : newItems)
                addItem(instance);
        }
    }

    /**
     * Add a new item to the list
     *
     * @param item Object
     */
    public void addItem(Object item) {
        synchronized (lock) {
            // Items are unique by equals(), so adding an existing object does nothing; the
            // contains check walks the whole linked list on each add.
            if (!items.contains(item))
                items.add(item);
        }
    }

    /**
     * Add a null header slot at the start of the list of objects, unless one is already there.
     */
    public void addHeaderSlot() {
        // Unlike the other list methods this runs without the lock. The null slot is only inserted
        // when the first item is not already null, so repeated calls leave a single header slot.
        if (items != null) {
            if (items.size() > 0) {
                if (items.getFirst() != null) {
                    items.add(0, null);
                }
            } else
                items.add(0, null);
        }
    }

    /**
     * Get the size of the Array
     *
     * @return Size of array
     */
    public int size() {

        synchronized (lock) {
            return items.size();
        }
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
    }

    public void setSelectionListener(LoadMoreListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
