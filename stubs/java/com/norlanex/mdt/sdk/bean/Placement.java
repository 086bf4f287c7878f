// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// An ad placement: its own weight and the mediation placements by network name.
package com.norlanex.mdt.sdk.bean;

import java.util.Map;

public class Placement {

    private final String id;
    private final int weights;
    private final Map<String, MPlacement> mplacements;

    public Placement(String id, int weights, Map<String, MPlacement> mplacements) {
        this.id = id;
        this.weights = weights;
        this.mplacements = mplacements;
    }

    public int getWeights() {
        return weights;
    }

    public Map<String, MPlacement> getMplacements() {
        return mplacements;
    }

    @Override
    public String toString() {
        return "Placement{id=" + id + ", weights=" + weights + ", mplacements=" + mplacements.keySet() + "}";
    }
}
