/*
 * Collects a name for a new air-conditioner group and hands it back to the calling activity as a
 * result extra. findViewById looks up the views and adds a text watcher that trims input once its
 * word count passes 10. processLogic then attaches the focus and click listeners to those views.
 * On confirm, an empty field either becomes an error prompt or falls back to the layout's original
 * hint. A name that app already knows is rejected with a dialog that also closes the screen.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.itotem.loghandler.Log;

/**
 * 添加新空调组
 */
public class AddNewAirGroup extends BaseActivity implements View.OnClickListener {
	private EditText content;
	private ImageView delete;
	private Button buttonLeft,buttonRight;
	
	/**
	 * Set to true the first time the field gains focus and never reset. It decides whether an
	 * empty name is an error or is replaced by the hint.
	 */
	private boolean isChangeFocus=false;
	private String hint;
	@Override
    protected void findViewById() {
    	content=(EditText)findViewById(R.id.id_content);
    	// Captured before the focus listener swaps the hint, so it keeps the layout's original
    	// hint for use as the default group name.
    	hint=content.getHint().toString();
    	buttonLeft=(Button)findViewById(R.id.title_child_left);
    	buttonRight=(Button)findViewById(R.id.title_child_right);
    	delete=(ImageView)findViewById(R.id.id_content_delete);
    	
    	content.addTextChangedListener(new TextWatcher() {
    		private CharSequence temp;
    		private int selectionStart;
    		private int selectionEnd;
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    			temp = s;
    		}
    		
    		@Override
    		public void afterTextChanged(Editable s) {
    			selectionStart = content.getSelectionStart();
    			selectionEnd = content.getSelectionEnd();
    			// When the text before the change counts more than 10, the range from one
    			// character before the cursor to the selection end is removed. For example, a
    			// cursor at 11 with no selection deletes 10..11, the character just typed.
    			if (StringUtils.getWordCount(temp.toString())>10) {
    				s.delete(selectionStart - 1, selectionEnd);
    				// Saved before setText, because setText resets the cursor position.
    				int tempSelection = selectionStart;
    				content.setText(s);
    				content.setSelection(tempSelection);
    				content.setTextKeepState(s);
    			}
    		}
    	});
    }
	
	@Override
    protected void loadViewLayout() {
    	setContentView(R.layout.layout_add_new_group);
    }
	
	@Override
    protected void processLogic() {
		content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus is handled, so the delete icon and the replacement hint stay
				// after focus is lost.
				if (hasFocus) {
					delete.setVisibility(View.VISIBLE);
					content.setHintTextColor(Color.WHITE);
					content.setHint(R.string.hint_max_input_text_size);
					isChangeFocus=true;
				}
			}
		});
    	delete.setOnClickListener(this);
    	content.setOnClickListener(this);
    	buttonLeft.setOnClickListener(this);
    	buttonRight.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_content_delete:
			content.setText("");
			break;
		case R.id.title_child_left:
			finish();
			break;
		case R.id.title_child_right:
			String groupName = content.getText().toString();
			// Once the user has focused the field, an empty name is an error. If they never
			// touched it, the original hint is used as the name.
			if (isChangeFocus&&"".equals(groupName)) {
              showMessage("提示", "请输入要添加的组名");
              break;
			} else if (!isChangeFocus && TextUtils.isEmpty(groupName)) {
				groupName = hint;
			}
				// Duplicate check: the result is only set when no group with this name exists.
				if(app.getGroupByName(groupName)==null){
					addNewGroup(groupName);
					finish();
	
				} else {
					Log.i("AddNewAirGroup", "app.getGroupByName(groupName)..."+app.getGroupByName(groupName));
					// The dialog's button closes the screen without setting a result, so the
					// caller gets no name.
					showMessage("空调组添加失败", "已存在该空调组", "确定", new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}, "", null);
				}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	

	/**
	 * The result must be set before finish() so the caller receives the "group_name" extra with
	 * RESULT_OK.
	 */
	private void addNewGroup(String groupName) {
		Intent intent=new Intent();
		intent.putExtra("group_name", groupName);	
		setResult(Activity.RESULT_OK, intent);
	}

}
