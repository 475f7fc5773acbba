/*
 * Keeps search results in order next to a set of their ids, for quick contains checks. Add, remove
 * and replace update both; the setter adopts a new list and rebuilds the set from it.
 */
package com.welsabex.android.channels.messages.adapters;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;

import java.util.ArrayList;
import java.util.HashSet;

public class SmartCompleteResultContainer {

    /**
     * Replaced wholesale by setSCResultArrayList, so it is not final.
     */
    private ArrayList<GrapeSearchResult> SCResultArrayList = new ArrayList<>();
    private final HashSet<String> SCResultIdsHashSet = new HashSet<>();

    public int size() {
        return SCResultArrayList.size();
    }

    public GrapeSearchResult getItemAtIndex(int position) {
        return SCResultArrayList.get(position);
    }

    public boolean contains(String id) {
        return SCResultIdsHashSet.contains(id);
    }

    public void addItemAtIndex(int position, GrapeSearchResult item) {
        SCResultArrayList.add(position, item);
        if (item.getId() != null) {
            SCResultIdsHashSet.add(item.getId());
        }
    }

    public void removeItemAtIndex(int position) {
        GrapeSearchResult removedItem = SCResultArrayList.remove(position);
        if (removedItem.getId() != null) {
            SCResultIdsHashSet.remove(removedItem.getId());
        }
    }

    /**
     * The old item's id is removed before the new one is added. Replacing a result with one of the
     * same id therefore keeps that id present.
     */
    public void replaceItemAtIndex(int position, GrapeSearchResult item) {
        GrapeSearchResult replacedItem = SCResultArrayList.set(position, item);
        if (replacedItem.getId() != null) {
            SCResultIdsHashSet.remove(replacedItem.getId());
        }

        if (item.getId() != null) {
            SCResultIdsHashSet.add(item.getId());
        }
    }

    /**
     * Live list: edits made through it are not reflected in the id set.
     */
    public ArrayList<GrapeSearchResult> getArrayList() {
        return SCResultArrayList;
    }

    public void setSCResultArrayList(ArrayList<GrapeSearchResult> SCResultArrayList) {
        this.SCResultArrayList = SCResultArrayList;
        SCResultIdsHashSet.clear();
        for (GrapeSearchResult searchResult : SCResultArrayList) {
            SCResultIdsHashSet.add(searchResult.getId());
        }

    }
}
