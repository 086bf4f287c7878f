// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Event interface handed to an extra module's init; the app names it as a type only.
package com.norlanex.mdt.sdk.extra;

public interface IEvent {
}
