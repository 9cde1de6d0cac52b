// Stand-in for the Audience Network's Ad interface: what a listener is told about (no member of it is
// called).
package com.facebook.ads;

/**
 * Has no members in this stub, unlike the SDK's Ad, which declares destroy and getPlacementId.
 */
public interface Ad {
}
