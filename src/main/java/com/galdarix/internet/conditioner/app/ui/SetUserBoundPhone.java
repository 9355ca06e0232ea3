/*
 * Static screen showing the bound-phone layout; its only behavior is closing when the title's left
 * button is tapped.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;

public class SetUserBoundPhone extends BaseActivity implements View.OnClickListener {
    private Button mLeftButton;

    /**
     * 进行逻辑处理
     */
    @Override
    protected void processLogic() {
        // This uses the field set in findViewById, so that method must already have run.
        mLeftButton.setOnClickListener(this);
    }

    /**
     * 初始化视图控件
     */
    @Override
    protected void findViewById() {
        mLeftButton = (Button)findViewById(R.id.title_child_left);
    }

    /**
     * 加载布局文件
     */
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_setting_user_boundphone);
    }

    /**
     * View 点击回调方法
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_child_left:
                this.finish();
                break;
            default:
                break;
        }
    }
}
