// Stand-in for Google Mobile Ads' reward.
package com.google.android.gms.ads.rewarded;

/**
 * Empty, unlike Google's, which gives a type and amount.
 */
public class RewardItem {
}
