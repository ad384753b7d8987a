/*
 * Pairs a placement key with a layout type and a preload flag. The slot is itself the request for
 * one ad, and getMultipleRequest adds a second, several-ad request on the same placement.
 */
package com.lordavia.core.service.model;

/**
 * A native ad slot of the app: the single-ad request for its key.
 */
public class AdSlot extends MvAdRequest {
    public enum Type {
        TYPE_XIAOMI_SMALL_PIC, TYPE_XIAOMI_BIG_PIC, TYPE_FACEBOOK_ALL, TYPE_FACEBOOK_SMALL
    }

    private final Type type;
    private boolean preload;
    private MvAdRequest multipleRequest;

    public AdSlot(String key, Type type) {
        // multiple is false here. Because MvAdRequest equality compares placement and count, the
        // slot and its several-ad request are two different keys for the same placement.
        super(key, false);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The request that loads several of this slot's ads at once: the same one every time, as a
     * service keeps one loader per request.
     */
    public MvAdRequest getMultipleRequest() {
        if (multipleRequest == null) {
            multipleRequest = new MvAdRequest(getPlacementId(), true);
        }
        return multipleRequest;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }
}
