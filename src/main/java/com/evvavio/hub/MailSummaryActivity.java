/*
 * Shows the list of strings passed in the "MailList" extra, plays a one-shot animation on the head
 * icon, and offers ways to leave the screen. The add-device button returns to the main UI through
 * the application object. The finish button closes the activities above MainActivity. The title
 * bar button exits the app, and the back key finishes the app. onCreate reads the extras and the
 * array without a null check, so both must be present.
 */
package com.evvavio.hub;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.common.baselibrary.TitleBar;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.common.AndroidBug5497Workaround;
import com.evvavio.common.SysApplication;
import com.evvavio.vsxsetup.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MailSummaryActivity extends BaseActivity implements View.OnClickListener{

    private ImageView headIcon;
    private ListView _listView;

    private View finishBtn;
    private List<String> _data = new ArrayList<>();
    private MailListAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_summary);
        AndroidBug5497Workaround.assistActivity(this);

        Bundle bundle  = getIntent().getExtras();
        // Arrays.asList returns a fixed-size list backed by the array, and the adapter gets this
        // list, so adding or removing items through it would throw.
        _data =  Arrays.asList(bundle.getStringArray("MailList"));
        // initView must run before startAnimation, which reads headIcon.
        initTiteBar();
        initView();

        startAnimation();

    }

    private void startAnimation(){
        // The head icon's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable anim = (AnimationDrawable) headIcon.getBackground();
        // Does not restart an animation that is already running.
        if(! anim.isRunning()){
            anim.setOneShot(true); //设置动画只播放一次
            anim.start(); //开始播放动画
        }
    }

    private void initTiteBar() {
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        TitleBar titleBar = findViewById(R.id.title_bar);
        BarUtils.addMarginTopEqualStatusBarHeight(titleBar);
        titleBar.setRightOneBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitApp();
            }
        });
    }

    private void initView(){
        findViewById(R.id.btn_add_device).setOnClickListener(this);
        finishBtn =  findViewById(R.id.btn_finish);
        finishBtn.setOnClickListener(this);

        headIcon = findViewById(R.id.head_icon);

        _listView = findViewById(R.id.listView);
        _adapter = new MailListAdapter(this,_data);
        _listView.setAdapter(_adapter);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_device) {
            ((SysApplication)getApplication()).showMainUI();
        } else if (id == R.id.btn_finish) {
            // Passing false keeps MainActivity open and closes the activities above it.
            ActivityUtils.finishToActivity(MainActivity.class,false);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key finishes the app through the base class instead of returning to the
        // previous screen.
        finishApp();
    }

}
