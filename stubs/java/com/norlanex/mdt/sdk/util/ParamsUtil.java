// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Weighted random choice.
package com.norlanex.mdt.sdk.util;

import java.util.Map;
import java.util.Random;

public class ParamsUtil {

    private static final Random random = new Random();

    /**
     * Draws one key with a chance proportional to its weight. Keys with a weight of 0 or less are
     * never drawn; null is returned when no key has a positive weight (a key may itself be null).
     */
    public static <K> K randomByWeight(Map<K, Integer> map) {
        int total = 0;
        for (Integer weight : map.values()) {
            if (weight != null && weight > 0) {
                total += weight;
            }
        }
        if (total <= 0) {
            return null;
        }
        int pick = random.nextInt(total);
        for (Map.Entry<K, Integer> entry : map.entrySet()) {
            Integer weight = entry.getValue();
            if (weight == null || weight <= 0) {
                continue;
            }
            if (pick < weight) {
                return entry.getKey();
            }
            pick -= weight;
        }
        return null;
    }
}
