/*
 * The ad hook that many route handlers take as a parameter.
 */
package com.priratra.chengziqipao

interface AdManager {
    // Shows a rewarded ad for the placement and calls onReward once it is earned.
    fun showRewardedAd(placement: String, onReward: () -> Unit)
}
