/*
 * Gives a WML input element its value checks, optional encryption of the submitted value and
 * values remembered across sessions. Values remembered for auto-save inputs live in two static
 * tables shared by every instance; the first constructed instance loads them from persistent
 * record 3, and every later save rewrites that record from the key-to-value table. getContent and
 * saveContent move values between that store, the element's own content and the InputDOM, while
 * getValue validates the DOM value with checkValue before handing it out. setValue writes the DOM
 * value and fires the onchange action only when the value really changes.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.util.L;
import com.brivarel.util.RMSManager;
import com.brivarel.util.ValidateInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/***********************************************************************************************************************
 * 类:      CWebInput
 * 描述:    用于处理WML输入框标签
 **********************************************************************************************************************/
public class CWebInput extends CWebElement {

	public static TagHandler tagHandler = null;

	/**
	 * Content cached by saveContent or setContent; while it is null, getContent may fall back to
	 * the remembered value.
	 */
	private String mContent;
	
	/**
	 * Remembered values by input key, shared by all inputs and written whole to record 3 on each
	 * save.
	 */
	private static Hashtable<String, String>defaultValue=null;
	/**
	 * Serialized key/value records matching the table entries; records are only appended here,
	 * never removed.
	 */
	private static Vector<byte[]>defaultValueData=null;

	public CWebInput(DOM dom) {
		if (L.DEBUG) {
			L.d("CWebInput", "created");
		}
		setType(12);

		setDOM(dom);
		// Only the first instance creates the shared tables and reads the store, so later inputs
		// reuse what is already loaded.
		if(defaultValue==null){
			defaultValue=new Hashtable<String, String>();
			defaultValueData=new Vector<byte []>();
			readDefaultValue();
		}
	}
	public void setContent(String content){
		mContent = content;
		
	}
	/**
	 * Only the listed DOM types copy the DOM value into the content, and only auto-save inputs
	 * also persist it under this input's key.
	 */
	public void saveContent(){
		InputDOM res = (InputDOM)getDOM();
		if(res.type==8004||res.type==8008||res.type==8011||res.type == 8009){
			mContent = res.value;
			if(res.isAutoSave){
				addDefaultValue(getKey(), mContent);
			}
		}
	}

	public String getContent() {
		String ret = null;
		// With no content yet and auto-load on, the remembered value (null if none) is copied into
		// the DOM too, so later reads of the DOM value see it.
		if (mContent == null&&((InputDOM)getDOM()).isAutoLoad) {
			ret = getDefaultValue(getKey());
			((InputDOM)getDOM()).value=ret;
		}else{
			ret = mContent;
		}
		
		
		return ret;
	}

