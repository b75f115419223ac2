/*
 * Holds a region whose children can be marked for removal and swapped out in batches. Adding a
 * child past the size limit marks the oldest unmarked child; while marks remain, finishAjaxPage
 * turns a finished task into a delete event instead of parsing it. removeElement then releases the
 * element passed in and detaches the next marked child, and the shared mark list is guarded by
 * deleteLock.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.LazyLoadDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebLazyLoadDisplay;
import com.brivarel.util.L;

import java.util.Vector;

/**
 * 类:      CWebLazyLoad
 * 描述:    用于处理WML的区域更新标签，
 */
public class CWebLazyLoad extends CWebElement {

	public static TagHandler tagHandler = null;
	/**
	 * Children marked for removal, oldest first; removeElement takes them from the front.
	 */
	private Vector<CWebElement> deleteElements = new Vector<CWebElement>();
	public static final String EVENT_DELETE ="deleteElement";
	/**
	 * Raises the child limit by one for each element marked lazily, and is reset to zero by
	 * rebuild.
	 */
	private int lazyLoadingSize;//当前懒加载的节点数目
	private int maxSize ;//最大子节点数目
	private int minSize;//最小子节点数目
	private Object deleteLock = new Object();

	public CWebLazyLoad(LazyLoadDOM dom) {
		if (L.DEBUG) {
			L.d("CWebLazyLoad", "created");
		}
		setType(41);
		setDOM(dom);
		maxSize = dom.maxSize;
	}

	public Object createDisplay() {
		return new CWebLazyLoadDisplay();
	}

	
	@Override
	public boolean addChild(String id, CWebElement e) {
		add(e);
		// For example, with maxSize 10 and lazyLoadingSize 2, adding the 13th child marks one
		// child; minSize is never set here, so it stays 0.
		if (mChildren.size() > maxSize+lazyLoadingSize && maxSize>minSize) {
			
			markElement();
		}
		return true;
	}

	// 解析服务器端信息到解析树
	public int finishAjaxPage(Task task) {
		int result;
		// While marks are pending and the task succeeded, the task is completed as a delete event
		// for this element, and the method returns 9 without parsing.
		if(deleteElements.size()>=1&&!task.isFailed()){
			task.setElement(this);
			task.setData(EVENT_DELETE);
			task.setParameter(this);
			task.complete();
			result = 9;
		}else{
			// Otherwise every mark is cleared except the task's own element, if that element was
			// marked, before the page is parsed.
			synchronized (deleteLock) {
				Object obj=task.getElement();
				CWebElement cEle=null;
				if(obj!=null){
					if(deleteElements.indexOf(obj)!=-1){
						cEle=(CWebElement)obj;
					}
				}
				deleteElements.removeAllElements();
				if(cEle!=null){
					deleteElements.add(cEle);
				}
			}
			result =super.parse(task);
		}
		return result;
	}

	/**
	 * Marks the first child not yet marked, without counting it as lazily loaded.
	 */
	public void markElement() {
		CWebElement deleteElement; 
		synchronized (deleteLock) {
			for(int i=0;i<mChildren.size();i++){
				deleteElement = mChildren.elementAt(i);
				//检查该element是否被标记
				if(deleteElements.indexOf(deleteElement)==-1){
					markElement(deleteElement, false);
					break;
				}
			}
		}
	}
	 /**
	  * Duplicate marks are ignored, so lazyLoadingSize counts each lazily marked element at most
	  * once.
	  */
	 public void markElement(CWebElement deleteElement,boolean isLazy){
		 synchronized (deleteLock) {
			 if(deleteElements.indexOf(deleteElement)==-1){
				 deleteElements.add(deleteElement);
				 if(isLazy){
					 lazyLoadingSize++;
				 }
			 }
		 }

	 }
	
	public CWebElement removeElement(CWebElement ele) {
		
		// The element passed in is released fully: it loses its mark, its ID and its root.
		if(ele!=null){
			deleteElements.remove(ele);
			ele.removeID();
			ele.setRoot(null);
			ele.releaseAll();
		}
		
		CWebElement element;  
		// The next marked child is only removed from the children and returned, not released.
		if (deleteElements.size()<1) {
		 return null;
		}
		else{
			synchronized (deleteLock) {
				element = deleteElements.firstElement();
			}
			if(lazyLoadingSize>0){
				lazyLoadingSize--;
			}
			mChildren.remove(element);
		}
		return element;
	}

	/**
	 * Publishes both before and after the base rebuild, with the lazy count cleared first.
	 */
	public void rebuild() {
		lazyLoadingSize=0;
		publish();
		super.rebuild();
		publish();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebLazyLoadTagHandler();
		return tagHandler;
	}
}
