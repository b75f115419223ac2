/*
 * Splash component shown either while the application starts up or while a page loads, chosen by
 * isAppStart. The constructor fixes the screen size and then loads the bitmaps and text positions
 * for one mode. The app-start mode also starts a worker thread running run, which initializes the
 * managers in order. Between steps it posts progress text through sendMessage, which paint reads
 * on the UI thread, and it finally reports a status code to IOOBEImpl.loadComplete. release
 * recycles every bitmap once the splash is done.
 */
package com.brivarel.oobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.application.page.PageManager;
import com.brivarel.application.service.ServiceManager;
import com.brivarel.engine.base.TimerManager;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;
import com.brivarel.util.OOM;
import com.brivarel.util.RMSManager;

/**
 * 增加OOBE画布
 */
public class OOBE extends Component implements Runnable{

	private final String TAG = "OOBE";
	private Context mContext;
	
	//sleep time is 300ms
	private final long sleep = 300;
	/**
	 * Written by the worker thread in sendMessage and read by paint; while it is still null no
	 * progress text or frame is drawn.
	 */
	private String message;
	/**
	 * Advanced on every notification repaint and taken modulo 9, so the spinner moves one frame
	 * per repaint, not per unit of time.
	 */
	private int IconIndex;
	/**屏幕宽度 */
	private int SW;
	/** 屏幕高度 */
	private int SH;
	/** 字体大小  */
	private int TitleSize;
	private int InfoSize;
	private int messageSize;
	
	/**
	 * Used to centre the message: x = (SW - messageWidth) / 2.
	 */
	private int messageWidth;
	
	/** 商户名称 */
	private String ShopTitle;
	/** 商家信息 */
	private String ShopInfo;
	
	/** 商家ICON位置以及文字的位置 */
	private int ShopIconX;
	private int ShopIconY;
	/** 商家名称位置*/
	private int ShopTitleX;
	private int ShopTitleY;
	/** 商家信息位置 */
	private int ShopInfoX;
	private int ShopInfoY;
	
	/** 画文字属性 */
    private Paint mPaint;
    
    
    /** 背景封面图片 */
    private Bitmap cover;
  
    /** 商家图标 */
    private Bitmap ShopIcon;
    /** 商家信息背景 */
    private Bitmap ShopBack;
    /** 加载图标 */
    private Bitmap[] Icons;
    
    /** 用于判断是App启动还是进页面启动*/
    private boolean isAppStart;
    
    private int IconX,IconY;
    private int TextX,TextY;
    /** 用户程序启动的观察者 */
    private IOOBEImpl main;
    
    private Bitmap[] states;
    private boolean drawStates;
    public OOBE(Context context,IOOBEImpl main,boolean isAppStart){
    	
    	SW = Settings.getScreenWidth();
		SH = Settings.getScreenHeight();
		// Fallback when Settings holds no size yet; the result is stored back so later instances
		// reuse it.
		if(SW <= 0 || SH <= 0){
			SW = Main.getInstance().getWindowManager().getDefaultDisplay().getWidth();
			SH = Main.getInstance().getWindowManager().getDefaultDisplay().getHeight();
			/** 保证宽度不大于高度 */
			if(SW > SH){
				int swap = SW;
				SW = SH;
				SH = swap;
			}
			// Example: display 480x854 at density 1.5 gives statusHeight 37, so SH becomes 817.
			int statusHeight = (int) (25 * Main.getInstance().getResources().getDisplayMetrics().density);
			SH -= statusHeight;
			Settings.setScreenWidth(SW);
			Settings.setScreenHeight(SH);
		}
    	
    	mPaint = new Paint();
		mPaint.setAntiAlias(true);
    	mContext = context;
    	this.main = main;
    	this.isAppStart = isAppStart;
    	ImageUtil.init(context);
    	if(isAppStart){
    		appStart();
    	}else{
    		notificationStart();
    	}
    	// Runs in both modes, although only drawAppStart uses the state frames.
    	initStateImage();
    }
    
