/*
 * Holds a rectangular map area as a south-west and a north-east LocPoint that can be serialized
 * and compared as a value. save writes both corners and the ApiDataInput constructor, called
 * through CREATOR, reads them back. A Maps LatLngBounds is built from the corners only when first
 * asked for.
 */
package com.bellenor.tt.cg.an.lib.location;

import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.android.gms.maps.model.LatLngBounds;

public class LocBounds extends ApiBase.ApiParcelable {

    private final LocPoint southWest;
    private final LocPoint northEast;

    // heavy to init every time, get() use
    private LatLngBounds latLngBounds;

    public LocBounds(LocPoint southWest, LocPoint northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /**
     * Keeps the passed LatLngBounds so getLatLngBounds can return it without building a new one.
     */
    public LocBounds(LatLngBounds latLngBounds) {
        this.southWest = new LocPoint(latLngBounds.southwest);
        this.northEast = new LocPoint(latLngBounds.northeast);

        this.latLngBounds = latLngBounds;
    }

    /**
     * Reads south-west then north-east, the same order save writes them; changing the order on one
     * side alone would swap the corners.
     */
    public LocBounds(ApiDataIO.ApiDataInput in) {
        this.southWest = in.readObject(LocPoint.CREATOR);
        this.northEast = in.readObject(LocPoint.CREATOR);
    }

    @Override
    public void save(ApiDataIO.ApiDataOutput out, int flags) {
        out.write(southWest, flags);
        out.write(northEast, flags);
    }

    public LocPoint getSouthWest() {
        return southWest;
    }

    public LocPoint getNorthEast() {
        return northEast;
    }

    /**
     * Built on first call and cached; the cache is not saved, so an instance read from
     * ApiDataInput rebuilds it on demand.
     */
    public LatLngBounds getLatLngBounds() {
        if (latLngBounds == null)
            latLngBounds = new LatLngBounds(southWest.getLatLng(), northEast.getLatLng());

        return latLngBounds;
    }

    public final static ApiBase.ApiCreator<LocBounds> CREATOR = new ApiBase.ApiCreator<LocBounds>() {
        @Override
        public LocBounds create(ApiDataIO.ApiDataInput in) {
            return new LocBounds(in);
        }

        @Override
        public LocBounds[] newArray(int size) {
            return new LocBounds[size];
        }
    };

    /**
     * Uses only the two corners, like equals, so the cached LatLngBounds never affects hashing or
     * equality.
     */
    @Override
    public int hashCode() {
        int result = 17;

        result = 29 * result + EqualsUtils.hashCodeCheckNull(southWest);
        result = 29 * result + EqualsUtils.hashCodeCheckNull(northEast);

        return result;
    }

    @Override
    public boolean equals(Object rhs) {
        boolean result;

        if (this == rhs)
            result = true;
        else if (!(rhs instanceof LocBounds))
            result = false;
        else {
            final LocBounds rhsBase = ((LocBounds)rhs);

            result = rhsBase != null
                    && EqualsUtils.equalsCheckNull(this.southWest, rhsBase.southWest)
                    && EqualsUtils.equalsCheckNull(this.northEast, rhsBase.northEast)
            ;
        }

        return result;
    }
}
