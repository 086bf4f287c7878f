// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Provider of the cast module's hidden classes.
// The SDK's hidden classes are not part of this build: nothing is decoded, and every request
// answers that the class is not available here.
package com.norlanex.mdt.cast.dex;

public class DexClassProviderCast {

    public static Class<?> provideClass(int a, int b, char c) throws ClassNotFoundException {
        throw new ClassNotFoundException("hidden SDK class not available in this build");
    }
}
