// Test fixture: a class under the name of the Unity Ads SDK's entry class, so that one of the
// networks AdEventImp.checkClass knows is found on the class path in SdkImpTest.
package com.unity3d.ads;

/**
 * It needs no members; only the class name has to load.
 */
public class UnityAds {
}
