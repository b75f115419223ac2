/*
 * Builds an Android dialog from a tree of rendered components. init checks the root, creates a
 * LinearLayout inside a ScrollView and sets the window's features and placement. parseXml then
 * walks the tree and turns each input component into a native text field, checkbox, radio button
 * or button. Each created view is paired with its component in a shared list, which the click and
 * touch handlers search to find the component behind a view. A submit button copies field text and
 * checked states back into the input nodes before dismissing; a reset button dismisses without
 * copying.
 */
package com.brivarel.engine.render.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebDivDisplay;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;

import java.util.Vector;

/**
 * 表单类型的对话框，采用Android原生的控件进行填充
 * 主要用于显示复杂的表单对话框
 */
public class MFormDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
    /**
     * Same values as Android's ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT, used here for
     * both view and window layout params.
     */
    protected final int MATCH_PARENT = -1;
    protected final int WRAP_CONTENT = -2;
    protected Context mContext;
    
    /**
     * Holds {Component, View} pairs in creation order. addToMap creates it lazily, so null simply
     * means nothing has been mapped yet.
     */
    private Vector<Object[]> mMap;

    protected CWebDivDisplay mRoot;

    protected ViewGroup mRootView;

    /**
     * Chosen in createRootView. The checkbox and radio containers copy it, and createButton uses
     * it to decide whether buttons get their own row.
     */
    protected int mRootViewLayout; // LinearLayout.HORIZONTAL , LinearLayout.VERTICAL

    protected ScrollView mScrollView; // 滚动控件
    
    protected LinearLayout mButtonContainer; // 按钮容器
    
    /**
     * Created by the first checkbox and reused by every later one, so only the first checkbox's
     * title and style shape the container.
     */
    private LinearLayout mCheckboxContainer; // checkbox容器
    
    /**
     * Created by the first radio and shared by all radios in the dialog.
     */
    private RadioGroup mRadioGroup; // 单选按钮组
    
    /**
     * Bound to the thread that constructs the dialog; openSoftKeyboard posts its delayed runnable
     * here.
     */
    private Handler mHandler;

    public MFormDialog(Context context) {
        super(context);
        mContext = context;
        mMap = null;
        mButtonContainer = null;
        mCheckboxContainer = null;
        mRadioGroup = null;
        mHandler = new Handler();
    }

    /**
     * Returns false without building anything when root is not a CWebDivDisplay or has no
     * children; otherwise it returns true only if at least one control was created and mapped.
     * Both the root view and the scroll view must exist before setProperty, which nests one in the
     * other.
     */
    public boolean init(Component root) {
    	boolean res = false;
        if (root instanceof CWebDivDisplay) {
            if (root.countComponents() == 0) {
                return false;
            }

            mRoot = (CWebDivDisplay) root;
            
            mRootView = createRootView();
            mScrollView = new ScrollView(mContext);

            setProperty();

            res = parseXml(mRoot, mRootView) > 0;
        }
        return res;
    }
    
    /**
     * A background color of zero is treated as unset and keeps the default background. A layout
     * value of 8202 selects horizontal; any other value gives vertical.
     */
    protected ViewGroup createRootView() {
        LinearLayout rootView = new LinearLayout(mContext);
        Style style = mRoot.getStyle();
        if (style.background_color != 0) {
            rootView.setBackgroundColor(style.background_color);
        }
        mRootViewLayout = LinearLayout.VERTICAL;
        if (style != null && style.layout == 8202) { // 横向排列
            mRootViewLayout = LinearLayout.HORIZONTAL;
        }
        rootView.setOrientation(mRootViewLayout);
        mRootView = rootView;
        return mRootView;
    }

    protected void setProperty() {
        // Android requires requestFeature before setContentView, so the title decision comes
        // first: a title gets the left-icon feature, no title removes the title bar.
        Window window = getWindow();

        CWebElement docNode = mRoot.getDocument();
        DOM dom = docNode.getDOM();
        if (null != dom.title) {
        	window.requestFeature(Window.FEATURE_LEFT_ICON);
        } else {
        	window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        // Wrapping the root layout in the scroll view lets long forms scroll; the scroll view
        // becomes the dialog content.
        mScrollView.addView(mRootView);
        setContentView(mScrollView);

        if (null != dom.title) {
            setTitle(dom.title);
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        }

        // 对话框位置和尺寸
        WindowManager.LayoutParams wparams = window.getAttributes();
        // Full screen width with height fitted to content. vertical_align picks bottom, centered
        // or, by default, top gravity, always with zero offset.
        wparams.width = MATCH_PARENT;
        wparams.height = WRAP_CONTENT;
        Style style = mRoot.getStyle();
        wparams.x = 0;
        switch (style.vertical_align) {
            case 8109: // 底部
                wparams.y = 0;
                wparams.gravity = Gravity.BOTTOM;
                break;
            case 8113: // 居中
                wparams.y = 0;
                wparams.gravity = Gravity.CENTER_VERTICAL;
                break;
            default:
                wparams.y = 0;
                wparams.gravity = Gravity.TOP;
        }

        wparams.alpha = 1.0f;
        window.setAttributes(wparams);
    }

    /**
     * Depth-first walk. Non-input components with children are descended and childless ones are
     * skipped. Every control goes into the same flat rootView whatever its nesting depth. The
     * returned count is the size of the shared map, not the number made at this level, so the
     * recursive calls' results can be ignored. Input types the switch does not list create nothing
     * and are not mapped.
     */
    protected int parseXml(Component root, ViewGroup rootView) {
        for (int i = 0; i < root.countComponents(); i++) {            
            Component cmp = root.getComponent(i);
            if (!(cmp instanceof CWebInputDisplay)) {
                if (cmp.countComponents() <= 0) {
                    continue;
                }
                parseXml(cmp, rootView);
                continue;
            }
            
            View v = null;
            Style style = cmp.getStyle();            
            CWebElement docNode = cmp.getDocument();
            InputDOM dom = (InputDOM) docNode.getDOM();
            switch (dom.type) { // 对不同控件分别创建
	            case 8004: { // text
	            	int inputType = InputType.TYPE_CLASS_TEXT;
	            	v = createTextInput(inputType, docNode, style, rootView);
	            }
	            	break;
				case 8008: { // password
					int inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD;
					v = createTextInput(inputType, docNode, style, rootView);
				}
					break;
				case 8011: { // number
					int inputType = InputType.TYPE_CLASS_NUMBER;
					v = createTextInput(inputType, docNode, style, rootView);
				}
					break;
				case 8006: // checkbox
					v = createCheckbox(docNode, style, rootView);
					break;
				case 8007: // radio
					v = createRadio(docNode, style, rootView);
					break;
				case 8003: // submit
				case 8002: // reset
					v = createButton(docNode, style, rootView);
					break;
	            default:
	            	break;
            }        
            
            // Only mapped views can be traced back to their component by onClick, onTouch and
            // handleSubmit.
            if (v != null) {
            	addToMap(cmp, v);
            }
        }
        return getMapSize();
    }
    
    /**
     * 创建文本编辑框
     * @param inputType 编辑框类型  password， int ， string等
     * @param docNode
     * @param style
     * @return
     */
	private View createTextInput(int inputType, CWebElement docNode, Style style, ViewGroup rootView) {
		// The EditText and a remaining-characters counter share this FrameLayout. The counter is
		// overlaid at the right edge and centered vertically.
		FrameLayout frameLayout = new FrameLayout(mContext);
		
		LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		FrameLayout.LayoutParams textparams = new FrameLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		
		InputDOM dom = (InputDOM) docNode.getDOM();
		
		int maxLength;
		// A maxLength of -1 means no limit was given and falls back to 24. That value both caps
		// input through the length filter and sets the counter's total.
		if (dom.maxLength == -1) {
			maxLength = 24; // 为了显示下，设为24
		} else {
			maxLength = dom.maxLength;
		}

		// 标题		
		if (dom.title != null && dom.title.length() > 0) {
			TextView titleView = new TextView(mContext);
			titleView.setText(dom.title);
			titleView.setTextColor(style.color);
			titleView.setTextSize(style.font_size);
			titleView.setPadding(10, 6, 10, 1);
			setMargin(vparams, style);
			rootView.addView(titleView, vparams);
		}
		
		EditText inputView = new EditText(mContext);
		inputView.setInputType(inputType);
		inputView.setText(dom.value);		
		
		InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
		inputView.setFilters(filters);

		// Read-only fields keep their text but cannot take focus or show a cursor, and their text
		// is grayed.
		if (dom.readOnly) {
			inputView.setCursorVisible(false);
			inputView.setFocusable(false);         
			inputView.setFocusableInTouchMode(false);
			inputView.setTextColor(Color.GRAY);
		}
		
		// The extra right padding keeps typed text from running under the counter overlay.
		setEditTextPadding(inputView);

		TextView text = new TextView(mContext);
		textparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		textparams.rightMargin = 5;

		addTextChangedListener(inputView, text, maxLength);

		frameLayout.addView(inputView, fparams);
		frameLayout.addView(text, textparams);

		LinearLayout.LayoutParams vparams1 = new LinearLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		rootView.addView(frameLayout, vparams1);

		// Returns the EditText rather than the frame, so the map entry points at the view
		// handleSubmit reads text from.
		return inputView;
	}
    
	/**
     * 创建RadioButton 控件
     * 
     * @param docNode
     * @param style
     * @return 单选按钮，所有单选按钮共用同一个RadioGroup
     */
    private View createRadio(CWebElement docNode, Style style, ViewGroup rootView) {
		
		InputDOM dom = (InputDOM)docNode.getDOM();
		
		// All radios share this one RadioGroup, so checking one unchecks the rest. The group's
		// background, gravity, orientation and title come from the first radio only.
		if(mRadioGroup == null){
			mRadioGroup = new RadioGroup(mContext);
			if (style.background_color != 0) {
				mRadioGroup.setBackgroundColor(style.background_color);
			}
			mRadioGroup.setOrientation(mRootViewLayout);
			mRadioGroup.setGravity(style.text_align);
			RadioGroup.LayoutParams vparams = new RadioGroup.LayoutParams(
					MATCH_PARENT, WRAP_CONTENT);
			
			if (dom.title != null && dom.title.length() > 0) {
				TextView titleView = new TextView(mContext);
				titleView.setText(dom.title);
				titleView.setTextColor(style.color);
				titleView.setTextSize(style.font_size);
				titleView.setPadding(10, 6, 10, 1);
				rootView.addView(titleView, vparams);
			}
			
			rootView.addView(mRadioGroup, vparams);
		}
			
			RadioButton button = new RadioButton(mContext);
			button.setText(((CWebInput)docNode).getContent());
			button.setTextColor(style.color);
			button.setTextSize(style.font_size);
			button.setOnClickListener(this);
			button.setGravity(Gravity.CENTER);
			if(style.background_color != 0){
				button.getBackground().setColorFilter(style.background_color,PorterDuff.Mode.MULTIPLY );
			}
			
			RadioGroup.LayoutParams vparams = new RadioGroup.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT);
			mRadioGroup.addView(button, vparams);
			// The checked state is applied after the button joins the group, so if several radios
			// are marked checked the group still keeps only one.
			if(dom.checked){
				button.setChecked(true);
			}
		return button;
	}
    
    /**
     * 创建CheckBox 控件
     * @param docNode
     * @param style
     * @return
     */
    private View createCheckbox(CWebElement docNode, Style style, ViewGroup rootView) {
    	InputDOM dom = (InputDOM) docNode.getDOM();
    	if (null == mCheckboxContainer) { // 表单内只添加一次容器
    		mCheckboxContainer = new LinearLayout(mContext);
        	mCheckboxContainer.setOrientation(mRootViewLayout);
        	mCheckboxContainer.setGravity(style.text_align);
        	
        	ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
                	MATCH_PARENT, WRAP_CONTENT);
            
            if (dom.title != null && dom.title.length() > 0) {
    			TextView titleView = new TextView(mContext);
    			titleView.setText(dom.title);
    			titleView.setTextColor(style.color);
    			titleView.setTextSize(style.font_size);
    			titleView.setPadding(10, 6, 10, 1);
    			rootView.addView(titleView, vparams);
    		}                
            
            rootView.addView(mCheckboxContainer, vparams);
    	}

        // Unlike radios, checkboxes in the shared container have no mutual exclusion; each keeps
        // its own checked state.
        CheckBox button = new CheckBox(mContext);
        button.setText(((CWebInput)docNode).getContent());
        button.setTextColor(style.color);
        button.setTextSize(style.font_size);
        button.setOnClickListener(this);
        button.setGravity(Gravity.CENTER);
        if(style.background_color != 0){
            button.getBackground().setColorFilter(style.background_color, PorterDuff.Mode.MULTIPLY);
        }
        ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        mCheckboxContainer.addView(button, vparams);
        if(dom.checked){
        	button.setChecked(true);
        }
        return button;
    }
    
    /**
     * 创建Button 控件
     * @param docNode
     * @param style
     * @return
     */
    private View createButton(CWebElement docNode, Style style, ViewGroup rootView) {
    	if (mRootViewLayout == LinearLayout.VERTICAL && null == mButtonContainer) { // 表单内只添加一次容器
    		mButtonContainer = new LinearLayout(mContext);
    		mButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
    		mButtonContainer.setGravity(Gravity.CENTER);
        	
    		ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
                	MATCH_PARENT, WRAP_CONTENT);
            rootView.addView(mButtonContainer, vparams);
    	}
    	
        InputDOM dom = (InputDOM) docNode.getDOM();
        Button button = new Button(mContext);
        button.setText(dom.value);
        button.setTextColor(style.color);
        button.setTextSize(style.font_size);
        button.setOnClickListener(this);
        button.setGravity(Gravity.CENTER);
        
        // A background image makes this dialog the button's touch listener, which swaps to the
        // pressed image while the button is held. Without an image, a nonzero background color
        // tints the default background by multiplication.
        if(null != style.background_image_object) {
        	Drawable drawable = new BitmapDrawable(style.background_image_object.getImage());
            button.setBackgroundDrawable(drawable);
            button.setOnTouchListener(this);
        } else if (style.background_color != 0) {
            button.getBackground().setColorFilter(style.background_color, PorterDuff.Mode.MULTIPLY);
        }
        
        // With validateSize, a style.width of -50 yields half the screen width, and an
        // undetermined height wraps its content.
        int buttonWidth = validateSize(style.width);
        int buttonHeight = validateSize(style.height);
        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(
                buttonWidth, buttonHeight);

        setMargin(vparams, style);
        
        // In a vertical form all buttons share one centered horizontal row; in a horizontal form
        // each button sits inline with the other controls.
        if (mRootViewLayout == LinearLayout.VERTICAL) {
        	mButtonContainer.addView(button, vparams);
        } else {
        	rootView.addView(button, vparams);
        }
        
        return button;
     }
	
	// 负值表示屏幕宽度的百分比
	private int validateSize(int size) {
		// UNDETERMINED and values below -100 become WRAP_CONTENT. A negative value is a percentage of
		// screen width: -50 on a 480 px screen gives 240. Zero and positive values pass through as
		// pixels.
		if (size == Component.UNDETERMINED || size < -100) {
			size = WRAP_CONTENT;
		} else if (size < 0) {
			int screenWidth = Settings.getScreenWidth();
			size = (-size * screenWidth) / 100;
		}

		return size;
	}
    
	/**
	 * Copies the style's four margins; used for text titles and buttons.
	 */
	private void setMargin(LinearLayout.LayoutParams vparams, Style style) {
		vparams.topMargin = style.margin_top;
		vparams.leftMargin = style.margin_left;
		vparams.bottomMargin = style.margin_bottom;
		vparams.rightMargin = style.margin_right;
	}

    /**
     * The counter shows remaining over maximum, starting from the text already set and refreshed
     * after every edit: with maxLength 24 and text "abc" it reads "21/24".
     */
    protected void addTextChangedListener(EditText inputView, final TextView text, final int maxLength) {
		Editable txt = inputView.getText();
		int number = maxLength - txt.length();
		text.setText(number + "/" + maxLength);
		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = maxLength - s.length();
				text.setText(number + "/" + maxLength);
			}
		});
		
		setEditTextPadding(inputView);
	}
    
	private void setEditTextPadding(EditText inputView) {
		int paddingLeft = inputView.getPaddingLeft();
		int paddingTop = inputView.getPaddingTop();
		int paddingRight = inputView.getPaddingRight();
		int paddingBottom = inputView.getPaddingBottom();
		
		inputView.setPadding(paddingLeft, paddingTop, paddingRight + 40,
				paddingBottom);
	}
    
    /**
     * Only submit and reset buttons act here. Checkbox and radio clicks fall to the default case,
     * and their state stays on the views until submit. Submit writes the values back first, then
     * dismisses, repaints the root and forwards the click to the node. Reset skips the write-back,
     * so edits are discarded.
     */
    @Override
    public void onClick(View v) {
        Component target = mapToComponent(v);
        if (target != null) {
            CWebElement targetNode = target.getDocument();
            InputDOM dom = (InputDOM) targetNode.getDOM();
            switch (dom.type) {
            case 8003: // submit
                handleSubmit();
                dismiss();
                mRoot.repaint();
                targetNode.onClick();
                break;
            case 8002: // reset
                dismiss();
                mRoot.repaint();
                targetNode.onClick();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Walks the map from last to first. It copies each text field's content into its node via
     * setValue and each radio's or checkbox's checked state into its DOM. Every mapped entry,
     * buttons included, is then saved and invalidated.
     */
    private void handleSubmit() {
		if (mMap != null) {
			for (int i = mMap.size() - 1; i >= 0; i--) {
				Object[] obj = mMap.elementAt(i);
				Component cmp = (Component) obj[0];

				CWebInput node = (CWebInput) cmp.getDocument();
				InputDOM dom = (InputDOM) node.getDOM();

				switch (dom.type) {
				case 8011: // number
				case 8008: // password
				case 8004: // text
					EditText inputView = (EditText) obj[1];
					Editable content = inputView.getText();
					// A null Editable clears the node's value instead of writing text.
					if (content == null) {
						node.setValue(null, null, null);
					} else {
						node.setValue(content.toString(), null, null);
					}					
					break;
				case 8007: // radio
					RadioButton radioButton = (RadioButton) obj[1];
					dom.checked = radioButton.isChecked();
					break;
				case 8006: // checkbox
					CheckBox checkBox = (CheckBox) obj[1];
					dom.checked = checkBox.isChecked();
					break;
				}
				node.saveContent();
				cmp.invalidate();
			}
		}
    }
    
    /**
     * 延迟100ms后弹出键盘
     */
    public void openSoftKeyboard() {
        // getFocusedChild returns the direct child of mRootView that holds focus, and for a text
        // field that is its wrapping FrameLayout, hence both checks. toggleSoftInput shows the
        // keyboard when it is hidden and hides it when it is shown.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View focus = mRootView.getFocusedChild();
                if (focus instanceof EditText || focus instanceof FrameLayout) { // 防止其他情况误展示键盘
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))    
                    .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 100);
    }

    /**
     * MAP 操作
     */
    
    protected Component mapToComponent(View v) {
        // Linear search by identity, newest entry first. Returns null for views not in the map,
        // such as titles, containers and counters.
        Component target = null;
        if (mMap != null) {
            for (int i = mMap.size() - 1; i >= 0; i--) {
                Object[] obj = mMap.elementAt(i);
                if (obj[1] == v) {
                    target = (Component) obj[0];
                    break;
                }
            }
        }
        return target;
    }

    /**
     * A null component or view is ignored. Duplicates are not checked, so the same pair could be
     * added twice.
     */
    protected void addToMap(Component cmp, View v) {
        if (cmp != null && v != null) {
            if (mMap == null) {
                mMap = new Vector<Object[]>();
            }

            Object[] obj = new Object[2];
            obj[0] = cmp;
            obj[1] = v;
            mMap.add(obj);
        }
    }

    protected int getMapSize() {
        return mMap == null ? 0 : mMap.size();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Component target = mapToComponent(v);
		if (null != target) {
			CWebElement targetNode = target.getDocument();
        	Style targetStyle = targetNode.getStyle();
        	// Down shows the pressed image if the style has one; up restores the normal image.
        	// Each swap wraps the bitmap in a new BitmapDrawable.
        	if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
        		if (null != targetStyle.active_background_image_object) { // 存在被按下的动态图片
        			Drawable drawable = new BitmapDrawable(targetStyle.active_background_image_object.getImage());
        			v.setBackgroundDrawable(drawable);
        		}
        	} else if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起
        		if (null != targetStyle.background_image_object) { // 恢复普通背景图片
        			Drawable drawable = new BitmapDrawable(targetStyle.background_image_object.getImage());
        			v.setBackgroundDrawable(drawable);
        		}

                System.gc();
        	}
		}
		return false;
	}
}
