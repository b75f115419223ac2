package com.brivarel.engine.parser.core;

import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * Turns markup into elements: each tag goes to the TagHandler registered for its name; an unknown
 * tag, or one whose handler makes nothing, is skipped with everything inside it. For an AJAX
 * fragment the caller is the div that asked for it, and the fragment's top element hangs under it.
 */
public class MParser {
	private CWebElement mCaller;
	private Object mOwner;
	private CWebElement mDocument;
	private volatile boolean mCanceled;

	public void setCaller(CWebElement caller) {
		mCaller = caller;
	}

	public CWebElement getCaller() {
		return mCaller;
	}

	/** The page that a document parsed now will belong to. */
	public void setOwner(Object owner) {
		mOwner = owner;
	}

	public Object getOwner() {
		return mOwner;
	}

	/** The first top-level element of the last parse. */
	public Object getDocument() {
		return mDocument;
	}

	public void cancel() {
		mCanceled = true;
	}

	/** Returns 0 when parsed, -2 when canceled, -1 when the markup is broken. */
	public int parseDocument(Reader reader, CWebDocument root) throws IOException {
		mDocument = null;
		mCanceled = false;
		KXmlParser parser = new KXmlParser();
		Stack<CWebElement> elements = new Stack<CWebElement>();
		Stack<TagHandler> handlers = new Stack<TagHandler>();
		int skipped = 0;
		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (mCanceled)
					return -2;
				if (event == XmlPullParser.START_TAG) {
					if (skipped > 0) {
						skipped++;
						continue;
					}
					CWebElement parent = elements.empty() ? null : elements.peek();
					TagHandler handler = WebParser.getTagHandler(parser.getName());
					CWebElement element = handler == null ? null : handler.handleStart(parser, parent);
					if (element == null) {
						skipped = 1;
						continue;
					}
					if (parent == null && element.getRoot() == null)
						element.setRoot(root);
					if (mDocument == null)
						mDocument = element;
					elements.push(element);
					handlers.push(handler);
				} else if (event == XmlPullParser.TEXT && skipped == 0 && !elements.empty()) {
					handlers.peek().handleText(elements.peek(), parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (skipped > 0) {
						skipped--;
						continue;
					}
					CWebElement element = elements.pop();
					handlers.pop().handleEnd(element, elements.empty() ? null : elements.peek());
				}
			}
		} catch (XmlPullParserException e) {
			return -1;
		}
		return 0;
	}
}
