package com.brivarel.engine.parser.iconcache;

import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.IMemoryHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;
import com.brivarel.util.OOM;

import java.util.Enumeration;
import java.util.Hashtable;

public class IconCache implements IMemoryHandler {

	private static final String TAG = "IconCache";
	private static Hashtable<String, IconCacheObject> mCache;
	private static IconCache mSingleton = null;
	private static int mCacheSize;
	private static int mMaxCacheSize;
	private static int mMaxCacheUnitCount;
	
	/**
	 * Shared with every IconCacheObject as its mLock, so one monitor guards the map and all
	 * per-object queues and bitmaps; eviction called from inside an object's locked section
	 * re-enters it instead of waiting.
	 */
	public static final Object mCacheLock = new Object();

	private IconCache() {

	}

	public synchronized static void init() {
		if (mSingleton == null) {
			mSingleton = new IconCache();
			mCache = new Hashtable<String, IconCacheObject>();
			mCacheSize = 0;
			mMaxCacheSize = Settings.getMaxIconCacheSize();
			mMaxCacheUnitCount = Settings.getMaxIconCacheUnitCount();
			// collectMemory below is this cache's IMemoryHandler callback.
			OOM.init(mSingleton);
		}
	}
	
	public synchronized static void exit() {
		removeAll(false);
		mSingleton = null;
	}

	public static final synchronized IconCache getInstance() {
		if (mSingleton == null) {
			init();
		}
		return mSingleton;
	}

	/**
	 * Main entry of loading the image<br>
	 * 1. valid task: the task has correct IOTask and the IOTask has valid url of image to load
	 * 2. invalid task: wrong task, wrong IOTask or IOTask's url is empty 
	 * @param task IOTask to load image
	 * @return the newly created cached object
	 */
	public IconCacheObject load(Task task) {
		IconCacheObject ico = null;
		if (task != null && mCache != null) {
			String url = (String) task.getData();
			int pageID;
			
			try {
				CWebElement srcElement = (CWebElement) task.getElement();
				Page page = (Page) srcElement.getOwner();
				if (page == null) {
					return ico;
				}
				
				// The url is resolved against the owning page and written back, and the page
				// becomes the task owner; attach reads that owner as a Page.
				url = page.parseURL(url);
				pageID = page.getID();
				task.setData(url);
				task.setOwner(page);
			} catch (Exception e) {
				if (L.ERROR) {
					L.e(TAG, "load() invalid task: " + task.toString());
				}
				// A task whose element or owner is not of the expected type ends here; its data is
				// cleared and nothing is cached.
				task.setData(null);
				return ico;
			}			
			
			if (L.DEBUG) {
				L.d(TAG, "iconcache load: " + url);
			}
			// lookup in cache
			synchronized (mCacheLock) {
				ico = mCache.get(url);
				// Eviction runs only on a miss, before the new entry is added, all under
				// mCacheLock so no other load can insert the same url in between.
				if (ico == null) {
					// check cache size
					shrink(pageID, 200);
					// insert a new cache object
					ico = new IconCacheObject(url);
					mCache.put(url, ico);
					if (L.DEBUG) {
						L.d(TAG, "create new cache object for " + url + ", total: " + mCache.size() + " Units");
					}
				}
			}
			
			if (ico != null) {
				ico.attach(task);
			}
		}
		
		return ico;
	}

	/**
	 * Increase the cache size when after the IconCacheObject get the inputstream and add it to cache
	 * @param newSize
	 * @param url
	 */
	public static void increase(int newSize, String url) {
		mCacheSize += newSize;
		if (L.DEBUG) {
			L.i(TAG, "receive " + newSize + " Bytes, total size (" + mCacheSize + " Bytes),  url=" + url);
		}
	}

	/**
	 * Decrease the cache size when one cache unit is released
	 * @param oldSize
	 */
	public static void decrease(int oldSize) {
		mCacheSize -= oldSize;
		if (L.DEBUG) {
			L.i(TAG, "del " + oldSize + " Bytes, total size (" + mCacheSize + " Bytes), " + mCache.size() + " Units");
		}
	}

