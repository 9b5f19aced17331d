/*
 * Adapter that lets one object serve both as a java.util.List and as a Swing ListModel over a
 * wrapped list. Every change routed through set, add or remove reaches the wrapped list first and
 * then fires a one-element ListDataEvent. Inherited bulk methods such as addAll and clear go
 * through these methods, so they fire one event per element.
 */
package com.nortetix.swing;

import java.util.AbstractList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A List that is also a Swing ListModel: it keeps its elements in the wrapped list and tells listeners about every
 * change made through it.
 */
public class ListModelWrapper<E> extends AbstractList<E> implements ListModel<E> {

    private final List<E> list;
    private final EventListenerList listeners = new EventListenerList();

    public ListModelWrapper(List<E> list) {
        // The list is kept, not copied. Changes made to it directly fire no events.
        this.list = list;
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public E set(int index, E element) {
        E old = list.set(index, element);
        fire(ListDataEvent.CONTENTS_CHANGED, index, index);
        return old;
    }

    @Override
    public void add(int index, E element) {
        list.add(index, element);
        // Structural changes bump modCount so that iterators from AbstractList fail fast. set
        // leaves it alone because the size does not change.
        modCount++;
        fire(ListDataEvent.INTERVAL_ADDED, index, index);
    }

    @Override
    public E remove(int index) {
        E old = list.remove(index);
        modCount++;
        fire(ListDataEvent.INTERVAL_REMOVED, index, index);
        return old;
    }

    @Override
    public int getSize() {
        return size();
    }

    @Override
    public E getElementAt(int index) {
        return get(index);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        listeners.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        listeners.remove(ListDataListener.class, l);
    }

    private void fire(int type, int index0, int index1) {
        ListDataEvent event = new ListDataEvent(this, type, index0, index1);
        // getListeners returns a fresh array, so a listener that removes itself during the loop
        // does not disturb it.
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            switch (type) {
                case ListDataEvent.INTERVAL_ADDED -> l.intervalAdded(event);
                case ListDataEvent.INTERVAL_REMOVED -> l.intervalRemoved(event);
                default -> l.contentsChanged(event);
            }
        }
    }
}
