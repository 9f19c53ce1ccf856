/*
 * Shows an ad wall: a full-screen overlay holding a ListView of ad items, built from a
 * caller-supplied TnkLayout or from a fallback layout assembled in code with TnkStyle settings.
 * Each constructor builds the view tree first and only then attaches the AdbannerListAdapter,
 * because setup decides the column count and the list view's id, which the adapter and getListView
 * depend on. Loading runs on LoadThread and detail loading on DetailLoadThread. refreshList,
 * handleLoadResult and handleInstallResult each start by hiding the progress indicator that
 * loadAdList or startInstall showed. Item clicks lead either to an install confirmation dialog or
 * to a detail view added on top of this view.
 */
package com.tnkfactory.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

@SuppressLint("ViewConstructor")
public class AdListView extends AdBaseView implements View.OnClickListener, View.OnLongClickListener,
        AbsListView.OnScrollListener {

    /**
     * View id given to every instance; getCurrentView and removeCurrentView find the wall inside
     * an activity by this id.
     */
    public static final int ID = 97;
		
	// 상세화면 호출과 관련된 AppId
    private long 				popupAppId = 0L;

    AdbannerListAdapter 		adapter = null;
    AdItemList 				adbannerList = null;

	private int 				screenWidth = 0;
	private int 				screenHeight = 0;
	/**
	 * Starts at one and is overwritten by setupAdWall or setupFallbackLayout before the adapter is
	 * built with it.
	 */
	private int					numColumns = 1;
	int							iconType = 3;

	// customized layout view or internal layout view
	private int					idList = 0;
	private int					idTitle = 0;
	private int					idClose = 0;
	/**
	 * Stays zero on the fallback layout because only setupAdWall assigns it, and zero makes
	 * updateEmptySign do nothing.
	 */
	private int					idEmpty = 0;
	
	TnkAdDetailLayout			detailLayout = null;
	
	/**
	 * Kept from show or loadAdList; a null argument in either leaves the stored activity
	 * unchanged. showDetailView uses it as a fallback host.
	 */
	Activity					activity = null;

	/**
	 * Each handler is built with a reference to this view.
	 */
	final Handler				listHandler = new ListHandler(this);
	final Handler				detailHandler = new DetailHandler(this);
	final Handler				errorHandler = new ErrorHandler(this);

	@Override
	protected void onPrepare() {
		;
	}

	@Override
	protected void onStart() {
		// The view takes focus so that onKeyDown receives the back key.
		setFocusableInTouchMode(true);
	    setFocusable(true);
	    requestFocus();
	    loadAdList(activity);
	}

	@Override
	protected void onStop() {
	    if (adapter != null) {
	    	adapter.pauseLoading();
	    }
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Reloads when AdPrefs flags a load or the last saved load is more than 10000 ms old. For
		// example, a load saved 12 s ago triggers loadAdList, while one saved 5 s ago only
		// refreshes the existing list through updateAdList.
		if (visibility == View.VISIBLE) {	
			if (AdPrefs.isLoadNeeded(getContext())
					|| System.currentTimeMillis() - AdPrefs.getLoadTime(getContext()) > 10000L) {
				 loadAdList();
			} else {
				 updateAdList();
			}
		}
	}
	
    //----------------------
    // 구성
	// create from layout
	public static AdListView inflate(Context context, TnkLayout layout) {
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		AdListView adView;
		// The custom path needs both a layout and a non-zero adwall.layout resource; otherwise the
		// default layout is built with the footer inside the list (footerOutside false).
		if (layout != null && layout.adwall.layout != 0) {
			// 사용자 지정 레이아웃이 있을 경우 해당 레이아웃 생성 
			adView = new AdListView(context, layout, ID);
		} else {
			// default layout
			Logger.e("TnkLayout.layout is not assigned, using default style...");
			adView = new AdListView(context, false, ID);
		}
		adView.setLayoutParams(param);		
		adView.setOnClickListener(new EmptyClickListener());
		adView.setFocusableInTouchMode(true);
		adView.setFocusable(true);
		return adView;
	}

	// create with default layout
	public static AdListView inflate(Context context, boolean footerOutside) {
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		AdListView adView = new AdListView(context, footerOutside, ID);
		adView.setLayoutParams(param);
		adView.setOnClickListener(new BlankClickListener());
		adView.setFocusableInTouchMode(true);
		adView.setFocusable(true);
		return adView;
	}
	
	// create default layout
	AdListView(Context context, boolean footerOutside, int id) {
		// setupFallbackLayout must run first: it assigns idList and numColumns, which
		// registerLayoutListener, the adapter and getListView read. Header and footer views are
		// also added before setAdapter, which older ListView versions require.
		super(context);
		
		setId(id);
		setupFallbackLayout(footerOutside);
		registerLayoutListener();
		
		adapter = new AdbannerListAdapter(context, numColumns, null);
		adapter.setClickListener(this);
		adapter.setLongClickListener(this);
		getListView().setAdapter(adapter);
	}

	// create custom layout    
	AdListView(Context context, TnkLayout layout, int id) {
		super(context);		
		
		setId(id);
		setupAdWall(context, layout);
		registerLayoutListener();
		
		// The adapter receives the layout's item resource; the default constructor passes null
		// instead.
		adapter = new AdbannerListAdapter(context, numColumns, layout.adwall.item);
		adapter.setClickListener(this);
		adapter.setLongClickListener(this);
		getListView().setAdapter(adapter);
	}
	
	// 상세화면 로딩하는 버튼 클릭
	@Override
	public void onClick(View v) {
		// Each clickable item view must carry its adapter position as an Integer tag, or this cast
		// fails.
		int index = (Integer) v.getTag();
		final AdItem adbanner = (AdItem) adapter.getItem(index);

		if (adbanner == null)
			return;
		
		// Items whose app id is zero are ignored.
		if (adbanner.getAppId() != 0L) {
			onItemSelected(adbanner);
		}
	}
	    
	@Override
	public boolean onLongClick(View v) {
		int index = (Integer) v.getTag();

		final AdItem adbanner = (AdItem) adapter.getItem(index);

		if (adbanner == null) {
			return false;
		}
		// Returning false leaves the long click unconsumed for items that are missing or have app
		// id zero.
		if (adbanner.getAppId() == 0L) {
			return false;
		}
		
		// show confirm dialog
		String format = LocaleStrings.getInstance().longClickMessage;
		// The localized pattern gets the item title as argument {0}; for example, the pattern
		// "Open {0}?" with title "Game" yields "Open Game?".
		MessageFormat fmt = new MessageFormat(format);
		String message =  fmt.format(new Object[]{adbanner.getTitle()});
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(message);

		builder.setPositiveButton(LocaleStrings.getInstance().openText, 
								  new PositiveDialogListener(this).create(v.getContext(), adbanner.getAppId()));
		builder.setNeutralButton(LocaleStrings.getInstance().neutralText, 
								 new NeutralDialogListener(this).create(v.getContext()));
		builder.setNegativeButton(LocaleStrings.getInstance().negativeText, 
								  new NegativeDialogListener(this));
		builder.show();
		return true;
	}	

	// show confirm dialog
	private boolean showConfirmDialog(View v) {
		String message = LocaleStrings.getInstance().confirmMessage;
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(message);
		builder.setPositiveButton(LocaleStrings.getInstance().positiveText, 
								  new ConfirmPositiveListener(this).create(v.getContext()));
		builder.setNegativeButton(LocaleStrings.getInstance().negativeText, 
								  new ConfirmNegativeListener(this));
		builder.show();
		return true;
	}
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses during a fling and resumes on any other scroll state, so a fast
		// scroll does not start loads for rows that scroll past.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (adapter != null) {
				adapter.pauseLoading();
			}
		} else {
			if (adapter != null) {
				adapter.resumeLoading();
			}
		}
	}
	
    //----------------------
    // onSizeChanged
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
    	// Written to static fields of LayoutMetrics, so the last resized wall sets the values seen
    	// by all code reading them.
    	LayoutMetrics.viewWidth = w;
    	LayoutMetrics.viewHeight = h;
    }
    
    //----------------------
	// settings
	private AdHeaderView 	headerView = null;
	private void setupAdWall(Context context, TnkLayout layout) {		
		// Icon type and empty-sign id come straight from the custom layout.
		iconType = layout.adwall.iconType;
		idEmpty = layout.adwall.idEmptySign; 

        // 레이아웃 생성 시에 해상도 정보 수집
		int[] screenSizeInfo = ViewUtils.getScreenSize(context);
        screenWidth = screenSizeInfo[0];
        screenHeight = screenSizeInfo[1];
        int orientation = screenSizeInfo[2];

        // The column count is picked from four layout fields by device kind and orientation; for
        // example, a tablet in landscape uses numColumnsLandscapeTablet.
        if (ViewUtils.isTablet(context)) {
        	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        		numColumns = layout.adwall.numColumnsPortraitTablet;
        	} else {
        		numColumns = layout.adwall.numColumnsLandscapeTablet;
        	}
        } else {
        	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        		numColumns = layout.adwall.numColumnsPortrait;
        	} else {
        		numColumns = layout.adwall.numColumnsLandscape;
        	}
        }

        // default view params
		ViewGroup.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);

		// 사용자 정의 레이아웃 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated custom layout fills this view; the ids read below must name views inside
		// it.
		View child = inflater.inflate(layout.adwall.layout, null);
		child.setLayoutParams(param);
		addView(child);

        // find views
		idList = layout.adwall.idList;
		idTitle = layout.adwall.idTitle;
		idClose = layout.adwall.idClose;
		
		// 타이틀
        TextView title = getTitleView();
    	// Title and close views are optional in a custom layout, so each is configured only when
    	// its id resolves.
    	if (title != null) {
    		title.setText(LocaleStrings.getInstance().wallTitle);
    		title.setOnLongClickListener(new TitleLongClickListener(this));
    	}
   
    	// 닫기 버튼
    	View close = getCloseButton();
		if (close != null) {
			close.setOnClickListener(new CloseClickListener(this));
		}    	
		
		// 헤더 뷰
		headerView = AdHeaderView.create(context, layout.adwall.header); 
		
		ListView alv = getListView();
		// A layout without a list view gets no header or footer, and refreshList later calls
		// setHeaderMessage on a header that is not shown.
		if (alv != null) {
			getListView().addHeaderView(headerView);
			if (layout.adwall.showFooter == true) {
				AdFooterItemView footerItemView = AdFooterItemView.create(context, layout.adwall.footer);
				setFooterViewOnClickListeners(footerItemView);
				alv.addFooterView(footerItemView);	
			}
			
		}
		
		// 상세 화면 (레이아웃 지정)
		detailLayout = layout.adwall.detail;
		
	}
	
	/**
	 * 광고 리스트 세팅 
	 */
    final void refreshList() {    	
    	// Saving the load time here is what lets onWindowVisibilityChanged skip reloading for the
    	// next 10 s.
    	hideProgress();
		AdPrefs.saveLoadTime(context);
		// header message
		headerView.setHeaderMessage(adbannerList.getHeaderMessage());		
		// set item view
		adapter.setItems(adbannerList);		
		// popup detail
		if (popupAppId > 0L) {
			AdItem item = adbannerList.findAdItem(popupAppId);
			if (item != null) {
				startInstall(item);
			}
			// Reset whether or not the item was found, so a pending popup is tried only once.
			popupAppId = 0L;  // 앱 아이디 초기화
		}
		
		updateEmptySign();
    }

    // 팝업
	private void showPopupMessage(String title, String message) {
		PopupView popup = PopupView.create(this, false);
		// Without a ViewGroup parent the popup is created but never attached, so nothing is shown.
		if (getParent() != null && getParent() instanceof ViewGroup) {
			((ViewGroup)getParent()).addView(popup);
			popup.setFocusableInTouchMode(true);
		    popup.setFocusable(true);
		    popup.requestFocus();
	        
			popup.setTitle(title);
			popup.setBottomText(LocaleStrings.getInstance().versionLabel+"6.34"+FormatConstants.versionSuffix);			
			popup.setMessage(message);
		}
	}
	
	// 눌림 상태에 따라 바뀌는 배경
	private Drawable createPressableBackground(byte[] normalImage, byte[] pressedImage) {
		// A StateListDrawable picks the first state set that matches; the pressed entry must be
		// added first, because the empty set added after it matches every state.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, DrawableFactory.createFromBytes(getContext(), pressedImage));
		drawable.addState(new int[0], DrawableFactory.createFromBytes(getContext(), normalImage));
		return drawable;
	}
	
	//----------------------
	// default layout setup
    private void setupFallbackLayout(boolean footerOutside) {
		// Density and tablet flag come from SettingsManager, while screen size comes from
		// ViewUtils.
		float density = SettingsManager.getInstance(context).getSettings().density;
		boolean isTablet = SettingsManager.getInstance(context).getSettings().tablet;
		iconType = TnkStyle.AdWall.iconType;

        // 레이아웃 생성 시에 해상도 정보 수집
		int[] screenSizeInfo = ViewUtils.getScreenSize(context);
        screenWidth = screenSizeInfo[0];
        screenHeight = screenSizeInfo[1];
		
    	// default background color 테이아웃 백그라운드
    	setBackgroundColor(Color.argb(128, 0, 0, 0));
				
		// 사이즈 
    	int[] sizeInfo = calculateLayoutSizes(screenHeight, screenWidth, density, footerOutside, isTablet);  	
    	// The array positions are fixed by calculateLayoutSizes: 0 width, 1 height, 2 header
    	// height, 3 footer height, 4 close button width, 5 columns.
    	int mainWidth = sizeInfo[0];
    	int mainHeight = sizeInfo[1];
    	int headerHeight = sizeInfo[2];
    	int footerHeight = sizeInfo[3];
    	int closeWidth = sizeInfo[4];
    	numColumns = sizeInfo[5];

        // ------------------
    	// parent layout 생성
    	// ----------------------- 
        ViewGroup.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(mainWidth, mainHeight);
        ((RelativeLayout.LayoutParams)mainLayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(mainLayoutParams);
               
        // Header 영역 (r_header)
        RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, headerHeight);
        headerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Ids 100, 101 and 102 are the anchors the list area uses below with BELOW and ABOVE, so
        // they must stay in step with those rules.
        ViewGroup headerLayout = ViewFactory.createGroup(context, headerParam, 100);
        // custom style 적용
        if (!TnkStyle.AdWall.Header.apply(headerLayout)) {
        	if (footerOutside) {
        		ViewUtils.setBackground(headerLayout, DrawableFactory.createHeaderBackground(getContext(), density));
        	} else {
        		ViewUtils.setBackground(headerLayout, DrawableFactory.createDefaultBackground(getContext()));
        	}
        }
                
        // Header Title
        RelativeLayout.LayoutParams headerTitleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        headerTitleParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        headerTitleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TextView headerTitleView = ViewFactory.createTextView(context, headerTitleParam, 1);
        headerTitleView.setLines(1);
        headerTitleView.setGravity(Gravity.CENTER);
        headerTitleView.setText(LocaleStrings.getInstance().wallTitle); //text view에 title 셋팅
        headerTitleView.setOnLongClickListener(new HeaderLongClickListener(this)); 
        // custom style 적용
        TnkStyle.AdWall.Header.apply(headerTitleView);
        // header layout에 headerTitleView 추가
        headerLayout.addView(headerTitleView);
        
        if (TnkStyle.AdWall.showCloseButton) {	
            // 닫기 버튼
            RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(closeWidth, RelativeLayout.LayoutParams.FILL_PARENT);
            rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            RelativeLayout rightLayout = new RelativeLayout(context);
            rightLayout.setLayoutParams(rightLayoutParams);
            headerLayout.addView(rightLayout);
            
            // 닫기 버튼이 차지하는 면적 (r_header 중 꽉채운 면적)
            int imageWidth = (int)(closeWidth * 0.6d);
            RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            closeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            View closeView = ViewFactory.createButton(context, closeLayoutParams, 8);
            if (!TnkStyle.AdWall.CloseButton.apply(closeView)) {            	
                // 테이아웃 닫기 버튼
                ViewUtils.setBackground(closeView, createPressableBackground(ButtonImages.normalImage, ButtonImages.pressedImage));
            }
            closeView.setOnClickListener(new CloseButtonClickListener(this));  //테이아웃 닫기버튼
            rightLayout.addView(closeView);
        }
        
		// 하단 영역 (bg_wall_footer)
        mainLayout.addView(headerLayout);
        // With footerOutside the footer is a separate bar pinned to the bottom of the main layout;
        // otherwise it becomes a list footer view further down.
        if (footerOutside) {
        	// footer 위치
        	RelativeLayout.LayoutParams bottomParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, footerHeight);
        	bottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	ViewGroup footerLayout = ViewFactory.createGroup(context, bottomParam, 101);
        	if (!TnkStyle.AdWall.Footer.apply(footerLayout)) {
        		// footer layout 백그라운드 이미지
        		ViewUtils.setBackground(footerLayout, DrawableFactory.createFooterBackground(getContext(), density));
        	}

        	// footer sublayout
        	ViewGroup.LayoutParams subParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        	((RelativeLayout.LayoutParams)subParam).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	((RelativeLayout.LayoutParams)subParam).addRule(RelativeLayout.CENTER_HORIZONTAL);
        	RelativeLayout subLayout = new RelativeLayout(context);
        	subLayout.setLayoutParams(subParam);
        	footerLayout.addView(subLayout);
        	   	
        	if (TnkStyle.AdWall.showFooter) {
        		// footer item 
        		RelativeLayout.LayoutParams footerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        		footerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        		footerViewParams.leftMargin = footerViewParams.rightMargin = (int)(5.0f * density);
				AdFooterItemView footerView = new AdFooterItemView(context);
				setFooterViewOnClickListeners(footerView);
				footerView.setLayoutParams(footerViewParams);
        		// footer item 백그라운드 색상 
				footerView.setBackgroundColor(0xFFFFFFFF);
				subLayout.addView(footerView);			
        	}
        	mainLayout.addView(footerLayout);
        }
             
        // 중간 영역 (리스트형 중간 풍선)
        RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The list area sits below the header and either above the outside footer or down to the
        // bottom edge when the footer is inside the list.
        listParam.addRule(RelativeLayout.BELOW, 100);
        if (footerOutside) {
        	listParam.addRule(RelativeLayout.ABOVE, 101);
        } else {
        	listParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        ViewGroup listLayout = ViewFactory.createGroup(context, listParam, 102); // list view
        if (!TnkStyle.AdWall.apply(listLayout)) {
            if (footerOutside) {
                ViewUtils.setBackground(listLayout, DrawableFactory.createListBackground(getContext(), density));
            } else {
            	ViewUtils.setBackground(listLayout, new ColorDrawable(Color.WHITE));
            }
        }

        // 스크롤뷰
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        listViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ListView listView = ViewFactory.createListView(context, listViewParams, 9);
        listView.setPadding(0, 0, 0, 0);
        // list view
    	int dividerColor = TnkStyle.AdWall.dividerColor;
    	int bgColor = TnkStyle.AdWall.backgroundColor;
    	// The cache color hint uses the wall background color, while the list's own background is
    	// set below from the item background color.
    	listView.setCacheColorHint(bgColor);
    	listView.setDivider(new ColorDrawable(dividerColor));
    	listView.setDividerHeight(TnkStyle.AdWall.dividerHeight);
    	listView.setOnScrollListener(this);	
    	// list view 백그라운드 색상
    	bgColor = TnkStyle.AdWall.Item.backgroundColor;
    	listView.setBackgroundColor(bgColor);
    	listLayout.addView(listView);
    	
		mainLayout.addView(listLayout);
		addView(mainLayout);
		
		//헤더부 셋팅 
		headerView = AdHeaderView.create(context, null);
		listView.addHeaderView(headerView);

		//header, item, footer 3부로 이루어져 있음.
		if (footerOutside == false) {
			AdFooterItemView footerItemView = AdFooterItemView.create(context, null);
			setFooterViewOnClickListeners(footerItemView);
			int bgColor2 = TnkStyle.AdWall.backgroundColor;
			// A zero color (fully transparent) leaves the footer item's own background untouched.
			if (bgColor2 != 0) {
				footerItemView.setBackgroundColor(bgColor2);
			}
			listView.addFooterView(footerItemView);
		}
		
	    // assign view resources
		idList = 9; 
		idTitle = 1; 
		idClose = 8; 
    }
    
    // 리스너 추가
    private void registerLayoutListener() {
    	ListView listView = getListView();
    	// A custom layout without the list id registers nothing.
    	if (listView == null)
    		return;
    	listView.getViewTreeObserver()
    			.addOnGlobalLayoutListener(new LayoutListener(this));
    	// The divider height and footer count are copied once, at registration, into static
    	// LayoutMetrics fields.
    	LayoutMetrics.dividerHeight = listView.getDividerHeight();
    	LayoutMetrics.footerViewCount = listView.getFooterViewsCount();
    }
    
    // 화면 크기에 따른 레이아웃 크기 계산 (width, height, header, footer, close, columns)
    private int[] calculateLayoutSizes(float displayHeight, float displayWidth, float density, boolean footerOutside, boolean isTablet) {
    	// Only positions 0 to 5 are filled.
    	int[] sizes = new int[20];
    	
    	float mainWidth;
    	float mainHeight;
    	int numColumns;
    	
    	// Wider than tall counts as landscape. For a 1080x1920 phone in portrait: width 1080 x
    	// 0.949 = 1024.92 and height 1024.92 x 1.5 = 1537.38, with one column.
    	if (displayWidth > displayHeight) {
        	// landscape mode (가로모드)
        	if (isTablet) {
        		mainWidth = displayWidth * 0.895f;
        		mainHeight = mainWidth * 0.647f;
        		numColumns = 3;
        	} else {
        		mainWidth = displayWidth * 0.825f;
        		mainHeight = mainWidth * 0.667f;
        		numColumns = 2;
        	}    		
    	} else {
    		// portrait mode (세로모드)
        	if (isTablet) {
        		mainWidth = displayWidth * 0.909f;
        		mainHeight = mainWidth * 1.4f;
        		numColumns = 2;
        	} else {
        		mainWidth = displayWidth * 0.949f;
        		mainHeight = mainWidth * 1.5f;
        		numColumns = 1;
        	}
    	}
    	
    	// With the footer inside the list, the main layout fills the parent and the footer height
    	// is a fixed 40 px that is not scaled by density. For a header height of 50 at density 3
    	// the header is 150 px and the close column 135 px.
    	if (!footerOutside) {
    		int headerHeight = (int)(TnkStyle.AdWall.Header.height * density);
    		int footerHeight = 40;
    		int closeBtnWidth = (int)(headerHeight * 0.9d);
    		sizes[0] = RelativeLayout.LayoutParams.FILL_PARENT;
    		sizes[1] = RelativeLayout.LayoutParams.FILL_PARENT;
    		sizes[2] = headerHeight;
    		sizes[3] = footerHeight;
    		sizes[4] = closeBtnWidth;
    		sizes[5] = numColumns;
    	} else {
    		float headerHeight = TnkStyle.AdWall.Header.height * density;
    		float footerHeight = TnkStyle.AdWall.Footer.height * density;
    		// For example, density 3 gives 5 x 1 + 99 = 104, and density 2 gives 0 + 66 = 66.
    		float closeBtnWidth = 5 * (density - 2) + 33 * density;
    		// Adding 0.5 before the int cast rounds to the nearest pixel; 1024.92 becomes 1025.
    		sizes[0] = (int)(mainWidth + 0.5f);
    		sizes[1] = (int)(mainHeight + 0.5f);
    		sizes[2] = (int)(headerHeight + 0.5f);
    		sizes[3] = (int)(footerHeight + 0.5f);
    		sizes[4] = (int)(closeBtnWidth + 0.5f);
    		sizes[5] = numColumns;
    	}	
    	return sizes;
	}
    
	final void updateList() {
	}

	public static AdListView getCurrentView(Activity activity) {
		// Finds the wall in the activity by ID and casts it; the view found by that id must be an
		// AdListView.
		return (AdListView)ViewFactory.findChildView(activity, ID);
	}
	
	final ListView getListView() {
		// Resolves through idList, so it returns null until setup has assigned that id.
		return (ListView)findViewById(idList);
	}

	private TextView getTitleView() {
		return (TextView)findViewById(idTitle);
	}
	
	public Button getCloseButton() {
		return (Button)findViewById(idClose);
	}
	
    //------------------------------
	// 리스너 및 버튼 액션
    
    // 타이틀명 
    public void setTitle(String title) {
    	TextView titleView = getTitleView();
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }

    public void setPopupAppId(long popupAppId) {
    	this.popupAppId = popupAppId;
    }

	@Override
	public void show(Activity activity) {
		// A null activity keeps the one stored earlier before delegating to the base show.
		if (activity != null) {
			this.activity = activity;
		}
		super.show(activity);
	}
    
    // 데이터 로드
    public void loadAdList() {
    	// Passing null keeps any activity stored earlier.
    	loadAdList(null);
    }
    
	public void loadAdList(Activity activity) {
		// The progress shown here is hidden by refreshList or handleLoadResult, which both start
		// with hideProgress.
		showProgress(context);
		if (activity != null) {
			this.activity = activity;
		}
		new LoadThread(this).start();
	}
	
    /**
     * 광고 목록 갱신 (목록이 없으면 다시 불러오기)
     */
    public void updateAdList() {
    	// With no list loaded yet, a full load runs; otherwise only the adapter and empty sign are
    	// refreshed from the data already held.
    	if (adbannerList == null) {
    		loadAdList();
    	} else {
    		adapter.notifyDataChanged();
    		updateEmptySign();
    	}
    }

    /**
     * 상세화면 오픈 
     * @param adbanner
     */
    private void onItemSelected(AdItem adbanner) {	
    	// Only an item that was joined for install and is now installed gets the confirmation
    	// dialog; every other item goes straight to detail loading.
    	if (adbanner.hasJoinedForInstall(context)
    			&& adbanner.isInstalled(context)) {
    		confirmInstall(adbanner);
    	} else {
    		startInstall(adbanner);
    	}   		    	
    }
    
    /**
     * 상세화면 (새창으로) 오픈 (팝업, detailView)
     * @param adbanner
     */
    private void showDetailView(AdItem adbanner) {
    	String errorMessage = adbanner.getErrorMessage();
    	// An item carrying an error message shows that message and refreshes the adapter instead
    	// of opening a detail view.
    	if (errorMessage != null) {
    		ViewUtils.runOnUiThread(context, errorMessage);
    		adapter.notifyDataChanged();
    		return;
    	}
    	AdDetailView detailView = AdDetailView.create(context, adbanner, screenWidth, screenHeight, detailLayout);
    	detailView.setDetailListener(this);
    	
    	// The detail view is attached to the first host available: the container view, then the
    	// stored activity's content, then this view's parent.
    	if (getContainerView() != null) {
    		getContainerView().addView(detailView);
    	} else if (activity != null) {
    		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, 
    				ViewGroup.LayoutParams.FILL_PARENT);
    		activity.addContentView(detailView, params);
    	} else if (getParent() != null && getParent() instanceof ViewGroup) {
        	((ViewGroup)getParent()).addView(detailView);
    	} 
    	detailView.setFocusableInTouchMode(true);
        detailView.setFocusable(true);
        detailView.requestFocus();
    }
    
	 /**
     * 다운로드 쓰레드 실행
     * @param adbanner
     */
	final void runDownload(AdItem adbanner) {
		new DownloadThread(this, adbanner).start();
	}
    
    /**
     * 상세화면 로딩
     * @param item
     */
    private void startInstall(AdItem item) {
    	// The progress shown here is hidden in handleInstallResult before the detail view opens.
    	showProgress(context);
    	new DetailLoadThread(this, item).start();
    }

   	/**
     * 설치 확인 다이얼로그
     * @param item
     */
    private void confirmInstall(AdItem item) { 	
	    // show confirm dialog 
	    ViewUtils.showConfirmDialog(context, 
	    								   "", 
	    								   LocaleStrings.getInstance().installMessage,
	    								   LocaleStrings.getInstance().positiveText,
	    								   new InstallConfirmListener(this, item),
	    								   LocaleStrings.getInstance().negativeText,
	    								   new InstallCancelListener(this));
   }
   
    /**
     * empty sign
     */
    private void updateEmptySign() {
    	// Zero or an id not found in the tree means the layout has no empty sign, so visibility is
    	// left alone.
    	if (idEmpty == 0)
			return;
		
		View empty = findViewById(idEmpty);		
		if (empty == null)
			return;
		
		View list = findViewById(idList);

		int count = adapter.getItemCount();
		// INVISIBLE rather than GONE keeps the swapped view's space in the layout.
		if (count == 0) {
			empty.setVisibility(View.VISIBLE);
			if (list != null) list.setVisibility(View.INVISIBLE);
			
		} else {
			empty.setVisibility(View.INVISIBLE);
			if (list != null) list.setVisibility(View.VISIBLE);
			
		}
	}
    
    /**
     * 상세화면 표시
     * @param msg
     */
	private void handleInstallResult(Message msg) {
		hideProgress();
		Bundle bundle = msg.getData();
		// The message must carry an AdItem parcelable under the key "aditem".
		AdItem item = bundle.getParcelable("aditem");
		showDetailView(item);
	}

	/**
     * 로딩 결과 처리 (에러가 있으면 메시지 출력)
     * @param msg
     */
	private void handleLoadResult(Message msg) {
		hideProgress();
		AdItem adBanner = null;
		Bundle bundle = msg.getData();
		// A message without data still hides the progress and refreshes the adapter; only the
		// error toast is skipped.
		if (bundle != null) {
			adBanner = bundle.getParcelable("aditem");
		}
		// error가 있다면 메시지를 출력한다.
		if (adBanner != null) {
			String errorMessage = adBanner.getErrorMessage();
			if (errorMessage != null) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
		adapter.notifyDataChanged();
	}
    
    final void sendSupportEmail() {
    	Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mail.example", null));
        // FLAG_ACTIVITY_NEW_TASK is required when the stored context is not an Activity.
        email.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity(email);
    }
    
    final void showSupportInfo() {
    	showPopupMessage(LocaleStrings.getInstance().supportTitle, ViewUtils.getSupportInfo(context));
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = event.getAction();
		// A back press while a detail view is open closes only that detail view and consumes the
		// key; with no detail view it goes to the base class, and other keys or a missing
		// ViewGroup parent return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN
				&& getParent() != null && getParent() instanceof ViewGroup) {
			// 상세화면 종료
			AdDetailView adDetailView = (AdDetailView)ViewFactory.findChildView((ViewGroup)getParent(), 96);
	    	if (adDetailView != null) {
	    		adDetailView.removeFromParent();
	    		return true;
	    	}
	    	return super.onKeyDown(keyCode, event);
	    } 
		return false;
	}

	public static void removeCurrentView(Activity activity) {
		// Does nothing when no wall is found in the activity.
		AdBaseView adView = getCurrentView(activity);
		if (adView != null) {
			adView.removeFromParentWithCloseEvent(true, 0);
		}
	}
	
    //---------------------------------------
	// finder
    public static AdDetailView getCurrentDetailView(Activity activity){
		// Looks up the child with id 96 and casts it to AdDetailView.
		return (AdDetailView)ViewFactory.findChildView(activity, 96);
	}

   // 상세화면 종료
   public static void removeCurrentDetailView(Activity activity) {
		AdDetailView detail = getCurrentDetailView(activity);
		// Does nothing when no detail view is open.
		if (detail != null) {
			detail.removeFromParent();
		}
	}
   
	// for footer view
    private void setFooterViewOnClickListeners(AdFooterItemView footerItemView) {
    	
        // Both layout paths route footer click, long-click and action events through listeners
        // bound to this view.
        footerItemView.setOnFooterClickListener(new FooterClickListener(this));
        footerItemView.setOnFooterLongClickListener(new FooterLongClickListener(this));
        footerItemView.setOnFooterActionListener(new FooterActionListener(this));
    }
	
}
