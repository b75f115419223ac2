package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.BarCode.BarCodeView;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.util.RMSManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

public class InputTest extends AppTestBase {
	private static final String FORM = "http://shopmaker.example/form.xml";

	private void openForm() {
		startOn("http://shopmaker.example/");
		PageManager.getInstance().load(FORM, "GET", null, true, true);
		waitForPage(FORM);
	}

	private CWebInput input(String id) {
		return (CWebInput) root().getDocument().findFirstElement(id);
	}

	private InputDOM dom(String id) {
		return (InputDOM) input(id).getDOM();
	}

	/** The first view of the class under the root whose text is the given one (any text for null). */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the input, types the text into the input dialog and presses 确定. */
	private void edit(String id, String text) {
		tap(display(id));
		find(dialogView(), EditText.class, null).setText(text);
		find(dialogView(), TextView.class, "确定").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anEditedInputIsPostedAndTheAnswerListsTheFields() throws Exception {
		openForm();
		tap(display("send"));
		assertEquals("a notNull field left empty stops the post", "用户名 不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests().stream().anyMatch(r -> "POST".equals(r.get(":method"))));

		tap(display("pwd"));
		EditText field = find(dialogView(), EditText.class, null);
		assertEquals("secret", field.getText().toString());
		assertEquals("the text is selected", 6, field.getSelectionEnd() - field.getSelectionStart());
		find(dialogView(), TextView.class, "取消").performClick();
		assertEquals("取消 keeps the text", "secret", input("pwd").getContent());

		edit("name", "张三");
		assertEquals("张三", input("name").getContent());
		assertEquals("onChange ran", "已修改", ShadowToast.getTextOfLatestToast());
		tap(display("send"));
		waitFor("the answer page", () -> PageManager.getInstance().getCurrent().getUrl().contains("post.do")
				&& root() != null && root().getDocument().findFirstElement("posted") != null);
		StringBuilder listed = new StringBuilder();
		for (Object e : root().getDocument().findFirstElement("posted").getChildren())
			listed.append(((CWebElement) e).getDOM().title).append('\n');
		assertTrue(listed.toString(), listed.toString().contains("name=张三\n"));
		assertTrue(listed.toString().contains("qty=2\npay=cash\n"));
		assertFalse("an unchecked checkbox sends nothing", listed.toString().contains("agree="));
		Map<String, String> post = server.requests().stream().filter(r -> "POST".equals(r.get(":method")))
				.findFirst().get();
		String body = URLDecoder.decode(post.get(":body"), "UTF-8");
		assertTrue(body, body.contains("pwd=") && !body.contains("secret"));
	}
}
