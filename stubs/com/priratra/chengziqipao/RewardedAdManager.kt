// Stand-in for the rewarded-ad network (not rebuilt): every ad completes at once and rewards.
package com.priratra.chengziqipao

class RewardedAdManager : AdManager {
    override fun showRewardedAd(placement: String, onReward: () -> Unit) = onReward()
}
