/*
 * Shows the agreement page bundled in the app's assets inside a WebView, and its title back button
 * closes the screen.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galdarix.internet.conditioner.R;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {
    private Button backBtn;
    private WebView mAgreementInfo;

    @Override
    protected void processLogic() {
        backBtn.setOnClickListener(this);
        mAgreementInfo.loadUrl("file:///android_asset/agreement.html");
        // Color 0 is fully transparent ARGB, so the layout background shows behind the page.
        mAgreementInfo.setBackgroundColor(0);
    }

    @Override
    protected void findViewById() {
        backBtn = (Button)findViewById(R.id.title_child_left);
        mAgreementInfo = (WebView) findViewById(R.id.agreement_info);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_agreement);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; other ids fall through without doing anything.
        switch (v.getId()) {
            case R.id.title_child_left:
                finish();
                break;
        }
        
    }
}
