/*
 * Stand-in for the ZXing scanner activity (not served; no camera here): the code is typed into its field
 * and returned as the String extra "Code".
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    public EditText codeField;
    public Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView notice = new TextView(this);
        notice.setText(getIntent().getStringExtra("noticeText"));
        codeField = new EditText(this);
        confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("Code", codeField.getText().toString()));
                finish();
            }
        });
        layout.addView(notice);
        layout.addView(codeField);
        layout.addView(confirmButton);
        setContentView(layout);
    }
}
