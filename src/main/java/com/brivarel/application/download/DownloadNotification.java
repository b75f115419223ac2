/*
 * Shows one download as a notification with a custom progress view, then turns it into an install
 * prompt or a failure notice. The download side calls handleTask, which records a message code in
 * mMsg under mLock and posts UPDATE_DOWNLOAD to ScreenManager. handleMessage, run for that
 * message, reads mMsg under the same lock, rewrites the views, icon, flags and tap intent, and
 * notifies again under mID. The file name from setFileName or an operation-27 event is used to
 * build the install intent and to delete the file on failure or cancel.
 */
package com.brivarel.application.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brivarel.application.service.NotiActionService;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.R;

import java.io.File;

public class DownloadNotification extends Notification
  implements IEventHandler
{
  private Context mContext;
  private int mID;
  /**
   * Pending message code for handleMessage: 999 redraws progress, 22 marks success, 23 marks
   * failure.
   */
  private int mMsg;
  /**
   * Path relative to Settings.getFileUrl(); null until known, in which case fail deletes nothing.
   */
  private String mFileName;
  private NotificationManager manager;
  private Intent intent;
  private PendingIntent pendingIntent;
  private RemoteViews view;
  private int progress;
  /**
   * Private copy of the cached icon, recycled by releaseIcon once the notification is finished or
   * cancelled.
   */
  private Bitmap mIcon;
  private String mTitle;
  private String mIconSrc;
  private Object mLock;

  public DownloadNotification(Context context, Task task, int id)
  {
    this.mContext = context;
    this.mLock = new Object();
    this.mID = id;
    this.icon = android.R.drawable.stat_sys_download;
    // The user cannot swipe the notification away while the download runs.
    this.flags = Notification.FLAG_ONGOING_EVENT;

    this.manager = ((NotificationManager)this.mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    // The task parameter must be a String array with the icon source at index 0 and the title at
    // index 1.
    String[] params = (String[])task.getParameter();
    this.mIconSrc = params[0];
    this.mTitle = params[1];
    this.view = new RemoteViews(this.mContext.getPackageName(), R.layout.download_noti);
    this.view.setTextViewText(R.id.downloading_title, this.mTitle);
    setIcon(task);
    this.contentView = this.view;

    this.intent = new Intent(this.mContext, NotiActionService.class);
    // The action carries the ID because Intent equality ignores extras, so with request code 0 and
    // flags 0 every notification would otherwise share one PendingIntent and its first downloadID.
    this.intent.setAction("download" + this.mID);
    Bundle bundle = new Bundle();
    bundle.putInt("downloadID", this.mID);
    this.intent.putExtras(bundle);
    this.pendingIntent = PendingIntent.getService(this.mContext, 0, this.intent, 0);
    this.contentIntent = this.pendingIntent;
    this.manager.notify(this.mID, this);

    ScreenManager.postMessage(ScreenManager.POPUP_TOAST, "准备下载[" + this.mTitle + "]");
  }

  private void setIcon(Task task)
  {
    // The icon is loaded through the shared IconCache, with the icon source as both data and
    // parameter.
    Task iconTask = new Task(task.getElement(), this.mIconSrc, null, this.mIconSrc);
    iconTask.setPriority(300);
    IconCache cache = IconCache.getInstance();
    IconCacheObject cacheObj = cache.load(iconTask);
    if ((cacheObj != null) && (cacheObj.getContentSize() > 0))
    {
      Bitmap bitmap = cacheObj.getImage();
      // Copied so that releaseIcon can recycle this bitmap without touching the one the cache
      // holds.
      this.mIcon = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      iconTask.complete();
      iconTask.callback(2, 9);
    }
    // Falls back to the app icon when the cache had nothing usable.
    if (this.mIcon != null)
      this.view.setImageViewBitmap(R.id.update_image, this.mIcon);
    else
      this.view.setImageViewResource(R.id.update_image, R.drawable.icon);
  }

  public int getID()
  {
    return this.mID;
  }

  public void setFileName(String file)
  {
    this.mFileName = file;
  }

  /**
   * Runs on the download side. It only records the outcome in mMsg and posts UPDATE_DOWNLOAD;
   * handleMessage then applies it to the views. Both methods share mLock.
   */
  public void handleTask(int initiator, Task task, int operation)
  {
    synchronized (this.mLock)
    {
      switch (operation)
      {
      case 1:
        int newProgress = ((Integer)task.getParameter()).intValue();
        // Only a changed value that is a multiple of 5 triggers a redraw; for example 37 is
        // dropped, while 40 is stored and posted.
        if ((newProgress != this.progress) && (newProgress % 5 == 0))
        {
          this.progress = newProgress;
          this.mMsg = 999;
          ScreenManager.postMessage(ScreenManager.UPDATE_DOWNLOAD, this);
        }
        break;
      case 22:
        // Success needs a task that has not failed and a last recorded progress of exactly 100;
        // anything else deletes the partial file and shows failure.
        if ((!task.isFailed()) && (this.progress == 100))
          this.mMsg = 22;
        else {
          fail();
          this.mMsg = 23;
        }
        ScreenManager.postMessage(ScreenManager.UPDATE_DOWNLOAD, this);
        break;
      case 27:
        // Operation 27 only records the file name from the task data; nothing is redrawn.
        this.mFileName = ((String)task.getData());
        break;
      default:
        break;
      }
    }
  }

  public void handleMessage()
  {
    synchronized (this.mLock)
    {
      switch (this.mMsg)
      {
      case 22:
        this.manager.cancel(this.mID);
        this.icon = android.R.drawable.stat_sys_download_done;
        this.flags = Notification.FLAG_AUTO_CANCEL;
        this.view.setTextViewText(R.id.download_text_noti, "点击安装");
        this.view.setTextColor(R.id.download_text_noti, 0xFFCC3300);
        this.view.setTextViewText(R.id.download_text_state, "下载完成");
        this.intent = new Intent(Intent.ACTION_VIEW);
        // Points at Settings.getFileUrl() plus mFileName with the APK MIME type, so a tap hands
        // the file to the package installer.
        this.intent.setDataAndType(Uri.fromFile((File) com.brivarel.util.File.openFile(Settings.getFileUrl().concat(this.mFileName))), "application/vnd.android.package-archive");
        this.contentIntent = PendingIntent.getActivity(this.mContext, 0, this.intent, 0);
        this.manager.notify(this.mID, this);
        releaseIcon();
        // Returns after its own notify, so the shared notify at the end is not reached a second
        // time.
        return;
      case 23:
        this.manager.cancel(this.mID);
        this.icon = android.R.drawable.stat_sys_warning;
        this.flags = Notification.FLAG_AUTO_CANCEL;
        // Failure swaps in a separate layout, so the progress view is dropped and only the title
        // is set again.
        this.view = new RemoteViews(this.mContext.getPackageName(), R.layout.download_noti_fail);
        this.view.setImageViewResource(R.id.update_image, R.raw.zz_zwarn_error_icon);
        this.view.setTextViewText(R.id.downloading_title, this.mTitle);
        this.contentView = this.view;
        // An empty intent: tapping opens nothing (a null intent throws in PendingIntent.getActivity).
        this.contentIntent = PendingIntent.getActivity(this.mContext, 0, new Intent(), 0);
        releaseIcon();
        break;
      default:
        this.view.setProgressBar(R.id.update_progressbar, 100, this.progress, false);
        this.view.setTextViewText(R.id.download_text_state, "下载中 " + this.progress + "%");
      }

      this.manager.notify(this.mID, this);
    }
  }

  public void cancel()
  {
    // Deletes the file, frees the icon and removes the notification directly; unlike handleTask,
    // nothing is posted.
    fail();
    releaseIcon();
    this.manager.cancel(this.mID);
  }

  public void fail()
  {
    if (this.mFileName != null)
      com.brivarel.util.File.deleteFile(Settings.getFileUrl().concat(this.mFileName));
  }

  private void releaseIcon()
  {
    // Skips a bitmap that is already recycled, as when cancel follows a finished message.
    if ((this.mIcon != null) && (!this.mIcon.isRecycled()))
      this.mIcon.recycle();
  }
}
