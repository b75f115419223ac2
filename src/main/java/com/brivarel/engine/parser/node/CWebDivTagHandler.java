/*
 * Builds a CWebDiv for each div tag from the tag's attributes and attaches it to the tree. A
 * top-level div, whose parent is null, belongs to a fragment loaded by an AJAX action. Its host is
 * the MParser's caller: a CWebDiv caller has its content cleared and its timeout disabled. A
 * CWebLazyLoad above the caller is marked and becomes the host. The new div takes the host's root
 * and style. handleEnd publishes each div and then runs its onload action.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.attribute.dom.DivDom;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebDivTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		CWebElement element = null;
		CWebElement ajaxElement = WebParser.getMParser().getCaller();
		DivDom divDom = new DivDom();
		divDom.parse(parser);
		element = new CWebDiv(divDom);
		
		if( parent == null ){		
			if ( ajaxElement != null ) {
				if ( ajaxElement instanceof CWebDiv ) {
					((CWebDiv)ajaxElement).releaseContent();
					((CWebDiv)ajaxElement).setTimeOut(false);
				}
				CWebElement grandParent = ajaxElement.getParent();
				if ( (grandParent != null) && (grandParent instanceof CWebLazyLoad) ) {
					((CWebLazyLoad)grandParent).markElement(ajaxElement, true);
					ajaxElement = grandParent;
				}
			}
			// If there is no caller, the div is left without a parent.
			element.setParent(ajaxElement);
		} else {
			element.setParent(parent);
		}
		
		if (parent != null) {
			element.inheritStyle(parent);
		} else {
			if (ajaxElement != null) {
				element.setRoot(ajaxElement.getRoot());
				element.inheritStyle(ajaxElement);
			}
		}
		
		// The tag's own style is applied after the inherited one.
		Style style = new Style();
		style.parse(parser);
		element.inheritStyle(style);
		
		if (parent == null) {
			element.attachParent(ajaxElement);
		} else {
			element.attachParent(parent);
		}
		
		return element;
	}
	
	/**
	 * Text inside a div is ignored.
	 */
	public void handleText(CWebElement element, String text) {
		
	}
	
	public void handleEnd(CWebElement element, CWebElement parent) {
		// Runs after all the children have been parsed, so onload sees the complete subtree.
		element.publish();
		((CWebDiv) element).onLoad();
	}
}
