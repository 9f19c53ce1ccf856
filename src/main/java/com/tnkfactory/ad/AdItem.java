package com.tnkfactory.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.tnkfactory.framework.vo.ValueObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 캠페인 정보를 저장하는 클래스 입니다.
 */
public class AdItem extends AdItemBase implements Parcelable {

	/**
     * Creates Ad items from a parcel.
     */
	public static final Parcelable.Creator CREATOR = new AdItemCreator();
	
	/**
	 * An appId of 0 makes getErrorMessage return the internal error message, whatever errorCode
	 * holds.
	 */
	AdItem() {
		appId = 0;
		
		createdMillis = System.currentTimeMillis();
	}
	
	public AdItem(AdItem another) {
		super(another);		
		createdMillis = System.currentTimeMillis();
	}
	
	/**
	 * createdMillis comes from the parcel here rather than the clock, so an item keeps its
	 * original creation time when passed between components.
	 */
	private AdItem(Parcel in) {
		readFromParcel(in);
	}
	
	public AdItem(ValueObject o) { 		
		setValues(o);
		createdMillis = System.currentTimeMillis();
	}
	
	
    /**
     * Performs the click action of this ad according to its ad type.
     * <p>
     * 0 - opens the click URL
     * <br>
     * 1 - requests a join URL and stores the join
     * <br>
     * others - performs the action of the ad
     */
    private boolean performClick(Context context, ViewGroup container, AdLayout.OnCompleteListener listener) {
		boolean success = false;		
		if ( adType == 0 ) {
			// Click URLs that are null or start with "empty" open nothing. The listener is still
			// notified and the method returns false.
			if ( clickUrl != null && !clickUrl.startsWith("empty") ) {
				try {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickUrl));
					AppUtils.prepareIntent(intent, true);
					context.startActivity(intent);
					success = true;
				}
				catch (Exception e) {
					Logger.e("error while moving on click url : " + clickUrl + ", exception = " + e.toString());
				}
			}
			// In this branch the listener is called once whether or not the activity started. The
			// other branches hand the listener to the request instead.
			if ( listener != null ) {
				listener.onComplete();
			}
		}
		else if ( adType == 1 ) {
			String joinUrl = null;
			// The container is passed on only when webviewYn is "Y". Otherwise null is passed.
			if ( "Y".equals(this.webviewYn) ) {
				joinUrl = requestJoinUrl(context, container, listener);
			}
			else {
				joinUrl = requestJoinUrl(context, null, listener);
			}			
			
			if ( joinUrl != null ) {
				// The join is stored only when a join URL came back. The flag records whether the
				// first campaign's action is an install (type 0).
				AdJoinStore.saveJoin(context, appId, getActionType() == 0, joinUrl, appPackage);
				success = true;
			}
		}
		else {
			// This covers every ad type other than 0 and 1.
			if ( "Y".equals(this.webviewYn) ) {
				success = performAction(context, container, listener);
			}
			else {
				success = performAction(context, null, listener);
			}
		}
		
		return success;
    }
    
    
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * 캠페인의 첫번째 액션 텍스트
	 * @param context
	 */
	public String getActionText(Context context) {
		int actionIdx = 0;
		
		return getActionText(context, actionIdx);	
	}

	/**
	 * 캠페인의 actionIdx 번째 액션 텍스트
	 * @param context
	 */
	public String getActionText(Context context, int actionIdx) {
		AdCampaignItem item = getCampaignItem(actionIdx);		
		return item.resolveActionText(context);	
	}
	
	
	/**
     * Gets the action type of the first campaign.
     * 
     * @return int value - 0:install
     */
	public int getActionType() {
		
		// Uses the first campaign, so at least one campaign item must exist.
		int actionIdx = 0;
		
		return getActionType(actionIdx);
	}

	
	
	/**
     * Gets the action type.
     * 
     * @return int value - 0:install
     */
	public int getActionType(int actionIdx) {

		return ((AdCampaignItem) campaignItems.get(actionIdx)).actionType;
		
	}
	
	
	/**
     * Gets the ad type.
     * 
     * @return int value
     */
	public int getAdType() {
		return adType;
	}
	
	
	/**
	 * 앱 설명
	 */
	public String getAppDescription() {
		return this.appDescription;
	}

    /**
     * 앱 id
     */
    public long getAppId() {
        return this.appId;
    }
    

    /**
     * 앱 패키지명
     */
    public String getAppPackage() {
        return this.appPackage;
    }


    /**
     * Gets a badge type to specify text overlaid on an ad item.
     * 
     * @return int value
     */
    public int getBadgeType() {
        return this.badgeType;
    }

    
    

    /**
	 * 배너 광고 이미지
	 */
	public String getBannerImageUrl() {
		return bannerImageUrl;
	}

	
    /**
     * 캠페인 갯수
     */
	public int getCampaignCount() {
		return campaignItems.size();
	}
	
	
    /**
     * 캠페인
     */
	public AdCampaignItem getCampaignItem(int idx) {
		return (AdCampaignItem) campaignItems.get(idx);
	}
	
	
	/**
     * Gets data into a map object.
     * 
     * @return Map Map object with String key and Object value.
     */
    public Map getData() {    	
    	Map map = new HashMap();
    	
		map.put("app_id", appId);    			
		map.put("app_nm", title);    			
		map.put("corp_desc", subtitle);
		map.put("os_type", osType);
		map.put("app_pkg", appPackage);
		map.put("updt_dt", updateMillis);
		map.put("badge_tag", badgeType);
		map.put("no_inst", noInstall);
		map.put("bimg_url", bannerImageUrl);
		map.put("fad_url", featureImageUrl);
		map.put("img_dt", imageUpdateMillis);
		map.put("vdo_url", videoUrl);
		map.put("clck_url", clickUrl);
		map.put("free_yn", freeYn);
		map.put("tr_type", trType);
		map.put("ad_type", adType);
		// For ad type 2 only cpc_type is written. The other types write action and point keys and
		// read campaign item 0, so they assume at least one campaign item.
		if ( adType == 2 ) {
			map.put("cpc_type", getActionType());
		}
		else {
			map.put("actn_id", getActionType());
			map.put("pnt_unit", getPointUnit());
			map.put("pnt_amt", getPointAmount());
			map.put("actn_desc", ((AdCampaignItem) campaignItems.get(0)).actionDescription);
			map.put("user_desc", ((AdCampaignItem) campaignItems.get(0)).userDescription);
		}
		map.put("weight", weight);
		map.put("webview_yn", webviewYn);
		
        return map;
    }

	
    /**
     * Gets error message to describe error.
     * 
     * @return String value - error message
     */
    public String getErrorMessage() {
        // Checked before errorCode, so an item without an app id always reports an internal error,
        // even when errorCode is 0.
        if (appId == 0) return AdMessages.getInstance().internalErrorMessage;
        
        // errorCode 0 means there is no error. Codes 2 and 9 share the internal error text. Codes
        // not listed fall through to customErrorMessage if one is set, otherwise to the default
        // message.
        if ( errorCode == 0 ) {
           return null;            
        }
            
        else if ( errorCode == 2 ) {
            return AdMessages.getInstance().internalErrorMessage; // internal error
        }
        else if ( errorCode == 1 ) {
            return AdMessages.getInstance().retryInstallMessage; // 재설치와 네트워크 안내
        }
        else if ( errorCode == 4 ) {
            return AdMessages.getInstance().disallowGeoMessage; // geo 서비스 불가능 메시지
        }
        else if ( errorCode == 9 ) { 
            return AdMessages.getInstance().internalErrorMessage; // 서버 에러
        }
        else if ( errorCode == 6 ) {
            return AdMessages.getInstance().freeMoneyMessage; // 무료머니 가이드
        }
        else if ( errorCode == 3 ) {
            return AdMessages.getInstance().attendCheckMessage; // 출석 체크
        }
        else if ( errorCode == 10 ) {
            return AdMessages.getInstance().videoViewCheckMessage;
        }
        else if ( errorCode == 5 ) {
            return AdMessages.getInstance().networkErrorMessage;
        }
        
        if (customErrorMessage != null) {
            return customErrorMessage;
        }
        else    
            return AdMessages.getInstance().defaultErrorMessage;
    }
    
    
	/**
	 * 확장 설명
	 */
	public String getExtraDescription() {
		return extraDescription;
	}


	
	
	/**
	 * 캠페인의 추가 값
	 **/
	public int getExtraValue() {
		return this.extraValue;
	}
	
	
	
    /**
	 * FAD 이미지
	 */
	public String getFeatureImageUrl() {
		return featureImageUrl;
	}


    /**
     * 이미지갱신시간  
     */
	public long getImageUpdateMillis() {
		return imageUpdateMillis;
	}


	/**
     * 마켓 주소
     */
	public String getMarketUrl() {
		return buildMarketUrl();
	}

	
	/**
     * 캠페인 첫번째 포인트
     */
	public long getPointAmount() {
		int actionIdx = 0;
		
		return getPointAmount(actionIdx);
	}
	
	
	/**
     * 캠페인 idx 포인트
     */
	public long getPointAmount(int actionIdx) {		
		return ((AdCampaignItem) campaignItems.get(actionIdx)).pointAmount;
	}
	
	
    /**
     * 캠페인의 첫번째 포인트명
     */
	public String getPointUnit() {
		// Always reads the first campaign item, so at least one must exist.
		return ((AdCampaignItem) campaignItems.get(0)).pointUnit;
	}
	

    /**
     * Gets the sub-description of an ad item.<br>
     * @return String value
     */
    public String getSubtitle() {
        return this.subtitle;
    }
    
    
    /**
     * Gets a title to describe a promotion that needs the users to perform 'call to action.'
     * @return String value
     */
    public String getTitle() {
        return this.title;
    }
    
    
    /**
	 * 데이터 업데이트시간  
	 */
	public long getUpdateMillis() {
		return updateMillis;
	}
	
	
    /**
     * 동영상의 URL
     */
    public String getVideoUrl() {
        return this.videoUrl;
    }
    
	/**
     * Performs the click action of this ad.
     * 
     * @param context
     * @param container
     */
    public boolean gotoMarket(Context context, ViewGroup container) {
    	return performClick(context, container, null);
    }
    

	/**
     * Performs the click action of this ad.
     * 
     * @param context
     * @param container
     * @param listener
     */
    public boolean gotoMarket(Context context, ViewGroup container, final AdLayout.OnCompleteListener listener) {
    	return performClick(context, container, listener);
    }

    
	public boolean hasJoinedForInstall(Context context) {
		
		String joinInfo = AdJoinStore.getJoinInfo(context, this.appId);
		
		// Only counts as joined when the first action is an install (type 0) and a join record
		// exists for this appId.
		if ( getActionType() == 0 && joinInfo != null) {
			return true;
		}
		else {
			return false;
		}		
	}
	
	
	public boolean hasValidClick(Context context) {
		
		long clickMillis = AdJoinStore.getClickMillis(context, this.appId);
			
		// 갱신시간이 0이면, 만료시간에 대해 처리하지 않도록
		if ( this.validClickHours <= 0 && clickMillis > 0 ) return true;
		
		long timeElapsed = System.currentTimeMillis() - clickMillis;
		
		// For example, validClickHours = 24 gives 24 * 3,600,000 = 86,400,000 ms. A click older
		// than one day is no longer valid.
		if ( timeElapsed < (this.validClickHours * 60 * 60 * 1000L) ) {
			return true;
		}
		else {
			return false;
		}
	}

	
    /**
     * Checks whether this ad is free contents.
     * 
     * @return boolean
     */
    public boolean isFreeContents() {
        return "Y".equals(freeYn);
    }
    
    
    /**
     * Checks whether this app is installed on the specific device or not.
     * 
     * @param context
     * @return boolean value
     */
    public boolean isInstalled(Context context) {

        // Without a package name there is nothing to look up, so the app counts as not installed.
        if ( appPackage == null ) return false;
        
    	// Web contents ("W") never count as installed, even if a package name is set.
    	if ( "W".equals(osType) ) return false;            	
        
        return AppUtils.isPackageInstalled(context, appPackage);
    }
    
    
    /**
     * Checks whether this ad is web contents.
     * 
     * @return boolean
     */
    public boolean isWebContents() {    	
        return "W".equals(osType);
    }
    
    

    /**
     * Load featured image 
     * 
     * @param context
     * @return Bitmap object
     */
    public Bitmap loadFeaturedImage(Context context) {
    	// With no feature image URL this returns null without calling the loader.
    	if ( featureImageUrl == null ) return null;
    	
    	return ImageLoader.loadBitmap(context, featureImageUrl, imageUpdateMillis);
    }
    
    
	/**
	 * Fields are read in exactly the order writeToParcel writes them, and each read must match the
	 * type written. Adding, removing or reordering a field in one method without the other shifts
	 * every later value. The campaign list is cleared first, so reading into a reused instance
	 * replaces its items instead of appending to them.
	 */
	public void readFromParcel(Parcel in) {
		appId = in.readLong();
		adType = in.readInt();
		trType = in.readString();
		title = in.readString();
		subtitle = in.readString();
		appPackage = in.readString();
		osType = in.readString();
		appDescription = in.readString();
		extraDescription = in.readString();
		promoText = in.readString();
		pointUnitType = in.readInt();
		campaignCount = in.readInt();
		int count = in.readInt();
		campaignItems.clear();
		for (int i = 0; i < count; i++) {
			AdCampaignItem item = new AdCampaignItem(in);			
			campaignItems.add(item);
		}
				
		bannerImageUrl = in.readString();
		featureImageUrl = in.readString();
		imageUpdateMillis = in.readLong();
		videoUrl = in.readString();
		clickUrl = in.readString();
		helpText = in.readString();
		errorCode = in.readInt();
		customErrorMessage = in.readString();
		extraInfo1 = in.readString();
		extraInfo2 = in.readString();
		extraInfo3 = in.readString();
		webviewYn = in.readString();
		weight = in.readInt();
		createdMillis = in.readLong();		
		extraValue = in.readInt();
	}

	
	/**
	 * 광고 정보 요청
	 * @param context
	 */
	public int requestInfo(final Context context, int affKey) {
		return super.sendInfoRequest(context, affKey);
	}

	
	/**
	 * 광고 참여하기
	 * @param context
	 */
    public int requestJoin(Context context) {
    	return super.sendJoinRequest(context);
    }
    
	/**
	 * 앱 프로모션 url 
	 * @param context
	 */
    public int requestPromotionUrl(Context context) {    	
    	
		return super.sendPromotionUrlRequest(context);
	}
    
    
    
	/**
	 * 출석 포인트
	 * @param context
	 */
	public int requestRewardForAttend(Context context) {

		return super.sendAttendRewardRequest(context);
	}

	
	/**
	 * 설치 보상
	 * @param context
	 */
	public int requestRewardForInstall(Context context) {		
		
		return super.sendInstallRewardRequest(context);
	}
	
	
	/**
	 * 동영상 뷰 포인트
	 * @param context
	 */
	public int requestRewardForVideoView(Context context) {

		return super.sendVideoViewRewardRequest(context);
	}

	
	/**
	 * 캠페인의 추가 값
	 **/
	public void setExtraValue(int extraValue) {
		this.extraValue = extraValue;
	}
	
	
	/**
	 * Keep this field order and these types in step with readFromParcel. Campaign items are
	 * written behind a count, and readFromParcel reads that many items back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(appId);
		out.writeInt(adType);
		out.writeString(trType);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(appPackage);
		out.writeString(osType);
		out.writeString(appDescription);
		out.writeString(extraDescription);
		out.writeString(promoText);
		out.writeInt(pointUnitType);
		out.writeInt(campaignCount);
		// Writes the real list size rather than campaignCount, because the reader uses this number
		// to decide how many AdCampaignItem records to consume.
		out.writeInt(campaignItems.size());
		for (int i = 0; i < campaignItems.size(); i++) {
			((AdCampaignItem) campaignItems.get(i)).writeToParcel(out, 0);
		}
		out.writeString(bannerImageUrl);
		out.writeString(featureImageUrl);
		out.writeLong(imageUpdateMillis);
		out.writeString(videoUrl);
		out.writeString(clickUrl);
		out.writeString(helpText);
		out.writeInt(errorCode);
		out.writeString(customErrorMessage);
		out.writeString(extraInfo1);
		out.writeString(extraInfo2);
		out.writeString(extraInfo3);
		out.writeString(webviewYn);
		out.writeInt(weight);
		out.writeLong(createdMillis);
		out.writeInt(extraValue);
	}
	
}
