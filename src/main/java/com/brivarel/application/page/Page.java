/*
 * Drives one page load through a state machine: a URL page is downloaded by the IO manager, parsed
 * by the web parser, then rendered by WebRender and displayed, while a prebuilt document goes
 * straight to display. Each worker reports back through handleTask, which routes by tasker id (1
 * IO, 2 parser, 3 render) and starts the next step via changeStateTo or by queuing more tasks.
 * Element downloads found during parsing are buffered in mIOQueue until parsing finishes, then
 * flushed. mTotalDownloads and mDownloaded, guarded by mStateLock, feed the load dialog and decide
 * when rendering becomes display. init must run before start, because it creates mIOQueue and sets
 * the source.
 */
package com.brivarel.application.page;

import com.brivarel.application.download.DownloadManager;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.ITaskManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskPriorityQueue;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Page
  implements IEventHandler
{
  public static final int STATE_ZOMBIE = 0;
  public static final int STATE_START = 1;
  public static final int STATE_DOWNLOADING = 2;
  public static final int STATE_PARSING = 3;
  public static final int STATE_RENDERING = 4;
  public static final int STATE_DISPLAY = 5;
  public static final int STATE_HIDE = 6;
  public static final int STATE_CANCELED = 7;
  public static final int STATE_EXCEPTION = 8;
  /**
   * Only CANCELED and EXCEPTION count as abnormal; in those states new IO, parser and UI tasks are
   * dropped.
   */
  private int mState = STATE_ZOMBIE;
  private final Object mStateLock = new Object();
  /**
   * 999 means no pending operation; reload sets 5 so that reset keeps isShown.
   */
  private int mCurOperation = 999;
  private final Object mOperationLock = new Object();
  private int mID;
  private boolean hasProgressBar = false;
  private String mURL;
  private String mRequestMethod;
  /**
   * Downloaded page content, handed to the parser task when the page enters STATE_PARSING.
   */
  private InputStream mXML;
  private int mTotalDownloads = 0;
  private PageManager manager;
  private ITaskManager mWebParser;
  private WebRender mWebRender;
  private ITaskManager mIOManager;
  private CWebDocument mDocument;
  private IEventHandler mOwner;
  /**
   * Holds element IO tasks created while parsing is still running; flushIOTaskBuffer drains it.
   */
  private TaskPriorityQueue mIOQueue;
  private int mDownloaded = 0;
  private boolean mAllIOElementsCollected = false;
  private boolean isShown = false;
  private final Object mTaskLock = new Object();

  public void setID(int id)
  {
    this.mID = id;
  }

  public int getID()
  {
    return this.mID;
  }

  public Page()
  {
    reset(true);
  }

  /**
   * Fetches the shared singletons again and clears the counters; resetDocument decides whether the
   * current document is released or kept.
   */
  public void reset(boolean resetDocument)
  {
    this.mState = STATE_ZOMBIE;

    this.manager = PageManager.getInstance();
    this.mWebParser = WebParser.getInstance();
    this.mIOManager = IOManager.getInstance();
    this.mWebRender = WebRender.getInstance();

    if ((this.mDocument != null) && (resetDocument))
    {
      this.mDocument.release();
      this.mDocument = null;
    }
    this.mXML = null;
    this.mTotalDownloads = 0;
    this.mDownloaded = 0;
    this.hasProgressBar = true;

    this.mAllIOElementsCollected = false;
    if (getCurOperation() != 5)
    {
      this.isShown = false;
    }

    System.gc();
  }

  /**
   * Accepts either a URL string or a ready CWebDocument and returns false for anything else; the
   * document gets this page as its owner so that its events come back here.
   */
  public boolean init(Object document, IEventHandler owner)
  {
    if ((this.manager == null) || (document == null))
      return false;
    if ((document instanceof String))
      this.mURL = ((String)document);
    else if ((document instanceof CWebDocument))
    {
      this.mDocument = ((CWebDocument)document);
      this.mDocument.setOwner(this);
    }
    else
    {
      return false;
    }
    System.gc();
    this.mOwner = owner;
    this.mIOQueue = new TaskPriorityQueue();

    return true;
  }

  public String getUrl()
  {
    return this.mURL;
  }

  public InputStream getXml()
  {
    return this.mXML;
  }

  public void setXml(Object xml)
  {
    if ((xml != null) && ((xml instanceof InputStream)))
      this.mXML = ((InputStream)xml);
  }

  public void setProgressBar(boolean flag)
  {
    this.hasProgressBar = flag;
  }

  public IEventHandler getOwner()
  {
    return this.mOwner;
  }

  /**
   * Clears only the buffered tasks; tasks already handed to the IO manager are stopped by
   * cancelCurrentIOTask.
   */
  public void cancelAllTasks()
  {
    synchronized (this.mTaskLock)
    {
      if (this.mIOQueue != null) {
        this.mIOQueue.removeAllElements();
      }
    }
  }

  public void cancelCurrentParserTask(Object tasker)
  {
    // Acts on the shared parser: every queued task is dropped, then the current task for tasker is
    // cancelled.
    this.mWebParser.removeAllTasks();
    this.mWebParser.cancelCurrentTask(tasker);
  }

  public void cancelCurrentIOTask(Object tasker)
  {
    this.mIOManager.removeAllTasks();
    this.mIOManager.cancelCurrentTask(tasker);
  }

  private void flushIOTaskBuffer()
  {
    // Checked once at the start; a state change during the loop does not stop it, though addTask
    // itself is not gated here.
    if (!inNormalState()) {
      return;
    }
    //判断空队列 
    while (true) {
      Task task;
      synchronized (this.mTaskLock)
      {
        if (this.mIOQueue == null)
        {
          return; }
        if (this.mIOQueue.size() == 0) {
          return;
        }
        // The head is taken under mTaskLock, but the task is handled after the lock is released,
        // so handleTaskFromIO and addTask run without holding it.
        task = this.mIOQueue.remove(0);
        if (task == null)
          continue;
      }
      // A task that is already complete is treated as a finished IO result; any other task goes to
      // the IO manager.
      if (task.isComplete())
        handleTaskFromIO(1, task, 22);
      else
        this.mIOManager.addTask(task);
    }
  }

  private void addIOTask(Task task)
  {
    if (L.DEBUG) {
      L.d("Page", "add new IO task: url = " + task.getData() + ", method = " + task.getType());
    }
    addIOTask(task, false);
  }

  private void addIOTask(Task task, boolean toCache)
  {
    if ((task == null) || (!inNormalState()))
    {
      return;
    }
    // toCache buffers the task until parsing ends; otherwise it goes straight to the IO manager.
    if (toCache)
      synchronized (this.mTaskLock)
      {
        this.mIOQueue.addElement(task);
      }
    else
      this.mIOManager.addTask(task);
  }

  public void addParserTask(Task task)
  {
    if ((task == null) || (!inNormalState()))
      return;
    this.mWebParser.addTask(task);
  }

  private void addUITask(Task task)
  {
    if ((task == null) || (!inNormalState()))
      return;
    this.mWebRender.execute(task);
  }

  private boolean checkState(int state)
  {
    synchronized (this.mStateLock)
    {
      return this.mState == state;
    }
  }

  public void setCurOperation(int operate)
  {
    synchronized (this.mOperationLock)
    {
      this.mCurOperation = operate;
    }
  }

  public int getCurOperation()
  {
    synchronized (this.mOperationLock)
    {
      return this.mCurOperation;
    }
  }

  public boolean isShow()
  {
    return this.isShown;
  }

  public boolean inNormalState()
  {
    synchronized (this.mStateLock)
    {
      return (this.mState != STATE_CANCELED) && (this.mState != STATE_EXCEPTION);
    }
  }

  /**
   * Central transition, run under mStateLock, that returns the state held before the call. Some
   * cases fall through or restore oldState. The manager is told only when the final state differs
   * from the state on entry.
   */
  private int changeStateTo(int stateTo, Object param)
  {
    synchronized (this.mStateLock)
    {
      int entryState = this.mState;
      if (this.mState == stateTo)
      {
        return this.mState;
      }

      int oldState = this.mState;
      this.mState = stateTo;

      switch (this.mState)
      {
      case STATE_RENDERING:
        // Rendering becomes display only once every counted download is in; otherwise the page
        // stays in RENDERING until addDownloadedElements promotes it.
        if (!isPageLoadComplete())
          break;
        this.mState = STATE_DISPLAY;
        oldState = STATE_RENDERING;
        // page fully loaded: continue as STATE_DISPLAY
      case STATE_DISPLAY:
        setCurOperation(999);

        if (this.hasProgressBar)
          this.manager.showPageLoadDialog(false);
        // A document without a display yet is sent back to the parser; clearing
        // mAllIOElementsCollected makes element downloads from that pass buffer again until
        // operation 8 arrives.
        if ((this.mDocument != null) && (this.mDocument.getDisplay() == null))
        {
          this.mAllIOElementsCollected = false;
          addParserTask(new Task(this.mDocument, null, null, this.mDocument, this));
        }
        break;
      case STATE_HIDE:
        break;
      case STATE_CANCELED:
        // From an active load the page stays CANCELED. From DISPLAY the work is cancelled but the
        // state goes back to DISPLAY. From any other state nothing is cancelled and the old state
        // returns; for example stop() while hidden leaves STATE_HIDE and reports no change.
        switch (oldState)
        {
        case STATE_DOWNLOADING:
        case STATE_PARSING:
        case STATE_RENDERING:
          cancelAllTasks();
          cancelCurrentIOTask(this);
          cancelCurrentParserTask(this);
          break;
        case STATE_DISPLAY:
          cancelAllTasks();
          cancelCurrentIOTask(this);
          cancelCurrentParserTask(this);
          this.mState = oldState;
          break;
        default:
          this.mState = oldState;
        }

        if ((this.hasProgressBar) && (oldState != STATE_DISPLAY))
          this.manager.showPageLoadDialog(false);
        break;
      case STATE_EXCEPTION:
        cancelAllTasks();
        cancelCurrentIOTask(this);
        cancelCurrentParserTask(this);

        String error = null;
        if ((param instanceof String))
          error = (String)param;
        // showErrorPage resets the state to ZOMBIE and moves it to PARSING, so this transition
        // ends with the page parsing the error page rather than resting in EXCEPTION; the nested
        // lock is fine because Java monitors are reentrant.
        showErrorPage(error);
        break;
      case STATE_START://try get data from network
        if (this.hasProgressBar)
          this.manager.showPageLoadDialog(true);
        // Moves on to DOWNLOADING and falls through, so the main page download is counted and
        // queued. Its null element is what handleTaskFromIO uses to recognise it.
        this.mState = STATE_DOWNLOADING;
        oldState = STATE_START;
      case STATE_DOWNLOADING:
        addTotalElements();
        addIOTask(new Task(null, this.mURL, getReqMethod(), this.manager, this));
        break;
      case STATE_PARSING://parse data
        // param is the content type; the task carries the XML stream, that type, and the URL with
        // its request method.
        if ((param != null) && ((param instanceof String)))
        {
          String[] params = { this.mURL, this.mRequestMethod };
          Task task = new Task(null, getXml(), (String)param, params, this);
          addParserTask(task);
        }
        break;
      default:
        // Any other target, such as ZOMBIE, is refused by restoring the old state.
        this.mState = oldState;
      }

      if (entryState != this.mState) {
        this.manager.stateChanged(this, this.mState, null);
      }
      return oldState;
    }
  }

  private void showErrorPage(String error)
  {
    // The document is released and both counters start at one, so the progress math begins from a
    // finished download.
    reset(true);
    addTotalElements();
    addDownloadedElements();		//预先完成进度条

    try
    {
      String content = Settings.getErrorPage();
      setXml(new ByteArrayInputStream(content.getBytes("UTF-8")));
    }
    catch (Exception e) {
      // If the built-in error page cannot be encoded, the program is asked to exit.
      ScreenManager.postMessage(ScreenManager.EXIT_PROGRAM);
      return;
    }
    changeStateTo(STATE_PARSING, "application/xml");	//触发加载错误页面
  }

  public Object getDocument()
  {
    return this.mDocument; }

  public void setDocument(Object obj) {
    if ((obj == null) || (!(obj instanceof CWebDocument))) {
      return;
    }

    // The previous document is released before it is replaced; a null or non-document argument
    // leaves everything unchanged.
    if (this.mDocument != null) {
      this.mDocument.release();
      this.mDocument = null;
    }
    this.mDocument = ((CWebDocument)obj);
  }

  public void start() {
    // With no URL the page came from a prebuilt document, so it skips downloading and goes
    // straight to display.
    if (this.mURL == null)
      changeStateTo(STATE_DISPLAY, this.mDocument);
    else
      changeStateTo(STATE_START, this.mDocument);
  }

  public void stop()
  {
    changeStateTo(STATE_CANCELED, null);
  }

  public void pop()
  {
    changeStateTo(STATE_DISPLAY, null);
  }

  private void handleTaskFromIO(int tasker, Task task, int operation)
  {
    // While hidden, IO results are ignored entirely.
    if (this.mState != STATE_HIDE)
    {
      Object element = task.getElement();
      String tmpUrl = null;
      String tmpType = null;
      Integer tempInt = null;

      // A null element marks the main page download, which is acted on only while DOWNLOADING.
      if (element == null) {
        if (checkState(STATE_DOWNLOADING))
          if (task.isComplete())
          {
            if (L.DEBUG) {
              L.d("Page", "XML content loaded");
            }

            addDownloadedElements();
            this.manager.elementDownloaded(this, "网页已下载");

            setXml(task.getData());
            // The task type becomes the content type passed on to the parser.
            changeStateTo(STATE_PARSING, task.getType());
          }
          else if (task.isFailed())
          {
            changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
          }
          else if ((task.getParameter() != null) && ((task.getParameter() instanceof Integer))) {
            tempInt = (Integer)task.getParameter();
            switch (tempInt.intValue())
            {

            // Operation 27 replaces mURL and the request method with the task's data and type, so
            // later relative links resolve against the new URL.
            case 27:
              tmpUrl = (String)task.getData();
              tmpType = task.getType();
              if (!this.mURL.equals(tmpUrl)) {
                this.mURL = tmpUrl;
              }
              if (!getReqMethod().equals(tmpType)) {
                setReqMethod(tmpType);
              }
            }
          }

      }
      else if ((operation != 999) && (inNormalState()) && !task.isCanceled())
      {
        // Element results count as downloaded even when they failed, so progress still reaches
        // 100; the parser receives the task either way.
        addDownloadedElements();
        this.manager.elementDownloaded(this, "图片已下载");

        if (L.DEBUG && !(task.isComplete() && task.getData() != null))
          L.d("Page", "Failed to download an element");

        addParserTask(task);
      }
    }
  }

  //web parser线程添加后执行
  private void handleTaskFromParser(int tasker, Task task, int operation)
  {
    // While hidden, only operations 4, 5, 6 and 10 are handled; a ZOMBIE page ignores everything.
    if (((this.mState != STATE_HIDE) || (operation == 4) || (operation == 6) || (operation == 5) || (operation == 10)) && (this.mState != STATE_ZOMBIE)) {
      Object element = task.getElement();
      Object tparam = task.getParameter();
      Object data = task.getData();
      if (operation == 999)
      {
        if (((element instanceof CWebElement)) && (tparam != null) && ((tparam instanceof String)))
        {
          task.reset();
          addUITask(task);
        }
        return;
      }

      switch (operation)
      {
      // Parsing produced the document: buffered element downloads are flushed, then the page is
      // displayed, or put in EXCEPTION if no document came back.
      case 7:
        if (task.isComplete())
        {
          this.mAllIOElementsCollected = true;
          setDocument(data);
          flushIOTaskBuffer();
          if (data != null)
            changeStateTo(STATE_DISPLAY, null);
          else
            changeStateTo(STATE_EXCEPTION, null);
        }
        break;
      // Same as 7, but for a re-parse of the existing document started from the display
      // transition.
      case 8:
        if (task.isComplete())
        {
          this.mAllIOElementsCollected = true;
          flushIOTaskBuffer();
          changeStateTo(STATE_DISPLAY, null);
        }
        break;
      case 0:
        task.reset();
        addUITask(task);
        break;
      case 9:
        if (task.isComplete())
        {
          task.reset();
          addUITask(task);
        }
        break;
      case 2:
        addParserTask(task);
        break;
      case 20:
        this.isShown = true;
        break;
      case 16:
        if (checkState(STATE_PARSING))
          changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
        break;
      case 11:
        if ((data != null) && ((data instanceof String)))
        {
          task.setData(parseURL((String)data));
        }
        DownloadManager.getInstance().addTask(task);
        break;
      case 1:
        task.reset();
        if ((data instanceof String))
        {
          task.setData(parseURL((String)data));
        }
        addUITask(task);
        break;
      case 27:
        if ((element != null) && ((element instanceof CWebDocument)))
        {
          CWebDocument doc = (CWebDocument)element;
          doc.setUrl(this.mURL); } break;
      case 3:
        if ((data instanceof String))
        {
          task.setData(parseURL((String)data));
        }
        addTotalElements();
        // Buffered while the document is still being parsed; after 7 or 8 it goes to the IO
        // manager directly. For example, an image found mid-parse waits in mIOQueue until the
        // flush.
        boolean toCache = true;
        if ((this.mDocument != null) && (this.mAllIOElementsCollected)) {
          toCache = false;
        }
        addIOTask(task, toCache);
        break;
      case 4:
        String type = task.getType();
        // A type other than GET or POST is fetched as a plain IO task; GET and POST start a new
        // page load, unless the load dialog is already up.
        if ((type != null) && (!"get".equals(type.toLowerCase())) && (!"post".equals(type.toLowerCase())))
        {
          addIOTask(task);
        }
        else
        {
          if (this.manager != null)
          {
            if (this.manager.isShowPageLoadDlg())
              break;
            this.manager.showPageLoadDialog(true);
          }
          synchronized (this)
          {
            if ((data != null) && ((data instanceof String))) {
              this.manager.stopLoading();
              this.manager.load(parseURL((String)data), task.getType(), null, true, true);
            }
          }
        }
        break;
      case 6:
        this.manager.goBack();
        break;
      case 5:
        if (getUrl() != null)
        {
          this.manager.stopLoading();
          // Marking operation 5 makes reset keep isShown while the page reloads.
          setCurOperation(5);
          this.manager.reload(this);
        }
        break;
      case 10:
        if (this.manager != null)
        {
          int tmpState = this.mState;
          this.manager.stopLoading();
          // Only outside PARSING through DISPLAY, for example while downloading or hidden, is the
          // manager asked to check page state after stopping.
          if ((tmpState < STATE_PARSING) || (tmpState > STATE_DISPLAY))
            this.manager.checkPageState();
        }
        break;
      default:
        break;
      }
    }
  }

  private void handleTaskFromRender(int tasker, Task task, int operation)
  {
    if (operation == 999) {
      return;
    }
    Object data = task.getData();

    switch (operation)
    {
    case 16:
      if (checkState(STATE_PARSING))
      {
        CWebElement dom = (CWebElement)task.getElement();
        if (dom != null)
        {
          // Only render errors on elements of type 0 or 14 during parsing turn into EXCEPTION.
          switch (dom.getType())
          {
          case 0:
          case 14:
            changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
          }
        }
      }
      break;
    case 25:
      if ((data != null) && ((data instanceof String)))
      {
        task.setData(parseURL((String)data));
      }
      addIOTask(task, false);
      break;
    case 4:
      if (this.manager != null)
      {
        if (this.manager.isShowPageLoadDlg()) break;
        this.manager.showPageLoadDialog(true);
      }

      if ((data != null) && ((data instanceof String)))
      {
        this.manager.stopLoading();
        this.manager.load(parseURL((String)data), task.getType(), null, true, true);
      }

      break;
    case 18:
      this.manager.setPageLoadDlg(data);
      break;
    case 20:
      // Render finished; the RENDERING case promotes the page to display when all downloads are
      // in.
      changeStateTo(STATE_RENDERING, null);
      break;
    case 11:
      if ((data != null) && ((data instanceof String)))
      {
        task.setData(parseURL((String)data));
      }
      addIOTask(task);
    }
  }

  public void handleTask(int tasker, Task task, int operation)
  {
    // Null or cancelled tasks are dropped, as are all tasks before a manager exists; an unknown
    // tasker id is ignored.
    if ((task == null) || (this.manager == null) || (task.isCanceled()))
    {
      return;
    }

    switch (tasker)
    {
    case 1:
      handleTaskFromIO(tasker, task, operation);
      break;
    case 2:
      handleTaskFromParser(tasker, task, operation);
      break;
    case 3:
      handleTaskFromRender(tasker, task, operation);
    }
  }

  public String parseURL(String url)
  {
    // Relative URLs resolve against the current page URL, which operation 27 may have changed.
    return StringUtil.handleRelURL(this.mURL, url);
  }

  public void show()
  {
  }

  public void hide()
  {
    changeStateTo(STATE_HIDE, null);
    hideNotify();
  }

  public void hideNotify()
  {
    // Tells the owner with tasker 4 and operation 13.
    fireTask(new Task(), 13);
  }

  public String getReqMethod()
  {
    // A missing method is reported as GET; setReqMethod stores methods upper-cased.
    return this.mRequestMethod == null ? "GET" : this.mRequestMethod;
  }

  public void setReqMethod(String method)
  {
    if (method != null)
      this.mRequestMethod = method.toUpperCase();
    else
      this.mRequestMethod = "GET";
  }

  public void fireTask(Task task, int operation)
  {
    if (this.mOwner != null)
      this.mOwner.handleTask(4, task, operation);
  }

  private void updatePageLoadDialog()
  {
    if (!this.hasProgressBar)
    {
      return;
    }

    int percent = 10;
    //完成设置完成进度百分比
    if (getDocument() == null)
    {
      // Before a document exists the bar shows 15, or 30 once the main page is in. After that it
      // is 30 plus a 70-point share; for example 3 of 10 downloads gives 30 + 21 = 51, using
      // integer division. The else branch runs only when mTotalDownloads exceeds mDownloaded, so
      // it is never zero there.
      percent = this.mDownloaded == 0 ? 15 : 30;
    }
    else
    {
      if (this.mDownloaded >= this.mTotalDownloads)
        percent = 100;
      else
      {
        percent = 30;
        percent += this.mDownloaded * 70 / this.mTotalDownloads;
      }

    }

    this.manager.updatePageLoadDialog(percent);
  }

  /**
   * True only with a document, all elements collected, at least one download and none still
   * outstanding. On success it zeroes both counters, so an immediate second call returns false.
   */
  private boolean isPageLoadComplete()
  {
    if (getDocument() == null)
    {
      return false;
    }
    if (this.mAllIOElementsCollected) {
      if (this.mDownloaded > 0) {
        if (this.mDownloaded >= this.mTotalDownloads) {
          this.mDownloaded = 0;
          this.mTotalDownloads = 0;
          return true;
        }
          return false;
      } else {
          return false;
      }
    } else {
      return false;
    }
  }

  private void addTotalElements()
  {
    // The counters change under mStateLock, where isPageLoadComplete resets them.
    synchronized (this.mStateLock)
    {
      this.mTotalDownloads += 1;
    }
  }

  /**
   * Each download moves the load dialog on. A page that is rendered and waits for its downloads
   * (state 4) is displayed once the last one is in.
   */
  private void addDownloadedElements()
  {
    synchronized (this.mStateLock)
    {
      this.mDownloaded += 1;
    }
    // The manager call is made without holding mStateLock; the state is checked again under the
    // lock afterwards.
    updatePageLoadDialog();
    synchronized (this.mStateLock)
    {
      if ((this.mState == STATE_RENDERING) && (isPageLoadComplete()))
        changeStateTo(STATE_DISPLAY, null);
    }
  }
}
