package com.brivarel.engine.base;

/**
 * A unit of work passed between the IO thread, the parser, the renderer and the pages. It carries
 * the element it belongs to, its data, a type (HTTP method or content type), a parameter and the
 * owner that callback reports to.
 */
public class Task {
	public static final int STATE_WAITING = 0;
	public static final int STATE_COMPLETE = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_CANCELED = 3;

	private Object mElement;
	private Object mData;
	private String mType;
	private Object mParameter;
	private Object mOwner;
	private volatile int mState = STATE_WAITING;
	private int mErrCode;
	private String mErrMessage;
	private int mPriority;

	public Task() {
	}

	public Task(Object element, Object data, String type, Object parameter) {
		mElement = element;
		mData = data;
		mType = type;
		mParameter = parameter;
	}

	public Task(Object element, Object data, String type, Object parameter, Object owner) {
		this(element, data, type, parameter);
		mOwner = owner;
	}

	public Object getElement() {
		return mElement;
	}

	public void setElement(Object element) {
		mElement = element;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public Object getParameter() {
		return mParameter;
	}

	public void setParameter(Object parameter) {
		mParameter = parameter;
	}

	public Object getOwner() {
		return mOwner;
	}

	public void setOwner(Object owner) {
		mOwner = owner;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public boolean isComplete() {
		return mState == STATE_COMPLETE;
	}

	public boolean isFailed() {
		return mState == STATE_FAILED;
	}

	public boolean isCanceled() {
		return mState == STATE_CANCELED;
	}

	public void complete() {
		mState = STATE_COMPLETE;
	}

	public void cancel() {
		mState = STATE_CANCELED;
	}

	public void fail(int code, String message) {
		mErrCode = code;
		mErrMessage = message;
		mState = STATE_FAILED;
	}

	/** Back to waiting, the error cleared; element, data and owner stay. */
	public void reset() {
		mState = STATE_WAITING;
		mErrCode = 0;
		mErrMessage = null;
	}

	public int getErrCode() {
		return mErrCode;
	}

	public String getErrCodeMessage() {
		return mErrMessage;
	}

	/** Reports this task to its owner as coming from the given tasker. */
	public void callback(int tasker, int operation) {
		if (mOwner instanceof IEventHandler) {
			((IEventHandler) mOwner).handleTask(tasker, this, operation);
		}
	}

	public String toString() {
		return "Task[type=" + mType + ", data=" + mData + ", state=" + mState + "]";
	}
}
