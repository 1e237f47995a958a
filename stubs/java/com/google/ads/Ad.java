/*
 * Stand-in for the ad network SDK's Ad: something that shows ads.
 */
package com.google.ads;

public interface Ad {
}
