package com.brivarel.engine.parser;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskWorker;
import com.brivarel.engine.parser.core.MParser;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.parser.node.CWebLazyLoad;
import com.brivarel.engine.parser.node.CWebRingAnim;
import com.brivarel.engine.parser.node.CWebSlider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The parser thread. A task without an element is a page to parse into a document (reported as
 * operation 7, or 16 when it fails); a task with an element goes to that element's parse, whose
 * result is the operation reported. Both report as tasker 2 to the task's owner.
 */
public class WebParser extends TaskWorker {
	private static WebParser instance;
	private static final MParser mParser = new MParser();
	private static final Hashtable<String, TagHandler> mHandlers = new Hashtable<String, TagHandler>();

	static {
		mHandlers.put("document", CWebDocument.initTagHandler());
		mHandlers.put("div", CWebDiv.initTagHandler());
		mHandlers.put("input", CWebInput.initTagHandler());
		mHandlers.put("image", CWebImage.initTagHandler());
		mHandlers.put("slider", CWebSlider.initTagHandler());
		mHandlers.put("lazyload", CWebLazyLoad.initTagHandler());
		mHandlers.put("ringanim", CWebRingAnim.initTagHandler());
	}

	private WebParser() {
		super("WebParser");
	}

	public static synchronized WebParser getInstance() {
		if (instance == null)
			instance = new WebParser();
		return instance;
	}

	public static MParser getMParser() {
		return mParser;
	}

	public static TagHandler getTagHandler(String tag) {
		return tag == null ? null : mHandlers.get(tag.toLowerCase());
	}

	protected void onCancel(Task task) {
		mParser.cancel();
	}

	protected void process(Task task) {
		Object element = task.getElement();
		if (element instanceof CWebElement) {
			task.callback(2, ((CWebElement) element).parse(task));
			return;
		}
		CWebDocument document = null;
		try {
			mParser.setCaller(null);
			mParser.setOwner(task.getOwner());
			InputStreamReader reader = new InputStreamReader((InputStream) task.getData(), "UTF-8");
			int result = mParser.parseDocument(reader, null);
			if (result == -2) {
				task.cancel();
				return;
			}
			if (result == 0 && mParser.getDocument() instanceof CWebDocument)
				document = (CWebDocument) mParser.getDocument();
		} catch (Exception e) {
			task.fail(-1, "Parser: " + e.getMessage());
		} finally {
			mParser.setOwner(null);
		}
		if (document == null) {
			if (!task.isFailed())
				task.fail(-1, "Parser: not a page");
			task.callback(2, 16);
			return;
		}
		// The page gives the document its URL (27), then takes it (7).
		document.fireTask(new Task(document, null, null, null), 27);
		task.setData(document);
		task.complete();
		task.callback(2, 7);
	}
}