    /**
     * State frames load only when SW >= 480. An OOM drops the frames loaded so far and retries
     * once. drawStates turns true only when the array is created on the first attempt, and an
     * OOM turns it off, since the frames before it are gone.
     */
    private void initStateImage(){
    	if(SW >= 480){
			for(int i=0;i<3;i++){
				Bitmap bitmap = null;
				try{
					bitmap = ImageUtil.getBitmap("loadstates/state"+(i+1)+".png");
					if(bitmap != null && states == null){
						states = new Bitmap[3];
						drawStates = true;
					}
					if(states != null)states[i] = bitmap;
				}catch(OutOfMemoryError e){
					OOM.collectMemory();
					states = null;
					drawStates = false;
					try{
						bitmap = ImageUtil.getBitmap("loadstates/state"+(i+1)+".png");
						if(bitmap != null && states == null){
							states = new Bitmap[3];
						}
						if(states != null)states[i] = bitmap;
					}catch(OutOfMemoryError e1){
						OOM.collectMemory();
					}
				}
			}
		}
    }

	private void notificationStart() {
		Settings settings = Settings.getInstance();
		if (settings != null) {
			settings.generateHeaders();
		}
		// Text size scales with height: SH 854 gives 24 px, SH 480 gives 13 px.
		messageSize = SH * 24 / 854;
		// Each bitmap load below follows one pattern: on OutOfMemoryError, collect memory and
		// retry once. A second failure leaves the field null, and the draw code skips null
		// bitmaps.
		try {
			cover = ImageUtil.getBitmap("notification/loading.jpg");
		} catch (OutOfMemoryError e) {
			OOM.collectMemory();
			try {
				cover = ImageUtil.getBitmap("notification/loading.jpg");
			} catch (OutOfMemoryError e1) {
				OOM.collectMemory();
			}
		}
		if (cover != null) {
			try {
				// Stretched to the full screen size whatever its aspect ratio.
				cover = ImageUtil.resize(cover, SW, SH);
			} catch (OutOfMemoryError e) {
				OOM.collectMemory();
				try {
					cover = ImageUtil.resize(cover, SW, SH);
				} catch (OutOfMemoryError e2) {
					OOM.collectMemory();
				}
			}

		}
		// Frames f01 to f09; any that fail to load stay null and that frame is skipped when drawn.
		Icons = new Bitmap[9];
		for (int i = 0; i < Icons.length; i++) {
			String file = "f0" + (i + 1) + ".png";
			try {
				Icons[i] = ImageUtil.getBitmap("lazyload/" + file);
			} catch (OutOfMemoryError e) {
				OOM.collectMemory();
				try {
					Icons[i] = ImageUtil.getBitmap("lazyload/" + file);
				} catch (OutOfMemoryError e2) {
					OOM.collectMemory();
				}
			}
		}
		// Centred using frame 0's width; with no frame 0, the width counts as 0 and x is SW/2.
		// Example: SW 480 and a 60 px frame give 210.
		IconX = (SW - (Icons[0] != null ? Icons[0].getWidth() : 0))>>1;
		IconY = SH >> 2;
		mPaint.setTextSize(messageSize);
		mPaint.setColor(0xff333333);
		ShopInfo = "页面加载中...";
		// The cast applies before the shift, so the leftover width is truncated and then halved.
		TextX = (int)(SW - mPaint.measureText(ShopInfo))>>1;
		TextY = SH * 2 / 5;
	}
    
