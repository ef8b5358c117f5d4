/*
 * Lazily creates one shared holder for three kinds of ad data, which other code fills through the
 * setters and reads through the getters. Each getter returns null until its setter has run.
 */
package de.obvenix.epaper.util;

import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;

/**
 * Hält die beim Start geladenen Werbedaten.
 */
public class AdSingleton {
    private static AdSingleton mInstance;
    private htmlAdData mHtmlAdData;
    private ArticleBannerAd mArticleBannerAd;
    private IssueBannerAdModel mIssueBannerAd;

    /**
     * Synchronized, so two threads asking at the same time still get the same instance. The
     * setters and getters are not synchronized.
     */
    public static synchronized AdSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new AdSingleton();
        }
        return mInstance;
    }

    public void sethtmlAdData(htmlAdData data) {
        mHtmlAdData = data;
    }

    public void setArticleBannerAd(ArticleBannerAd ad) {
        mArticleBannerAd = ad;
    }

    public void setIssueBannerAd(IssueBannerAdModel ad) {
        mIssueBannerAd = ad;
    }

    public htmlAdData gethtmlAdData() {
        return mHtmlAdData;
    }

    public ArticleBannerAd getArticleBannerAd() {
        return mArticleBannerAd;
    }

    public IssueBannerAdModel getIssueBannerAd() {
        return mIssueBannerAd;
    }
}
