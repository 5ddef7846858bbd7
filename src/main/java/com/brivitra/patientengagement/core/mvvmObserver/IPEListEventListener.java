package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * An interface that defines what an event handler should do when a `PEListObservable` mutates.
 * @param <ObserverType> The type of the object this event handler will call with.
 * @param <Element> The type of the items of the list.
 */
public interface IPEListEventListener<ObserverType, Element> {
    /**
     * Called when the whole list is set, and once with the current items when subscribing.
     * @param observer The object that subscribed this event handler.
     * @param oldItems The items before the change; null for the call made when subscribing.
     * @param newItems The items after the change.
     */
    void onChange(ObserverType observer, List<Element> oldItems, List<Element> newItems);

    /**
     * Called when items are inserted.
     * @param observer The object that subscribed this event handler.
     * @param oldItems The items before the insertion.
     * @param newItems The items after the insertion.
     * @param insertedRange The indices of the inserted items in newItems.
     */
    void onInsert(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange insertedRange);

    /**
     * Called when items are removed.
     * @param observer The object that subscribed this event handler.
     * @param oldItems The items before the removal.
     * @param newItems The items after the removal.
     * @param removedRange The indices of the removed items in oldItems.
     */
    void onDelete(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange removedRange);

    /**
     * Called when a range of items is replaced by other items.
     * @param observer The object that subscribed this event handler.
     * @param oldItems The items before the replacement.
     * @param newItems The items after the replacement.
     * @param oldRange The indices of the replaced items in oldItems.
     * @param newRange The indices of the replacing items in newItems.
     */
    void onReplace(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange oldRange, PEIndexRange newRange);
}