    private void appStart(){	
    	// Example at SH 854: title 34 px, info and message 20 px each.
    	TitleSize = SH * 34 / 854;
    	InfoSize = SH * 20 / 854;
    	messageSize = SH * 20 / 854;
		String sp = "oobe.png";
		// Narrow screens try the small cover first and fall back to oobe.png when it is absent.
		if (SW < 480) {
			sp = "oobe_320.png";
		}
		try {
			cover = ImageUtil.getBitmap(sp);
			if (cover == null && sp.equals("oobe_320.png")) {
				sp = "oobe.png";
				cover = ImageUtil.getBitmap(sp);
			}
		} catch (OutOfMemoryError e) {
			OOM.collectMemory();
			try {
				cover = ImageUtil.getBitmap(sp);
			} catch (OutOfMemoryError e2) {
				OOM.collectMemory();
			}
		}
		if (cover != null) {
			try {
				cover = ImageUtil.resize(cover, SW, SH);
			} catch (OutOfMemoryError e) {
				OOM.collectMemory();
				try {
					cover = ImageUtil.resize(cover, SW, SH);
				} catch (OutOfMemoryError e2) {
					OOM.collectMemory();
				}
			}
		}
		try {
			ShopIcon = ImageUtil.getBitmap("storeImage.png");
			if (ShopIcon != null) {
				// Square icon, 160 px at SH 854.
				int iconSize = SH * 160 / 854;
				ShopIcon = ImageUtil.resize(ShopIcon, iconSize, iconSize);
			}
		} catch (OutOfMemoryError e) {
			OOM.collectMemory();
			try {
				ShopIcon = ImageUtil.getBitmap("storeImage.png");
				if (ShopIcon != null) {
					int iconSize = SH * 160 / 854;
					ShopIcon = ImageUtil.resize(ShopIcon, iconSize, iconSize);
				}
			} catch (OutOfMemoryError e2) {
				OOM.collectMemory();
			}
		}
		
		try{
			ShopBack = ImageUtil.getBitmap("oobe_shop_back.png");
			if(ShopBack != null){
				// 206 = 160 + 2 * 23, so together with the 23/854 offsets in drawAppStart, the
				// frame sits evenly around the icon.
				int backSize = SH * 206 / 854;
				ShopBack = ImageUtil.resize(ShopBack, backSize,backSize);
			}
		}catch(OutOfMemoryError e){
			OOM.collectMemory();
			try{
				ShopBack = ImageUtil.getBitmap("oobe_shop_back.png");
				if(ShopBack != null){
					int backSize = SH * 206 / 854;
					ShopBack = ImageUtil.resize(ShopBack, backSize,backSize);
				}
			}catch(OutOfMemoryError e2){
				OOM.collectMemory();
			}
		}
		
		if (ShopIcon != null) {
			// 图标水平居中
			ShopIconX = (SW - ShopIcon.getWidth()) / 2;
		}
		// ShopIconX stays 0 when no icon loaded, but nothing is drawn at it in that case.
		ShopIconY = SH * 200 / 854;
		ShopTitle = Settings.shopTitle;
		mPaint.setTextSize(TitleSize);
		if (ShopTitle != null) {
			ShopTitleX = (int) (SW - mPaint.measureText(ShopTitle)) / 2;
		}
		ShopTitleY = SH * 430 / 854;
		ShopInfo = Settings.shopAdd;
		mPaint.setTextSize(InfoSize);
		if (ShopInfo != null) {
			ShopInfoX = (int) (SW - mPaint.measureText(ShopInfo)) / 2;
		}
		ShopInfoY = SH * 517 / 854;
		// Started last, after every layout field and the paint are set up, because the worker
		// thread's sendMessage reads them.
		new Thread(this).start();
    }

	@Override
	public void paint(Canvas canvas) {
		// Drawn first so that everything else overlays the cover.
		if(cover != null){
			canvas.drawBitmap(cover, 0, 0, mPaint);
		}
		if(isAppStart){
			drawAppStart(canvas);
		}else{
			drawNotificationStart(canvas);
		}
	}

	private void drawNotificationStart(Canvas canvas) {
		if (Icons[IconIndex%9] != null){
			canvas.drawBitmap(Icons[IconIndex%9], IconX, IconY, mPaint);
		}
		IconIndex ++;
		canvas.drawText(ShopInfo, TextX, TextY, mPaint);
	}