	// 获取输出框内容
	protected Object getValue(Object caller, Object param)
			throws IllegalFormatException {
		Object value = null;
		if (param == null) {
			value = null;
		} else if (param.equals("value")) {
			InputDOM res = (InputDOM) getDOM();
			// For these two types the value counts only when checked, and no format checks run on
			// it.
			if (res.type == 8007|| res.type == 8006) {
				if (res.checked) {
					value = res.value;
				} else {
					value = null;
				}
			} else {
				// checkValue throws on the first failed rule, so an invalid value never reaches
				// the caller.
				checkValue(res);
				// Type 8008 or an encrypted DOM sends its value through encrypt; a null value
				// stays null instead of being passed on.
				if (res.type == 8008|| res.isEncrypted()) {
					if (res.value == null) {
						value = null;
					} else {
						value = encrypt(res.value);
					}
				} else {
					value = res.value;
				}
			}
		} else if (param.equals("id")) {
			value = getID();
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Runs the rules in a fixed order and stops at the first failure, whose exception message
	 * starts with the field title.
	 */
	private void checkValue(InputDOM res) throws IllegalFormatException {
		// Bit set of allowed character classes checked in one call; for example isChinese and
		// isNumber both "true" give 1 | 4 = 5.
		int validate = 0;
		// The empty check comes first, so a required empty field reports that error rather than a
		// format error.
		if (res.notNull != null && res.notNull.equals("true")) {
			if (ValidateInput.isEmpty(res.value)) {
				throw new IllegalFormatException(res.title + " 不能为空");
			}
		}
		if (res.isChinese != null && res.isChinese.equals("true")) {
			validate |= 1;
		}
		if (res.isEnglish != null && res.isEnglish.equals("true")) {
			validate |= 2;
		}
		if (res.isNumber != null && res.isNumber.equals("true")) {
			validate |= 4;
		}
		if (res.isSymbol != null && res.isSymbol.equals("true")) {
			validate |= 8;
		}
		// When no character class is set, character checking is skipped entirely.
		if (validate != 0) {
			if (!ValidateInput.isValidate(res.value, validate)) {
				throw new IllegalFormatException(res.title + " 存在非法字符");
			}
		}
		if (res.isDate != null && res.isDate.equals("true")) {
			if (!ValidateInput.isDate(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入日期");
			}
		}
		if (res.isEmail != null && res.isEmail.equals("true")) {
			if (!ValidateInput.isEmail(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入EMail");
			}
		}
		if (res.isIpAddress != null && res.isIpAddress.equals("true")) {
			if (!ValidateInput.isIpAddress(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入正确IP地址");
			}
		}
		if (res.isMobileNum != null && res.isMobileNum.equals("true")) {
			if (!ValidateInput.isMobileNum(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入正确手机号码");
			}
		}
		if (res.isPostalCode != null && res.isPostalCode.equals("true")) {
			if (!ValidateInput.isPostalCode(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入正确邮编");
			}
		}
		if (res.isTelephoneNum != null && res.isTelephoneNum.equals("true")) {
			if (!ValidateInput.isTelephoneNum(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入正确固定电话号码");
			}
		}
		if (res.isTime != null && res.isTime.equals("true")) {
			if (!ValidateInput.isTime(res.value)) {
				throw new IllegalFormatException(res.title + " 请输入正确时间");
			}
		}
		if (res.isURL != null && res.isURL.equals("true")) {
			if (!ValidateInput.isURL(res.value)) {
				throw new IllegalFormatException("输入错误: \n" + res.title
						+ " 请输入正确URL地址");
			}
		}
	}

	// 为输出框添加值
	public void setValue(Object value, Object caller, Object param) {
		// Null and non-String values are ignored, leaving the DOM unchanged.
		if (value == null || !(value instanceof String)) {
			return;
		}

		InputDOM res = (InputDOM) getDOM();
		// Assigning the same value again returns early, so the onchange action runs only on a real
		// change.
		if (value.equals(res.value)) {
			return;
		}
		res.value = (String) value;

		onChange();
	}

	public Object createDisplay() {
		return new CWebInputDisplay();
	}

	/**
	 * Publishes this element before the base rebuild runs.
	 */
	public void rebuild() {
		publish();
		super.rebuild();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	/**
	 * The handler is created once and shared by every input element.
	 */
	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebInputTagHandler();
		}
		return tagHandler;
	}
	
	// 读取保存的输入值, 每项为两个带两字节长度前缀的UTF字符串, 读到末尾时以异常结束
	private void readDefaultValue(){
		String key;
		String value;
		// A null record means nothing was saved yet, and the tables stay empty.
		byte[] data=RMSManager.get(3);
		if(data!=null){
			ByteArrayInputStream bais=null;
			DataInputStream dis=null;
			int index=0;
			int lastindex=0;
			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				// Loops until readUTF runs past the data and the exception ends the loop; entries
				// read before that point are kept.
				while(true){
					key=dis.readUTF();
					
					// Mirrors readUTF's two-byte big-endian length prefix to track byte offsets;
					// for a 3-byte key the index moves by 2 + 3 = 5.
					int len=(data[index]&0xff)<<8;
					index++;
					len|=data[index]&0xff;
					index++;
					index+=len;
					value=dis.readUTF();

					len=(data[index]&0xff)<<8;
					index++;
					len|=data[index]&0xff;
					index++;
					index+=len;
					
					// Only pairs with a non-empty key and value are kept; the bytes from lastindex
					// up to index become one stored record.
					if(key.length()>0&&value.length()>0){
						defaultValue.put(key, value);
						byte[] record = new byte[index-lastindex];
						System.arraycopy(data, lastindex, record, 0,
								record.length);
						defaultValueData.addElement(record);
						lastindex=index;
					}
				}
			} catch (Exception e) {

			}finally{
				try{
					if(dis!=null)
						dis.close();
					if(bais!=null)	
						bais.close();
				}
				catch(Exception e){	
				}
				
			}
		}
	}
	
	/**
	 * Serializes every table entry as two UTF strings, in hash order, and saves them as record 3;
	 * any write error is swallowed and the record is left as it was.
	 */
	private void writeDefaultValue(){
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			if(defaultValue!=null){
				Enumeration<String> e=defaultValue.keys();
				String key;
				String value;
				while(e.hasMoreElements()){
					key=e.nextElement();
					value=defaultValue.get(key);
					dos.writeUTF(key);
					dos.writeUTF(value);				
					
				}
			}
			RMSManager.set(3, baos.toByteArray());
			RMSManager.save(3);
		} catch (Exception e) {

		}finally{
			try{
				if(dos!=null)
					dos.close();
				if(baos!=null)	
					baos.close();
			}
			catch(Exception e){	
			}
		}
	}
	
	private String getDefaultValue(String key){
		if(key==null)
			return null;
		if(defaultValue!=null){
			return defaultValue.get(key);
		}
		return null;
	}
	/**
	 * A null key or value is skipped and nothing is written.
	 */
	private void addDefaultValue(String key,String value){
		if(key==null||value==null)
			return ;
		if(defaultValue!=null){
			// put replaces an earlier value under the same key, while a new record is still
			// appended to the record list.
			defaultValue.put(key, value);
			
			ByteArrayOutputStream baos=null;
			DataOutputStream dos=null;
			try {
				baos=new ByteArrayOutputStream();
				dos=new DataOutputStream(baos);
				dos.writeUTF(key);
				dos.writeUTF(value);
				defaultValueData.addElement(baos.toByteArray());
			} catch (Exception e) {

			}finally{
				try {
					if (dos != null)
						dos.close();
					if (baos != null)
						baos.close();
				} catch (Exception e) {
				}
			}
		}
		// Rewrites the whole store from the table after each save.
		writeDefaultValue();			
	}
	/**
	 * Each input's own key: the page URL followed by the element ID, so "a/b" and "x" give "a/bx".
	 * It is null while the ID or root is null.
	 */
	private String getKey(){
		String saveKey = null;
		String elementId = getID();
		if (elementId == null) {
			return saveKey;
		}
		if (getRoot() != null) {
			String url=getRoot().getUrl();
			if(url!=null){
				saveKey=url.concat(elementId);
			}else{
				saveKey=elementId;
			}
		}
		return saveKey;
	}
	
	// 当onchange属性不为空时执行onChange事件
	public boolean onChange() {
		// A missing onchange id makes this return false without calling the action parser.
		String actionID = this.getOnChange();
		if (L.DEBUG)
			L.d("CWebElement", "onChange (" + actionID + ") called from "
					+ this);
		if (actionID == null)
			return false;

		// The shared action parser runs the action with this input as the source, and its result
		// becomes the return value.
		ActionParser aParser = ActionParser.getInstance();
		return aParser.handle(this, actionID);
	}
	
	// 返回OnChange
	private String getOnChange() {
		// A DOM that is missing or not an InputDOM has no onchange action.
		if (mDom == null || !(mDom instanceof InputDOM)){
					return null;
		}
		return ((InputDOM) mDom).onChange;
	}
}
