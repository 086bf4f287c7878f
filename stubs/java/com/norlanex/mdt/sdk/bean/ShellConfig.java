// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The ad server's configuration: the mediation apps by network name and the placements by id.
package com.norlanex.mdt.sdk.bean;

import java.util.Map;

public class ShellConfig {

    private final Map<String, String> mapps;
    private final Map<String, Placement> placements;

    public ShellConfig(Map<String, String> mapps, Map<String, Placement> placements) {
        this.mapps = mapps;
        this.placements = placements;
    }

    public Map<String, String> getMapps() {
        return mapps;
    }

    public Placement getPlacement(String pid) {
        return placements.get(pid);
    }
}
