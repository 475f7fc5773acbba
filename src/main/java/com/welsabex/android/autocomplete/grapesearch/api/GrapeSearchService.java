/*
 * Describes one search service from the response as an immutable Gson-bound record of id, search,
 * key, label and count. Equality compares ids only, so two services with the same id but different
 * labels or counts are equal.
 */
package com.welsabex.android.autocomplete.grapesearch.api;

import com.google.gson.annotations.Expose;

public class GrapeSearchService {
    @Expose
    public final String id;
    @Expose
    public final String search;
    @Expose
    public final String key;
    @Expose
    public final String label;
    @Expose
    public final Integer count;

    public GrapeSearchService(final String id,
                              final String search,
                              final String key,
                              final String label,
                              final Integer count) {
        this.id = id;
        this.search = search;
        this.key = key;
        this.label = label;
        this.count = count;
    }

    /**
     * instanceof also rejects null, so comparing with null returns false instead of throwing.
     */
    @Override
    public boolean equals(Object service) {
        if (!(service instanceof GrapeSearchService)) {
            return false;
        }
        GrapeSearchService grapeService = (GrapeSearchService) service;
        return this.id.equals(grapeService.id);
    }

    @Override
    public String toString() {
        return "SmartCompleteService{" +
            "id='" + id + '\'' +
            ", search='" + search + '\'' +
            ", key='" + key + '\'' +
            ", label='" + label + '\'' +
            ", count=" + count +
            '}';
    }
}