	/**
	 * shrink the cache size when
	 * 	1. cache's size >= MaxCacheSize
	 *  2. cache totals unit >= MaxCacheUnitCount
	 * @param curPageID 
	 * @param priorityLevel
	 */
	public static void shrink(int curPageID, int priorityLevel) {
		// Nothing is evicted below both limits; once one is reached, unused entries are dropped
		// rather than trimming down to the limit.
		if (mCache != null && (mCacheSize >= mMaxCacheSize || mCache.size() >= mMaxCacheUnitCount)) {
			removeUnUsedUnits(curPageID, priorityLevel);
		}
	}
	
	/**
	 * remove one element by its following url
	 * @param key Key of the cached object
	 */
	public static void removeKey(String key) {
		if (mCache != null && key != null) {
			IconCacheObject cache = mCache.remove(key);
			if (cache != null) {
				cache.reset();
			}
		}
	}
	
	/**
	 * Release all of the cache objects the current page is not using
	 * @param curPageID
	 * @param priorityLevel
	 */
	public static void removeUnUsedUnits(int curPageID, int priorityLevel) {
		IconCacheObject ico;
		int size;
		
		synchronized (mCacheLock) {
			// After a full release or exit there is nothing to free.
			if (mCache == null) {
				return;
			}
			Enumeration<String> keys = mCache.keys();
			while (keys.hasMoreElements()) {
				String url = keys.nextElement();
				ico =  mCache.get(url);
				if (ico != null) {
					// Read the size before reset, which zeroes mContentBytes; otherwise decrease
					// would subtract nothing.
					size = ico.getContentSize();
					// An entry on curPageID is always kept; any other goes only if its priority is
					// at most priorityLevel. With level 200, an entry at 100 is released and one
					// at 250 stays.
					boolean released = ico.reset(curPageID, priorityLevel);
					if (released) {
						mCache.remove(url);
						decrease(size);
					}
				}				
			}
		}
	}
	
	/**
	 * Cancel all of the current executing task and the waiting queue
	 */
	public static void cancelAllTasks() {
		IconCacheObject ico;

		if (mCache != null) {
			synchronized (mCacheLock) {
				Enumeration<String> keys = mCache.keys();
				while (keys.hasMoreElements()) {
					String url = keys.nextElement();
					ico = mCache.get(url);
					if (ico != null) {
						ico.cancelTask();
					}
				}				
			}
		}
	}

	/**
	 * Resuming tasks is not implemented yet
	 * @param owner the target whose tasks should be resumed
	 */
	public static void resumeAll(Object owner) {
		if (mCache != null && owner == null) {
			//TODO need to implement
		}
	}

	/**
	 * Pausing is not implemented yet
	 */
	public static void onPause() {
		//TODO need to implement
	}
	
	/**
	 * Release all of the cache objects
	 * @param forAppPauseState
	 */
	public static void removeAll(boolean forAppPauseState) {
		IconCacheObject ico;
		
		if (mCache != null) {
			synchronized (mCacheLock) {
				Enumeration<String> keys = mCache.keys();
				while (keys.hasMoreElements()) {
					String url = keys.nextElement();
					ico = mCache.get(url);
					if (ico != null) {
						// Pause keeps every entry and its stream, dropping only bitmaps and
						// waiting tasks, so images can be decoded again; the byte total is left
						// unchanged.
						if (forAppPauseState) {
							ico.resetWaitingTasks();
							ico.resetBitmaps();
						} else {
							ico.reset();
						}
					}				
				}
				if (!forAppPauseState) {
					mCache.clear();
					// After a full release mCache is null, so load and the other methods do
					// nothing until exit and init run again.
					mCache = null;
					mCacheSize = 0;
				}
			}
		}
	}
	
	@Override
	public boolean collectMemory() {
		Page page = PageManager.getInstance().getCurrent();
		// Without a current page nothing is freed and false is returned.
		if (page == null) {
			return false;
		}
		removeUnUsedUnits(page.getID(), 200);
		return true;
	}
	
}
