package com.galvotor.entity.strategy;

import android.view.View;

import com.galvotor.PkxDataCallBack;
import com.galvotor.entity.video.PkxVideoController;

import java.util.List;

/**
 * Native Ad.
 */
public interface Native {
	/**
	 * Channel type codes returned by getAdChannelType; 31 is not assigned, so values run 1 to 30
	 * and 32 to 39.
	 */
	int CHANNEL_TYPE_DL = 1;
	int CHANNEL_TYPE_FB = 2;
	int CHANNEL_TYPE_IM = 3;
	int CHANNEL_TYPE_AM = 4;
	int CHANNEL_TYPE_MP = 5;
	int CHANNEL_TYPE_BZ = 6;
	int CHANNEL_TYPE_TB = 7;
	int CHANNEL_TYPE_AM1 = 8;
	int CHANNEL_TYPE_MPB = 9;
	int CHANNEL_TYPE_FB1 = 10;
	int CHANNEL_TYPE_AMB = 11;
	int CHANNEL_TYPE_CMB = 12;
	int CHANNEL_TYPE_ADX = 13;
	int CHANNEL_TYPE_AMIS = 14;
	int CHANNEL_TYPE_BT = 15;
	int CHANNEL_TYPE_OG = 16;
	int CHANNEL_TYPE_FBIS = 17;
	int CHANNEL_TYPE_TBW = 18;
	int CHANNEL_TYPE_AVOC = 19;
	int CHANNEL_TYPE_DURTB = 20;
	int CHANNEL_TYPE_UNIS = 21;
	int CHANNEL_TYPE_AM_INSTALL = 22;
	int CHANNEL_TYPE_AM_CONTENT = 23;
	int CHANNEL_TYPE_ADX_INSTALL = 24;
	int CHANNEL_TYPE_ADX_CONTENT = 25;
	int CHANNEL_TYPE_ISIS = 26;
	int CHANNEL_TYPE_ALIS = 27;
	/**
	 * The lowercase h is part of the constant's name; callers must spell it as written.
	 */
	int ChANNEL_TYPE_ADXIS = 28;
	int CHANNEL_TYPE_PNB = 29;
	int CHANNEL_TYPE_PNIS = 30;
	int CHANNEL_TYPE_ISB = 32;
	int CHANNEL_TYPE_BUIS = 33;
	int CHANNEL_TYPE_GDTIS = 34;
	int CHANNEL_TYPE_GDTB = 35;
	int CHANNEL_TYPE_BUN = 36;
	int CHANNEL_TYPE_GDTN = 37;
	int CHANNEL_TYPE_BUB = 38;
	int CHANNEL_TYPE_BUC = 39;

	/**
	 * Slot id this ad was requested for, the same int key the manager is built with.
	 */
	int getSid();
	/**
	 * @return The native Ad's id.
	 */
	String getId();

	/**
	 * @return The native Ad's source type.
	 */
	String getSourceType();

	/**
	 * @return The native Ad's title.
	 */
	String getAdTitle();

	/**
	 * @return The native Ad's gif.
	 */

	String getGifUrl();
	/**
	 * @return The native Ad's brand or company.
	 */
	String getBrand();

	/**
	 * @return The native Ad's short description.
	 */
	String getAdSocialContext();

	/**
	 * @return The native Ad's cover image URL.
	 */
	String getAdCoverImageUrl();

	/**
	 * @return The native Ad's icon image URL.
	 */
	String getAdIconUrl();
	/**
	 * @return The native Ad's star rating.
	 */
	float getAdStarRating();

	/**
	 * @return The native Ad's source description.
	 */
	String getAdSource();

	/**
	 * @return The native Ad's call to action.
	 */
	String getAdCallToAction();

	/**
	 * @return The native Ad's description.
	 */
	String getAdBody();

	/**
	 * @return The native Ad's packageName.
	 */
	String getPkgName();

	/**
	 * @return The native Ad's realData.
	 */
	Object getRealData();

	/**
	 * One of the CHANNEL_TYPE_ codes declared above.
	 */
	int getAdChannelType();

	/**
	 * @return The native Ad's view.
	 */
	View getCardView();

	/**
	 * Registers the ad view for interaction.
	 */
	void registerViewForInteraction(View adBackerView);

	/**
	 * Registers the ad view and its asset views for interaction.
	 */
	void registerViewForInteraction(View adBackerView, List<View> assetViews);



	/**
	 * Undoes registerViewForInteraction; call it before the view is reused for another ad.
	 */
	void unregisterView();

	/**
	 * 将dataCallBack传递回去
	 */
	void setPkxCarpListener(PkxDataCallBack dataCallBack);

	/**
	 * 视频素材的视频控制器
	 */
	PkxVideoController getVideoController();


	/**
	 * Releases the ad; after this the getters and the video controller should not be relied on.
	 */
	void destroy();

	/**
	 * Ad kind used by channels that split one network into install and content formats.
	 */
	int getAdmobAdType();
}
