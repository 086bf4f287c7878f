// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// A mediation placement: the ad network's name and its weight.
package com.norlanex.mdt.sdk.bean;

public class MPlacement {

    private final String name;
    private final int weights;

    public MPlacement(String name, int weights) {
        this.name = name;
        this.weights = weights;
    }

    public String getName() {
        return name;
    }

    public int getWeights() {
        return weights;
    }
}
