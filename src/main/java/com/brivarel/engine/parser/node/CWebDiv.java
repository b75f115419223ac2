/*
 * Implements a div node whose children can be replaced with an XML page fetched by URL.
 * handleAction releases the current children, shows a loading ring, makes a new 30000 ms Timer and
 * fires a task. parse sends XML task results to parseAjaxPage. That method parses the stream with
 * the shared MParser, using this div as the caller, and then completes, cancels or fails the task;
 * a CWebLazyLoad parent finishes the task instead when there is one. On failure, cancel, or a
 * timer firing while loading, the children are released and an idle ring is shown.
 */
package com.brivarel.engine.parser.node;

import android.os.Handler;
import android.os.Looper;

import com.brivarel.engine.base.ITimer;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.Timer;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.DivDom;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.MParser;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebDivDisplay;
import com.brivarel.util.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class CWebDiv extends CWebElement implements ITimer {
	/**
	 * Shared by every CWebDiv and created lazily by initTagHandler; getTagHandler returns null
	 * until that has run.
	 */
	public static TagHandler tagHandler = null;
	private Task ajaxTask;
	private String ajaxUrl;
	/**
	 * Starts true and is cleared by handleAction, after which onShow no longer reaches
	 * super.onShow.
	 */
	private boolean isRegister;
	private Timer mTimer;
	/**
	 * True only while a load is in progress, so doTimeout ignores a timer that fires after the
	 * load has ended.
	 */
	private boolean canDoTimeOut;
	
	public CWebDiv(DOM dom) {
		if (L.DEBUG) {
			L.d("CWebDiv", "created");
		}
		setType(19);
		setDOM(dom);
		isRegister = true;
		mTimer = null;
		canDoTimeOut = false;
	}
	public boolean isLabel() {
		DivDom dom = (DivDom) getDOM();
		return dom.islable;
	}
	public boolean isSelected() {
		DivDom dom = (DivDom) getDOM();
		return dom.select;
	}
	@Override
	public Object createDisplay() {
		return new CWebDivDisplay();
	}
    
	public boolean addChild(String name,CWebElement element){
		add(element);
		return true;
	}
	
	public void rebuild() {
		publish();
		super.rebuild();
		publish();
	}
	/**
	 * Releases the display of this element and of every child.
	 */
	private void releaseChildren() {
		// The children are copied into an array because releaseContent calls removeAll right after
		// this returns, before the posted runnable runs.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Displays live on the main thread and a fragment arrives on the parser's: they are
			// released there, before the renderer builds what comes next.
			final Object[] children = mChildren.toArray();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					CWebDivDisplay cwebDiv = (CWebDivDisplay) getDisplay();
					if (cwebDiv != null)
						cwebDiv.releaseChildren();
					for (int i = 0; i < children.length; i++)
						((CWebElement) children[i]).release();
				}
			});
			return;
		}
		if (mChildren != null) {
			// handle self display
			CWebDivDisplay cwebDiv = (CWebDivDisplay)getDisplay();
			if (cwebDiv != null) {
				cwebDiv.releaseChildren();
			}
			
			// handle children
			for (int i = 0; i < mChildren.size(); i++) {
				CWebElement e = mChildren.elementAt(i);
				e.release();
			}
		}
	}
	
	/**
	 * XML results go to parseAjaxPage even when the task failed without data, so the loading ring
	 * can be replaced by the idle one.
	 */
	public int parse(Task task) {
		String contentType = task.getType();
		Object data = task.getData();
		if(task.isFailed()){
			if ("application/xml".equals(contentType)) {
				return parseAjaxPage(task);
			}
		}else{
			if (data != null && "application/xml".equals(contentType)) {
				return parseAjaxPage(task);
			}
		}
		// handleShowing builds a task with this div as both element and parameter, so it lands
		// here; 999 is returned when there is no onShow action.
		if ( task.getElement() == task.getParameter()) {
			if(mDom.onShow == null){
				return 999;
			}
			onShow();
		}
		return super.parse(task);
	}
	
	/**
	 * Returns 9 when the task completed or was cancelled and 16 when it failed, unless a
	 * CWebLazyLoad parent finishes the task and its result is returned.
	 */
	private int parseAjaxPage(Task task) {
		int ret;
		InputStream is = null;
		CWebLazyLoad parentElement = null;
		// The cast below relies on this type check.
		if(this.getParent() != null && this.getParent().getType() == 41){
			parentElement = (CWebLazyLoad)this.getParent();
		}

		if( !task.isFailed() && !task.isCanceled() ){
			try {
				MParser tagParser = WebParser.getMParser();
				// The caller is read by CWebDivTagHandler so that the fragment's root div is
				// attached under this div or under its lazy-load parent.
				tagParser.setCaller(this);
				is = (InputStream) task.getData();
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				if( task.isFailed() || task.isCanceled() ){
					return (parentElement != null)?parentElement.finishAjaxPage(task):9;
				}
				ret = tagParser.parseDocument(reader, getRoot());
				CWebElement doc = (CWebElement)(tagParser.getDocument());

				if(parentElement != null && (task.isFailed() || task.isCanceled()) ){
					return parentElement.finishAjaxPage(task);
				}
				// ret 0 with a document is success, -2 cancels the task, and any other result
				// fails it.
				if ( (ret == 0) && (doc != null) ) {
					if(parentElement != null){
						return parentElement.finishAjaxPage(task);
					}
					// The task's data becomes the parsed document, replacing the stream.
					task.setData(doc);
					task.setParameter(this);
					task.complete();
					ret = 9;
				} else if (ret == -2) {
					task.cancel();
					if ( parentElement != null )
						return parentElement.finishAjaxPage(task);
					ret = 9;
				}else{
					task.fail(-1, "AJAX: Failed to Decode XML Page");
					if (parentElement != null) {
						return parentElement.finishAjaxPage(task);
					}
					ret = 16;
				}
			} catch (UnsupportedEncodingException e) {
				if (L.ERROR) {
					L.e("AJAX", "Unsupported XML encoding", e);
				}
				task.fail(-1, "AJAX: Unsupported Format - "+ e.getMessage());
				if (parentElement != null) {
					return parentElement.finishAjaxPage(task);
				}
				ret = 16;
			} catch (IOException e) {
				if (L.ERROR) {
					L.e("AJAX", "Failed to read XML file", e);
				}
				task.fail(-1, "AJAX: Failed to Read Data - "+ e.getMessage());
				if (parentElement != null) {
					return parentElement.finishAjaxPage(task);
				}
				ret = 16;
			} catch (Exception e) {
				if (L.ERROR) {
					L.e("AJAX", "Exception in XML decoding", e);
				}
				task.fail(-1, "AJAX: Unknown Exception - "+ e.getMessage());
				if (parentElement != null) {
					return parentElement.finishAjaxPage(task);
				}
				ret = 16;
			} finally {
				// The stream is closed on every path, including the early returns; errors from
				// close are ignored.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}else{
			//如果任务取消或者失败则停止动画并且对ajax过的内容销毁
			releaseContent();
			//停止动画
			setDivContentToAnim(false);
			return (parentElement != null)?parentElement.finishAjaxPage(task):9;
		}
		return ret;
	}
	
	public void setTimeOut(boolean enabled) {
		canDoTimeOut = enabled;
	}
	public void releaseContent() {
		releaseChildren();
		clearIDTable(true);
		removeAll();
	}
	
	public void onShow() {
		if(isRegister){
			super.onShow();
		}
	}
	
	public void handleShowing() {
		Task task = new Task(this, null, null, this);
		fireTask(task, 2);
	}
	
	public void onLoad() {
		DivDom dom = (DivDom) getDOM();
		String onLoad = dom.onload;
		if (onLoad != null && onLoad.length() > 0) {
			ActionParser actionParser = ActionParser.getInstance();
			actionParser.handle(this, onLoad);
		}
	}
	
	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	public static TagHandler initTagHandler(){
		if(tagHandler == null){
			tagHandler = new CWebDivTagHandler();
		}
		return tagHandler;
	}
	
	/**
	 * ajaxUrl is cleared only when the idle ring is shown, so after a successful load a repeated
	 * action with the same URL does nothing.
	 */
	public void handleAction(String url, String type, int event) {
		if (url.equals(ajaxUrl)) {
			return;
		}
		ajaxUrl = url;
		isRegister = false;
		releaseContent();
		setDivContentToAnim(true);
		ajaxTask = new Task(this, url, type, null);
		fireTask(ajaxTask, event);
	}
	
	/**
	 * Adds a ring animation child. With loading false it also clears ajaxUrl, disables the timeout
	 * and sets the ring's onclick to the div's onShow. With loading true it replaces mTimer, so an
	 * older timer no longer matches in doTimeout.
	 */
	private void setDivContentToAnim(boolean loading) {
		DOM dom = new DOM();
		if(!loading){
			ajaxUrl = "";
			dom.onclick = ((DivDom) getDOM()).onShow;
			setTimeOut(false);
		}else{
			mTimer = new Timer(30000L, this, this);
			setTimeOut(true);
		}
		CWebRingAnim ringAnim = new CWebRingAnim(dom, loading);
		ringAnim.setParent(this);
		ringAnim.inheritStyle(this);
		Style style = new Style();
		style.width = CWebRingAnim.getDefaultWidth();
		style.height = CWebRingAnim.getDefaultHeight();
		style.align = 8113;
		style.visibility = true;
		ringAnim.inheritStyle(style);
		ringAnim.attachParent(this);
		ringAnim.publish();
	}
	
	public void doTimeout(Timer timer) {
		// Acts only for the newest timer and only while a load is still in progress.
		if (timer == mTimer && canDoTimeOut) {
			if(ajaxTask != null){
				ajaxTask.cancel();
			}
			releaseContent();
			setDivContentToAnim(false);
		}
	}
}
