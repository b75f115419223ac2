/*
 * Checks form inputs on the form page. Text goes in through the input dialog, and failed checks
 * raise IllegalFormatException. Values are posted to the server and autosaved across restarts. The
 * form dialog, date picker and barcode scanner all write back into the input. Inputs are looked up
 * by id in the root document, and dialogs by walking their decor view for a view of a given class
 * and text. Dialog buttons post their work, so the main looper is idled after clicks before values
 * are read.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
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

	private CWebInput input(String id) {
		// findFirstElement looks the id up in the current root document; the cast fails if that id
		// is not an input element.
		return (CWebInput) root().getDocument().findFirstElement(id);
	}

	private InputDOM dom(String id) {
		return (InputDOM) input(id).getDOM();
	}

	/** The first view of the class under the root whose text is the given one (any text for null). */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		// A pre-order depth-first search returns the first match. A non-null text casts the view
		// to TextView, so type must then be a TextView class.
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
		// The latest dialog's decor view is the root the find searches for fields and buttons.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the input, types the text into the input dialog and presses 确定. */
	private void edit(String id, String text) {
		tap(display(id));
		find(dialogView(), EditText.class, null).setText(text);
		find(dialogView(), TextView.class, "确定").performClick();
		// Idling runs the callbacks the button posted, such as the input's onChange.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anEditedInputIsPostedAndTheAnswerListsTheFields() throws Exception {
		openFromHome(FORM);
		tap(display("send"));
		assertEquals("a notNull field left empty stops the post", "用户名 不能为空", ShadowToast.getTextOfLatestToast());
		// No recorded request may have the POST method, which shows the empty required field
		// stopped the submit before any network call.
		assertFalse(server.requests().stream().anyMatch(r -> "POST".equals(r.get(":method"))));

		tap(display("pwd"));
		EditText field = find(dialogView(), EditText.class, null);
		assertEquals("secret", field.getText().toString());
		// A 6-character selection covers all of "secret".
		assertEquals("the text is selected", 6, field.getSelectionEnd() - field.getSelectionStart());
		find(dialogView(), TextView.class, "取消").performClick();
		assertEquals("取消 keeps the text", "secret", input("pwd").getContent());

		tap(display("agree"));
		edit("name", "张三");
		assertEquals("张三", input("name").getContent());
		assertEquals("onChange ran", "已修改", ShadowToast.getTextOfLatestToast());
		tap(display("send"));
		// The answer page must be current and parsed, with its posted element present, before its
		// children are read.
		waitFor("the answer page", () -> PageManager.getInstance().getCurrent().getUrl().contains("post.do")
				&& root() != null && root().getDocument().findFirstElement("posted") != null);
		StringBuilder listed = new StringBuilder();
		for (Object e : root().getDocument().findFirstElement("posted").getChildren())
			listed.append(((CWebElement) e).getDOM().title).append('\n');
		assertTrue(listed.toString(), listed.toString().contains("name=张三\n"));
		// The fields must appear in this order, with agree present because it was tapped on before
		// sending.
		assertTrue("the tapped checkbox is sent", listed.toString().contains("qty=2\nagree=yes\npay=cash\n"));
		assertFalse("an unchecked radio sends nothing", listed.toString().contains("fast="));
		Map<String, String> post = server.requests().stream().filter(r -> "POST".equals(r.get(":method")))
				.findFirst().get();
		String body = URLDecoder.decode(post.get(":body"), "UTF-8");
		// The decoded body must contain the pwd key but never the text "secret".
		assertTrue(body, body.contains("pwd=") && !body.contains("secret"));
	}

	@Test
	public void eachCheckRefusesItsBadValue() throws Exception {
		// Each row holds a check attribute, a value that breaks it and the expected message. For
		// example, 2023-02-29 falls in a non-leap year, 256 is over an IP octet's 255 and 24:00 is
		// past the last hour.
		String[][] rows = { { "notNull", " ", "字段 不能为空" }, { "isChinese", "ab", "字段 存在非法字符" },
				{ "isEnglish", "中", "字段 存在非法字符" }, { "isNumber", "1a", "字段 存在非法字符" },
				{ "isSymbol", "a", "字段 存在非法字符" }, { "isDate", "2023-02-29", "字段 请输入日期" },
				{ "isEmail", "a@b", "字段 请输入EMail" }, { "isIpAddress", "1.2.3.256", "字段 请输入正确IP地址" },
				{ "isMobileNum", "2381234567", "字段 请输入正确手机号码" }, { "isPostalCode", "12345", "字段 请输入正确邮编" },
				{ "isTelephoneNum", "12345678", "字段 请输入正确固定电话号码" }, { "isTime", "24:00", "字段 请输入正确时间" },
				{ "isURL", "www.example.cn", "输入错误: \n字段 请输入正确URL地址" } };
		for (String[] row : rows) {
			InputDOM dom = new InputDOM();
			dom.id = "f";
			dom.title = "字段";
			dom.value = row[1];
			// The upper-case "TRUE" must leave the check off, so getValues returns the URL-encoded
			// pair, e.g. " " becomes "f=+".
			InputDOM.class.getField(row[0]).set(dom, "TRUE");
			assertEquals("only \"true\" enables " + row[0], "f=" + java.net.URLEncoder.encode(row[1], "UTF-8"),
					new CWebInput(dom).getValues());
			// The lower-case "true" turns the check on, and getValues must throw with the row's
			// message.
			InputDOM.class.getField(row[0]).set(dom, "true");
			try {
				new CWebInput(dom).getValues();
				fail(row[0] + " let " + row[1] + " pass");
			} catch (IllegalFormatException e) {
				assertEquals(row[2], e.getMessage());
			}
		}
	}

	@Test
	public void anAutoSavedValueComesBackAfterARestart() throws Exception {
		openFromHome(FORM);
		edit("phone", "13800138000");
		edit("mail", "a@shop.example");
		// Finishing and starting fresh then clearing sRecords leaves only the record store's
		// files. Any restored value must therefore have been read back from disk.
		main.finish();
		freshStart();
		// a new process: nothing of the record store in memory, only its files
		Field records = RMSManager.class.getDeclaredField("sRecords");
		records.setAccessible(true);
		((Hashtable<?, ?>) records.get(null)).clear();
		openFromHome(FORM);
		assertEquals("13800138000", input("phone").getContent());
		assertEquals("13800138000", dom("phone").value);
		assertEquals("each field under its own key", "a@shop.example", input("mail").getContent());
	}

	@Test
	public void theFormDialogWritesBackOnSubmitAndLeavesAllOnReset() {
		openFromHome(FORM);
		// Reset runs first, then submit, with the same edits each round. After reset the address,
		// checkbox and radios must be as before. After submit the city, gift and the fast radio
		// are written back, and choosing fast clears slow.
		for (String button : new String[] { "重置", "提交" }) {
			tap(display("box"));
			View form = dialogView();
			find(form, EditText.class, "北京").setText("上海");
			find(form, CompoundButton.class, "礼品包装").performClick();
			find(form, CompoundButton.class, "快递").performClick();
			find(form, TextView.class, button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			boolean submitted = button.equals("提交");
			assertEquals(submitted ? "上海" : "北京", input("addr").getContent());
			assertEquals(submitted, dom("gift").checked);
			assertEquals(submitted, dom("fast").checked);
			assertEquals(!submitted, dom("slow").checked);
		}
		assertEquals("submit ran its onclick", "表单已提交", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePickedDateIsWrittenBack() {
		openFromHome(FORM);
		tap(display("day"));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 1 means the picker opened on 28 February
		// 2024.
		assertEquals("starts from the value", 2024 * 10000 + 1 * 100 + 28, picker.getDatePicker().getYear() * 10000
				+ picker.getDatePicker().getMonth() * 100 + picker.getDatePicker().getDayOfMonth());
		// Month 0 is January, written back as 2025-01-05 with a one-based, zero-padded month.
		picker.updateDate(2025, 0, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2025-01-05", dom("day").value);
		assertEquals("2025-01-05", input("day").getContent());
	}

	@Test
	public void aScannedBarcodeFillsTheInput() throws Exception {
		openFromHome(FORM);
		tap(display("code"));
		BarCodeView scanner = (BarCodeView) ScreenManager.getCurrent();
		// the surface comes up: the preview starts, and the camera's shadow delivers the frames
		shadowOf(find(scanner, SurfaceView.class, null)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888,
				640, 480);
		Field f = BarCodeView.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// A YUV 4:2:0 preview frame holds w*h luminance bytes followed by w*h/2 chroma bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// An all-0xff frame is blank white. It is cloned because the array is drawn on afterwards,
		// and it must leave the scanner open.
		java.util.Arrays.fill(frame, (byte) 0xff);
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertTrue("a blank frame keeps scanning", ScreenManager.getCurrent() instanceof BarCodeView);
		// The h-by-h code is written into the luminance plane as 0x10 dark modules, shifted right
		// by (w - h) / 2 to centre it. For a 640x480 preview that shift is 80.
		BitMatrix qr = new QRCodeWriter().encode("SKU-8228-42", BarcodeFormat.QR_CODE, h, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < h; x++)
				if (qr.get(x, y))
					frame[y * w + x + (w - h) / 2] = 0x10;
		shadowOf(camera).invokePreviewCallback(frame);
		// The decoded result is handled on the main thread, so idling is needed before the page
		// screen returns.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScreenManager.getCurrent() instanceof MScreen);
		assertEquals("SKU-8228-42", dom("code").value);
		assertEquals("SKU-8228-42", input("code").getContent());
	}
}