	private void drawAppStart(Canvas canvas) {
		if (message != null) {
			mPaint.setTextSize(messageSize);
			mPaint.setColor(0xff333333);
			if (drawStates) {
				// The frame is chosen by exact text match, including the trailing space in the
				// first message; any other message draws no frame while drawStates is true.
				if ("初始化... ".equals(message)) {
					canvas.drawBitmap(states[0], (SW - messageWidth) / 2,
							SH * 5 / 7, null);
				} else if ("初始化核心模块...".equals(message)) {
					canvas.drawBitmap(states[1], (SW - messageWidth) / 2,
							SH * 5 / 7, null);
				} else if ("初始化网络...".equals(message)) {
					canvas.drawBitmap(states[2], (SW - messageWidth) / 2,
							SH * 5 / 7, null);
				}
			} else {
				canvas.drawText(message, (SW - messageWidth) / 2, SH * 4 / 5,
						mPaint);
			}
		}
		if (ShopIcon != null) {
			if (ShopBack != null) {
				canvas.drawBitmap(ShopBack, ShopIconX - SH * 23 / 854, ShopIconY - SH * 23 / 854, null);
			}
			canvas.drawBitmap(ShopIcon, ShopIconX, ShopIconY, null);
		}
		
		// The literal text "null" is treated as absent as well as a real null.
		if (ShopTitle != null && !ShopTitle.equals("null")) {
			mPaint.setTextSize(TitleSize);
			mPaint.setColor(0xff333333);
			canvas.drawText(ShopTitle, ShopTitleX, ShopTitleY, mPaint);
		}
		if (ShopInfo != null && !ShopInfo.equals("null")) {
			mPaint.setTextSize(InfoSize);
			mPaint.setColor(0xff663300);
			canvas.drawText(ShopInfo, ShopInfoX, ShopInfoY, mPaint);
		}
	}

	@Override
	public void run() {
		// In notification mode the thread has nothing to do.
		if(isAppStart){
			
		// A short pause so the splash is on screen before the first message.
		try{
			Thread.sleep(sleep);
		}catch(Exception e){
			
		}
		// Codes passed to loadComplete: 0 online, -2 offline, -1 when an Exception stopped
		// initialization.
		int result = -1;
		try{
			sendMessage("初始化... ");
			//RMS
			RMSManager.init();
			//Settings
			Settings.init(mContext);
			//Timer
			TimerManager.init();
			sendMessage("初始化核心模块...");

			//initialize other logic systems
			//PageManager
			PageManager.init();
			
			//FM
			FavoritesManager.init();
			
			//ServiceManager
			ServiceManager.getInstance(mContext);
			
			sendMessage("初始化网络...");
			//是否在线
			if(Settings.getInstance().checkNetworkInfo()){
				result = 0;
			}else{
				result = -2;
			}
		}catch(Exception e){
			result = -1;
			if(L.DEBUG)L.d("MainActivity", "load fail : " + e.toString());
		}
		// Invoked on the worker thread, not the UI thread.
		main.loadComplete(result);
		}
	}
	
	 public void sendMessage(String message) {
			if(L.DEBUG)L.d(TAG, "Receive Message : " + message);
			// Each call blocks the worker for sleep ms, so the three messages plus the initial
			// pause add at least 1200 ms to startup.
			this.message = message;
			// Measured with a paint of its own: the UI thread draws with mPaint meanwhile.
			Paint measure = new Paint(mPaint);
			measure.setTextSize(messageSize);
			messageWidth = (int) measure.measureText(this.message);
            /** 每条消息停留一段时间 */
			try{
				Thread.sleep(sleep);
			}catch(Exception e){
				
			}
	 }
	 
	@Override
	public boolean onKey(int type, int keyCode) {
		boolean bRet = false;
        // Back exits the screen manager and posts EXIT_PROGRAM; other keys return false so they
        // are left for other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK){
		    ScreenManager.exit();
			ScreenManager.postMessage(ScreenManager.EXIT_PROGRAM, this);
			bRet = true;
        }  else {
           bRet = false;
        }
		return bRet;
	}

	@Override
	public void release() {
		// Recycles each held bitmap and nulls its field; a second call finds everything null and
		// does nothing.
		if(L.DEBUG)L.d(TAG, "release OOBE");
		if(cover != null){
			cover.recycle();
			cover = null;
		}
		if(ShopIcon != null){
			ShopIcon.recycle();
			ShopIcon = null;
		}
		if(ShopBack != null){
			ShopBack.recycle();
			ShopBack = null;
		}
		if(Icons != null){
			for(int i=0;i<Icons.length;i++){
				Bitmap bmp = Icons[i];
				if(bmp != null){
					bmp.recycle();
					Icons[i] = null;
				}
			}
			Icons = null;
		}
		if(states != null){
			for(int i=0;i<states.length;i++){
				Bitmap bmp = states[i];
				if(bmp != null){
					bmp.recycle();
					states[i] = null;
				}
			}
			states = null;
		}
	}
	
	
    

}
