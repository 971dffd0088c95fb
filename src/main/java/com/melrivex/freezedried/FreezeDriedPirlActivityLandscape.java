/*
 * Landscape variant that adds no behaviour beyond the shared asset-loading web activity.
 */
package com.melrivex.freezedried;

public class FreezeDriedPirlActivityLandscape extends FreezeDriedPirlActivity {
}
