/*
 * Keeps the downloaded data for one image URL and the bitmaps made from it, shared by every
 * element that asks for that URL. attach completes a task at once if data or bitmaps already
 * exist; otherwise it queues the task, and the first queued task is sent to the page for IO with
 * this object as its owner. The IO result comes back through handleTask, which keeps the stream,
 * forwards every queued task with this object as data, and adds the byte count to the IconCache
 * total. The getImage methods decode the stream lazily into entry 0 and derive resized, repeated
 * or reflected copies, counting references that releaseImage gives back. Bitmap and queue state is
 * guarded by the lock this class shares with IconCache.
 */
package com.brivarel.engine.parser.iconcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivarel.application.page.Page;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class IconCacheObject implements IEventHandler {
	private static final String TAG = "IconCacheObject";

	/**
	 * Key of this object in the IconCache map; releaseAllImage removes the entry by it.
	 */
	private String mUrl;
	/**
	 * Stream received from IO; each decode reads it from the start again, and a non-null value
	 * means the data has arrived.
	 */
	private InputStream mContent;
	/**
	 * Bytes available when a complete result arrived; IconCache reads it before a release so it
	 * can lower its total.
	 */
	private int mContentBytes;
	/**
	 * URL from the last attached task, used in log messages and passed to IconCache.increase.
	 */
	private String mTestUrl;
	
	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	private static BitmapFactory.Options mBitmapOptions = null;
	
	/**
	 * One bitmap with its size, the count of callers holding it, its priority and its reflection
	 * amount; width and height stay -1 until set.
	 */
	private class BitmapObject {
		public int width = -1;
		public int height = -1;
		public int reference = 0;
		public Bitmap image = null;
		public int priority = 100;
		public int reflection = 0;
	}
	
	/**
	 * Entry 0 is the source for every derived bitmap; null until the first decode and after
	 * resetBitmaps.
	 */
	private Vector<BitmapObject> mBitmaps;
	private BitmapObject mOriginBitmap;
	
	private Vector<Task> mTaskQueue;
	/**
	 * This is the same monitor as IconCache.mCacheLock, so cache eviction and this object's bitmap
	 * work are serialized; calls to IconCache.removeUnUsedUnits made while holding it re-enter the
	 * same lock.
	 */
	private final Object mLock = IconCache.mCacheLock;
	
	/**
	 * Highest priority handed out, or the IO task's priority; reset(pageID, level) keeps the
	 * object while this is above level.
	 */
	private int mPriority;
	/**
	 * Page of the last attached task; eviction skips objects of the caller's page, and OOM
	 * recovery here passes it so this page's objects stay.
	 */
	private int mPageID;
	
	public IconCacheObject(String url) {
		// reset() clears mUrl, so the URL is set afterwards.
		reset();
		mUrl = url;
		
		if (mBitmapOptions == null) {
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inDither = true;
		}
	}

	/**
	 * Full release: pageID -1 skips both keep checks, so the level passed does not matter.
	 */
	public void reset() {
		mTestUrl = null;
		mUrl = null;
		reset(-1, 300);
	}
	
	/**
	 * Example with level 200 and caller page 5: an object of page 3 with priority 100 is released
	 * and true is returned; with priority 250, or with mPageID 5, false is returned and nothing
	 * changes.
	 */
	public boolean reset(int pageID, int priorityLevel) {
		if (pageID != -1) {
			if (mPageID == pageID) {
				return false;
			}
			if (mPriority > priorityLevel) {
				return false;
			}
		}
		// A failed close is ignored; the stream is dropped either way.
		if (mContent != null) {
			try {
				mContent.close();
			} catch (Exception e) {
			}
			mContent = null;
		}
		mContentBytes = 0;
		resetWaitingTasks();
		resetBitmaps();
		
		// state whether the cacheobject can clear
		mPriority = 100;
		
		return true;
	}
	
	/**
	 * Queued tasks are discarded without being completed or forwarded.
	 */
	public void resetWaitingTasks() {
		synchronized (mLock) {
			if (mTaskQueue != null) {
				mTaskQueue.removeAllElements();
				mTaskQueue = null;
			}
		}
	}
	
	/**
	 * Recycles every held bitmap, including ones with references left, and clears mOriginBitmap
	 * when it is among them.
	 */
	public void resetBitmaps() {
		if (mBitmaps != null) {
			for (int i = 0; i < mBitmaps.size(); ++i) {
				BitmapObject target = mBitmaps.elementAt(i);
				if (target.image != null) {
					target.image.recycle();
				}
				if (target == mOriginBitmap) {
					mOriginBitmap = null;
				}
			}
			mBitmaps.removeAllElements();
			mBitmaps = null;
		}		
	}

	/**
	 * Zero until a complete IO result has been received.
	 */
	public int getContentSize() {
		return mContentBytes;
	}
	
	/**
	 * Returns entry 0's bitmap, decoding the stream first if none exists; null without data.
	 */
	public Bitmap getImage() {
		Bitmap newImage;

		synchronized (mLock) {
			newImage = loadOriginImage();
		}
		
		return newImage;
	}
	
	/**
	 * Create a reflected image based on the original image<br>
	 * @param width
	 * @param height
	 * @param reflection
	 * @return
	 */
	public Bitmap getReflectedImage(int width, int height, int reflection) {
		Bitmap newImage = null;

		synchronized (mLock) {
			loadOriginImage();
			// loadOriginImage leaves mBitmaps null when there is no data or both decode attempts
			// fail.
			if (mBitmaps == null) {
				return newImage;
			}
			
			do {
				if (mBitmaps.size() <= 0) {
					break;
				}

				// Only entry 0 is used; the result replaces its image in place, so the entry turns
				// from the source into the reflected copy.
				BitmapObject target = mBitmaps.elementAt(0);
				// the position of width and height parameters doesn't mean that the value of width should be no more than the target's one.
				// They multiple value both may result that the width is more than the target's width.
				// -1 keeps the size of a bitmap that already holds this reflection.
				if (target.reflection == reflection) {
					if (width == -1) {
						width = target.width;
					}
					if (height == -1) {
						height = target.height;
					}
				}
				// Example: entry 0 is 64x64 with reflection 20; a call with (-1, -1, 20) becomes
				// 64x64, matches here and returns the same bitmap with one more reference.
				if (target.width == width && target.height == height) {
					newImage = target.image;
					target.reference += 1;
					break;
				}

				Bitmap refImage = null;
				Bitmap oldImage = target.image;
				// On OutOfMemoryError, unused entries of other pages are evicted, gc runs, and one
				// retry follows; if that fails refImage stays null.
				if (reflection > 0) {
					try {
						refImage = ImageUtil.createReflectedImage(oldImage, reflection);
					} catch (OutOfMemoryError e) {
						IconCache.removeUnUsedUnits(mPageID, 200);
						System.gc();
						try {
							refImage = ImageUtil.createReflectedImage(oldImage, reflection);
						} catch (OutOfMemoryError e2) {
							IconCache.removeUnUsedUnits(mPageID, 200);
							System.gc();
						}
					}
				} else {
					refImage = oldImage;
				}
				
				// The old bitmap is recycled only after a new reflected one exists; with
				// reflection 0 both are the same object.
				if (refImage != oldImage) {
					if (oldImage != null && refImage != null) {
						oldImage.recycle();
					}
				}
				// If reflecting failed, the old bitmap is returned.
				if (refImage == null) {
					newImage = oldImage;
				} else {
					// -1 takes the reflected bitmap's own size.
					if (width == -1) {
						width = refImage.getWidth();
					}
					if (height == -1) {
						height = refImage.getHeight();
					}
					if (width == refImage.getWidth() && height == refImage.getHeight()) {
						newImage = refImage;
					} else {
						try {
							newImage = ImageUtil.resize(refImage, width, height);
						} catch (OutOfMemoryError e) {
							IconCache.removeUnUsedUnits(mPageID, 200);
							System.gc();
							try {
								newImage = ImageUtil.resize(refImage, width, height);
							} catch (OutOfMemoryError e2) {
								IconCache.removeUnUsedUnits(mPageID, 200);
								System.gc();
							}
						}
						if (newImage == null) {
							// Both resizes ran out of memory: the reflected bitmap stays, at its own size.
							newImage = refImage;
							width = refImage.getWidth();
							height = refImage.getHeight();
						}
					}
				}

				// since the width and height for the origin decoded image may not be valid,
				// the reflected image is saved instead
				target.image = newImage;
				// The stored size and reflection let a later call with the same arguments take the
				// fast path above.
				target.width = width;
				target.height = height;
				target.reflection = reflection;
				target.reference += 1;
				break;
			} while (false);
		}
		
		return newImage;
	}

	/**
	 * Returns a held bitmap of exactly width x height, or derives one from entry 0 by mode,
	 * raising the entry's and the object's priority.
	 */
	public Bitmap getImage(int width, int height, int mode, int priority) {
		Bitmap newImage = null;

		synchronized (mLock) {
			loadOriginImage();
			if (mBitmaps == null) {
				return newImage;
			}
			
			do {
				if (mBitmaps.size() <= 0) {
					break;
				}

				BitmapObject target = null;
				// mode 8103 draws the original bitmap as it is
				if (mode == 8103) {
					// If the origin was dropped or recycled, it is decoded again and put back at
					// index 0; a recycled origin entry keeps its old size and priority.
					if (mOriginBitmap == null || mOriginBitmap.image.isRecycled()) {
						Bitmap temp = createImage();
						
						if (temp == null) {
							// try one more time
							temp = createImage();
						}
						
						if (temp != null) {
							if (mOriginBitmap == null) {
								mOriginBitmap = new BitmapObject();
								mOriginBitmap.width = temp.getWidth();
								mOriginBitmap.height = temp.getHeight();
								mOriginBitmap.priority = mPriority;
							}
							mOriginBitmap.image = temp;
							mBitmaps.add(0, mOriginBitmap);	
						}						
					}
					target = mOriginBitmap;
				} else {
					// The first entry with the exact size wins; target is null if none matches.
					for (int i = 0; i < mBitmaps.size(); ++i) {
						target = mBitmaps.elementAt(i);
						if (target.width == width && target.height == height) {
							break;
						}
						target = null;
					}
				}
				if (target != null) {
					// there is already image available wanting to draw
					newImage = target.image;
					target.reference += 1;
					// Priorities only rise here; an entry above 100 is not recycled by
					// releaseImage, and mPriority above the eviction level keeps the whole object.
					if (priority > target.priority) {
						target.priority = priority;
					}
					if (priority > mPriority) {// priority stores only the highest one
						mPriority = priority;
					}
					break;
				}

				// there is no reusable image in memory, create a new one
				BitmapObject source = mBitmaps.elementAt(0);
				newImage = null;
				// 8101 repeats horizontally, 8102 vertically, anything else is resized
				if (mode == 8101) {
					try {
						newImage = ImageUtil.createRepeatX(source.image, width, height);	
					} catch (OutOfMemoryError e) {
						IconCache.removeUnUsedUnits(mPageID, 200);
						System.gc();
						try {
							newImage = ImageUtil.createRepeatX(source.image, width, height);	
						} catch (OutOfMemoryError e2) {
							IconCache.removeUnUsedUnits(mPageID, 200);
							System.gc();
						}
					}
				} else if (mode == 8102) {
					try {
						newImage = ImageUtil.createRepeatY(source.image, width, height);	
					} catch (OutOfMemoryError e) {
						IconCache.removeUnUsedUnits(mPageID, 200);
						System.gc();
						try {
							newImage = ImageUtil.createRepeatY(source.image, width, height);	
						} catch (OutOfMemoryError e2) {
							IconCache.removeUnUsedUnits(mPageID, 200);
							System.gc();
						}
					}
				} else {
					try {
						newImage = ImageUtil.resize(source.image, width, height);	
					} catch (OutOfMemoryError e) {
						IconCache.removeUnUsedUnits(mPageID, 200);
						System.gc();
						try {
							newImage = ImageUtil.resize(source.image, width, height);	
						} catch (OutOfMemoryError e2) {
							IconCache.removeUnUsedUnits(mPageID, 200);
							System.gc();
						}
					}
				}

				// When deriving failed or ImageUtil returned the source itself, no entry is added.
				if (newImage != null && newImage != source.image) {
					// create a new BitmapObject
					target = new BitmapObject();
					target.width = width;
					target.height = height;
					target.priority = priority;
					target.image = newImage;
					target.reference += 1;
					mBitmaps.add(target);
					// clear up the big one, unless it is still handed out
					if (source.height >= 300 && source.width >= 300 && source.reference == 0) {
						// Example: source 400x300 with no references, new 100x80: the source is
						// recycled and removed, the 100x80 becomes entry 0 and later copies derive
						// from it; a mode 8103 call then sees a recycled origin and decodes again.
						if (!source.image.isRecycled()) {
							source.image.recycle();
						}
						mBitmaps.remove(source);
					}
					// priority stores only the highest one
					if (priority > mPriority) {
						mPriority = priority;
					}
				}
			} while (false);
		}
		
		return newImage;
	}

	/**
	 * Gives back one reference, then removes the whole object from the cache, which resets it.
	 */
	public void releaseAllImage(Bitmap image) {
		releaseImage(image);
		IconCache.removeKey(mUrl);
	}
	
	/**
	 * Finds the entry by identity, lowers its count, and recycles it only when the count reaches
	 * zero at priority 100; a bitmap not held here is recycled directly.
	 */
	public void releaseImage(Bitmap image) {
		if (image != null) {
			synchronized (mLock) {
				if (L.DEBUG) {
					L.d(TAG, "releaseImage starts");
				}
				boolean isNotFound = false;
				
				do {
					if (mBitmaps == null || mBitmaps.size() <= 0) {
						if (L.DEBUG) {
							L.d(TAG, "releaseImage ends, not found");
						}
						isNotFound = true;
						break;
					}
					
					int count = mBitmaps.size();
					int i = 0;
					for (i = 0; i < count; i++) {
						BitmapObject target = mBitmaps.elementAt(i);
						if (target.image == image) {
							if (target.reference > 0) {
								target.reference -= 1;
								if (L.DEBUG) {
									L.d(TAG, "decrease image (" + target.width + ", " + target.height +
											") reference to " + target.reference + " with priority " + target.priority + ", url = " + mTestUrl);
								}
							}
							
							// Recycle the Bitmap if no reference & priority == 100
							if (target.reference == 0 && target.priority == 100) {
								if (L.DEBUG) {
									L.d(TAG, "releaseImage (" + target.width + ", " + target.height + "), url = " + mTestUrl);
								}
								target.image.recycle();
								if (target == mOriginBitmap) {
									mOriginBitmap = null;
								}
								mBitmaps.removeElementAt(i);
							}
							break;
						}
					}						

					// The loop ran to the end, so no entry held this bitmap.
					if (i == count) {
						isNotFound = true;
					}
				} while (false);

				if (isNotFound) {
					image.recycle();
				}
			}
		}
	}

	/**
	 * Caller holds mLock. Returns entry 0's bitmap, which may be a derived copy, or decodes with
	 * one retry and stores the result as the origin.
	 */
	private Bitmap loadOriginImage() {
		Bitmap newImage;
		do {
			if (mContent == null) {
				newImage = null;
				break;
			}
			
			if (mBitmaps != null && mBitmaps.size() > 0) {
				BitmapObject b = mBitmaps.elementAt(0);
				newImage = b.image;
			} else {
				Bitmap temp = createImage();
				
				if (temp == null) {
					// try one more time
					temp = createImage();
				}
				
				if (temp != null) {
					if (mBitmaps == null) {
						mBitmaps = new Vector<BitmapObject>();
					}
					mOriginBitmap = new BitmapObject();
					mOriginBitmap.width = temp.getWidth();
					mOriginBitmap.height = temp.getHeight();
					mOriginBitmap.priority = mPriority;
					mOriginBitmap.image = temp;
					
					mBitmaps.add(mOriginBitmap);
				}				
				newImage = temp;			
			}
		
		} while (false);
		
		return newImage;
	}

	/**
	 * Used for tasks attached after the data arrived: they get this object as data and complete at
	 * once.
	 */
	private void updateTask(Task task) {
		task.setData(this);
		task.complete();
		
		if (L.DEBUG) {
			L.d(TAG, "forward IOTask to Page-Parser: " + task.toString() + ", new data = " + this);
		}
	}
	
	/**
	 * The task's owner must be a Page; IconCache.load sets it before calling here.
	 */
	public void attach(Task task) {
		if (task != null) {
			Page page = (Page) task.getOwner();
			mPageID = page.getID();
			mTestUrl = (String) task.getData();
			int waiting;
			// add the task to the waiting queue
			synchronized (mLock) {
				// Data or bitmaps are already present, so no IO is needed.
				if (mContent != null || (mBitmaps != null && mBitmaps.size() > 0)) {
					updateTask(task);
					return;
				} else {
					if (L.DEBUG) {
						L.d(TAG, "add Task to waiting list: " + task.toString());
					}
					if (mTaskQueue == null) {
						mTaskQueue = new Vector<Task>();
					}
					mTaskQueue.addElement(task);
					waiting = mTaskQueue.size();
				}
			}
			
			// send out the current task
			if (mContent == null && waiting == 1) {
				// Only the first queued task goes to IO, owned by this object so the result
				// returns to handleTask; later tasks wait in the queue.
				task.setOwner(this);
				if (L.DEBUG) {
					L.d(TAG, "send IOTask to Page-IOManager: " + task.toString());
				}
				page.handleTask(2, task, 3);
			}
		}
	}
	
	/**
	 * The mark with the largest limit lets the whole stream be rewound; the reset in finally makes
	 * the next decode start at the beginning. Returns null after an OOM, which evicts unused
	 * entries, or after any other failure.
	 */
	private Bitmap createImage() {
		Bitmap newImage = null;
		try {
			// this matters!
		    mContent.mark(Integer.MAX_VALUE);
		    newImage = BitmapFactory.decodeStream(mContent, null, mBitmapOptions);
		} catch (OutOfMemoryError e) {
			if (L.WARN) {
				L.w(TAG, "OOM when decoding image data, url = " + mTestUrl);
			}
			IconCache.removeUnUsedUnits(mPageID, 200);
			System.gc();
		} catch (Exception e) {
			if (L.WARN) {
				L.w(TAG, "Failed to decode image data, url = " + mTestUrl);
			}
		} finally {
			try {
				this.mContent.reset();
			} catch (IOException e) {
				if (L.WARN) {
					L.w(TAG, "Exception in reset image content, url = " + mTestUrl);
				}
			}
		}
		if (L.WARN) {
			L.w(TAG, "succeed in decoding image data, url = " + mTestUrl);
		}
		return newImage;
	}
	
	/**
	 * Gives the task back to its element's page with this object as data and initiator 1.
	 */
	private void forwardTask(Task task, int operation) {
		CWebElement srcElement = (CWebElement) task.getElement();
		Page page = (Page) srcElement.getOwner();
		if (page != null) {
			task.setOwner(srcElement.getOwner());
			task.setData(this);
			if (L.DEBUG) {
				L.d(TAG, "forward IOTask to Page-Parser: " + task.toString() + ", new data = " + this);
			}
			page.handleTask(1, task, operation);
		}
	}
	
	@Override
	public void handleTask(int initiator, Task task, int operation) {
		if (task != null) {
			if (initiator != 1) {
				if (L.ERROR) {
					L.e(TAG, "wrong initiator (" + initiator + "), task: " + task.toString());
				}
			} else {
				if (L.DEBUG) {
					L.d(TAG, "receive data from IOManager-Page: " + task.toString() + ", url=" + mTestUrl);
				}
				
				// since the content of background image should be decoded only once for all view elements
				// we have to prepare the image data for those views inserted late
				do {
					try {
						Object obj = task.getData();
						// The stream is kept even if the task is incomplete, but bytes are counted
						// only for a complete one.
						if (obj != null && obj instanceof InputStream) {
							mContent = (InputStream) obj;
						}
						
						if (mContent != null && task.isComplete()) {
							mContentBytes = mContent.available();
						} else {
							if (L.DEBUG) {
								L.d(TAG, "task is not complete (" + task.getState() + ")");
							}
						}
					} catch (Exception e) {
						// if the exception occurs, creating image will fail
						mContent = null;
						mContentBytes = 0;
						if (L.DEBUG) {
							L.d(TAG, "exception when saving inputstream: " + e.toString());
						}
					} finally {
						// Clearing the data leaves the stream held by this object alone.
						task.setData(null);
					}				
					// The IO task's priority replaces the object's priority.
					mPriority = task.getPriority();							
				} while (false);
				
				// forward the waiting tasks with the state of the received task
				int totalTasks;
				// Every queued task, including the one sent to IO, is forwarded with this result's
				// state.
				int state = task.getState();
				CWebElement srcElement = (CWebElement) task.getElement();
				if (srcElement != null) {
					do {
						synchronized (mLock) {
							if (mTaskQueue == null) {
								if (L.DEBUG) {
									L.d(TAG, "task queue is null");
								}
								break;
							}

							totalTasks = mTaskQueue.size();
							if (totalTasks == 0) {
								mTaskQueue = null;
								break;
							}
							// The head is taken under the lock and forwarded outside it; an empty
							// queue is set to null and ends the loop.
							task = mTaskQueue.remove(0);
							// the queued task might be null
							if (task == null) {
								continue;
							}
						}
						task.setState(state);
						forwardTask(task, operation);
					} while (true);
				}
				// Runs for every result received; adds zero when the task was incomplete.
				IconCache.increase(mContentBytes, mTestUrl);
			}
		}
	}
	
	/**
	 * Asks IOManager to cancel this object's running IO and discards queued tasks without
	 * completing them.
	 */
	public void cancelTask() {
		IOManager ioMgr = IOManager.getInstance();
		ioMgr.cancelCurrentTask(this);
		
		synchronized (mLock) {
			if (mTaskQueue != null) {
				mTaskQueue.removeAllElements();
				mTaskQueue = null;
			}
		}		
	}
}
