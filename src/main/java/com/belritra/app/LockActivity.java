/*
 * Lets an operator turn auto-lock on or off, pick an idle time of 1 to 30 minutes and set a
 * 4-digit PIN, then save these to the server. onCreate builds the views and then starts load. load
 * reads the profile on a background thread and fills the fields on the UI thread. The controls
 * change those same fields and call paint to redraw the labels. saveSettings checks the fields,
 * asks for the login password if a new PIN is pending, and hands off to doSave, which posts the
 * settings on another thread.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 离开自动锁屏设置。启用后离开设定时间就锁屏，要输 4 位数字密码才能继续记账。
 * 是否允许由管理员在「系统设置 → 离开自动锁屏」里开启(lock_allowed)。
 */
public class LockActivity extends Activity {
    /**
     * Copy of the server's lock_enabled. The toggle changes it, and it is sent on save.
     */
    private boolean enabled=false;
    /** The switch's state, shared with the toggle and set from each load. */
    private final boolean[] enSt={false};
    private View enTg;
    /**
     * Kept within 1..30 by the clamp in load and by the step buttons; for example a server value
     * of 45 becomes min(30,45)=30 and 0 becomes max(1,0)=1.
     */
    private int minutes=5;
    /**
     * Goes true locally as soon as the PIN dialog is accepted, before anything is saved. After a
     * save it takes the server's pin_set when the reply has one.
     */
    private boolean pinSet=false;
    /**
     * Stays false until load succeeds, so tapping save before the profile arrives, or after load
     * failed, is refused.
     */
    private boolean allowed=false;
    /**
     * Empty means no new PIN. A non-empty value adds the login-password step and is sent to
     * lockSave; only a successful save clears it.
     */
    private String pendingPin="";

    /**
     * paint, load and doSave write to these, so they must exist before paint first runs.
     */
    private TextView tvState,tvMinutes,tvPinState,tvTip;
    private LinearLayout cardBody;

    @Override protected void onCreate(Bundle b){
        // The theme is applied before any view is made, and buildUi runs before load because
        // load's callback calls paint.
        super.onCreate(b); P.applyTheme(this); buildUi(); load();
    }

    private void buildUi(){
        LinearLayout page=W.col(this);
        page.setBackgroundColor(Ui.c(this,R.attr.tcBg));

        page.addView(W.appBar(this,"离开自动锁屏",null,"‹",new View.OnClickListener(){
            public void onClick(View v){finish();}}),
            new LinearLayout.LayoutParams(-1,-2));

        ScrollView sc=new ScrollView(this);
        // Height 0 with weight 1 lets the scroll area fill whatever height is left below the app
        // bar.
        page.addView(sc,new LinearLayout.LayoutParams(-1,0,1f));
        LinearLayout host=W.col(this); W.pad(host,this,16,0,16,24);
        sc.addView(host,new LinearLayout.LayoutParams(-1,-2));

        // 说明卡：这功能防什么
        LinearLayout tip=W.row(this);
        tip.setBackground(Ui.roundStroke(Ui.c(this,R.attr.tcSoft),14,1,Ui.c(this,R.attr.tcSoftLine),this));
        W.pad(tip,this,14,12,14,12);
        TextView tt=W.tv(this,"操作员离开手机或大屏超过设定时间，自动锁屏，"
            +"需要 4 位密码才能继续记账，防止别人趁乱翻账、误触。",
            11.5f,Ui.c(this,R.attr.tcSub),false);
        tt.setLineSpacing(Ui.dp(this,3),1f); tip.addView(tt,W.lpw(1,-2));
        host.addView(tip,new LinearLayout.LayoutParams(-1,-2));

        // 启用 + 分钟数
        host.addView(W.secTitle(this,"自动锁屏",null,null),secLp());
        LinearLayout card=W.menuBox(this); cardBody=card;
        host.addView(card,new LinearLayout.LayoutParams(-1,-2));

        // 启用开关
        LinearLayout rEn=W.row(this); rEn.setGravity(Gravity.CENTER_VERTICAL); W.pad(rEn,this,15,14,15,14);
        LinearLayout enT=W.col(this);
        enT.addView(W.tv(this,"启用自动锁屏",13.5f,Ui.c(this,R.attr.tcText),false));
        tvState=W.tv(this,"未启用",10.5f,Ui.c(this,R.attr.tcTabOff),false);
        LinearLayout.LayoutParams sP=new LinearLayout.LayoutParams(-1,-2); sP.topMargin=Ui.dp(this,3);
        enT.addView(tvState,sP);
        rEn.addView(enT,W.lpw(1,-2));
        // The field enSt gives the toggle and its callback one mutable value to share, and load
        // sets it. The callback copies it into enabled and repaints.
        enTg=W.toggle(this,enabled,enSt,new Runnable(){
            public void run(){enabled=enSt[0]; paint();}});
        rEn.addView(enTg,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,25)));
        card.addView(rEn);
        card.addView(W.menuDivider(this));

        // 分钟数
        LinearLayout rM=W.row(this); rM.setGravity(Gravity.CENTER_VERTICAL); W.pad(rM,this,15,14,15,14);
        rM.addView(W.tv(this,"离开多久后锁定",13.5f,Ui.c(this,R.attr.tcText),false),W.lpw(1,-2));
        TextView mnBtn=stepBtn("−");
        tvMinutes=W.tv(this,"5 分钟",14f,Ui.c(this,R.attr.tcText),true); tvMinutes.setGravity(Gravity.CENTER);
        TextView pxBtn=stepBtn("＋");
        rM.addView(mnBtn); rM.addView(tvMinutes,new LinearLayout.LayoutParams(Ui.dp(this,68),Ui.dp(this,30))); rM.addView(pxBtn);
        card.addView(rM);

        mnBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // At 1 the minus button leaves the value at 1.
            minutes=Math.max(1,minutes-1); paint();}});
        pxBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // At 30 the plus button leaves the value at 30.
            minutes=Math.min(30,minutes+1); paint();}});

        // 密码设置
        host.addView(W.secTitle(this,"锁屏密码","4 位数字",null),secLp());
        LinearLayout pcard=W.menuBox(this);
        host.addView(pcard,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout rP=W.row(this); rP.setGravity(Gravity.CENTER_VERTICAL); W.pad(rP,this,15,14,15,14);
        LinearLayout pCol=W.col(this);
        pCol.addView(W.tv(this,"设置 / 修改锁屏密码",13.5f,Ui.c(this,R.attr.tcText),false));
        tvPinState=W.tv(this,"还没设置",10.5f,Ui.c(this,R.attr.tcTabOff),false);
        LinearLayout.LayoutParams psP=new LinearLayout.LayoutParams(-1,-2); psP.topMargin=Ui.dp(this,3);
        pCol.addView(tvPinState,psP);
        rP.addView(pCol,W.lpw(1,-2));
        rP.addView(W.tv(this,"›",15f,0xFFCFC3B2,false));
        rP.setOnClickListener(new View.OnClickListener(){public void onClick(View v){askPin();}});
        pcard.addView(rP);

        // 保存
        TextView save=W.btn(this,"保存设置",0);
        save.setTextSize(14.5f);
        LinearLayout.LayoutParams saP=new LinearLayout.LayoutParams(-1,Ui.dp(this,48));
        saP.topMargin=Ui.dp(this,18); host.addView(save,saP);
        save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){saveSettings();}});

        // 底下提示
        tvTip=W.tv(this,"",11.5f,Ui.c(this,R.attr.tcSub),false);
        tvTip.setLineSpacing(Ui.dp(this,3),1f); tvTip.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tP=new LinearLayout.LayoutParams(-1,-2); tP.topMargin=Ui.dp(this,12);
        host.addView(tvTip,tP);

        setContentView(page);
    }

    private LinearLayout.LayoutParams secLp(){
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        p.topMargin=Ui.dp(this,16); p.bottomMargin=Ui.dp(this,9); return p;
    }
    private TextView stepBtn(String t){
        TextView v=W.tv(this,t,16f,Ui.c(this,R.attr.tcSub),false);
        v.setGravity(Gravity.CENTER);
        v.setBackground(Ui.roundStroke(Ui.c(this,R.attr.tcSoft),9,1,Ui.c(this,R.attr.tcSoftLine),this));
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,32),Ui.dp(this,30)));
        v.setClickable(true); return v;
    }

    private void load(){
        new Thread(new Runnable(){public void run(){
            try{
                // Runs off the UI thread; every field write and view update below is posted back
                // with runOnUiThread.
                final JSONObject p=Api.profileGet(LockActivity.this);
                runOnUiThread(new Runnable(){public void run(){
                    // Missing keys fall back to their defaults: not allowed, disabled, 5 minutes,
                    // no PIN.
                    allowed=p.optBoolean("lock_allowed",false);
                    enabled=p.optInt("lock_enabled",0)==1;
                    enSt[0]=enabled; enTg.invalidate();
                    // lock_enabled is read as an int and only 1 counts as enabled, so 2 or a
                    // missing key gives false.
                    minutes=Math.max(1,Math.min(30,p.optInt("lock_minutes",5)));
                    pinSet=p.optBoolean("pin_set",false);
                    paint();
                    // The warning tip is only set when the admin has not allowed locking;
                    // otherwise the tip stays empty.
                    if(!allowed){
                        tvTip.setText("管理员还没开放锁屏权限。可以在「系统设置 → 离开自动锁屏」里开启后使用。");
                        tvTip.setTextColor(Ui.c(LockActivity.this,R.attr.tcWarn));
                    }
                }});
            }catch(Net.E e){ runOnUiThread(new Runnable(){public void run(){
                // On failure the fields keep their initial values, so allowed stays false and
                // saving is refused.
                tvTip.setText(e.getMessage()); }}); }
        }}).start();
    }

    private void paint(){
        tvState.setText(enabled?"已启用，离开后自动锁定":"未启用，不锁定");
        tvMinutes.setText(minutes+" 分钟");
        tvPinState.setText(pinSet?"已设置（4 位）":"还没设置");
        // The colour follows the same flag as the text: the good colour when a PIN exists, the off
        // colour when not.
        tvPinState.setTextColor(Ui.c(this,pinSet?R.attr.tcGood:R.attr.tcTabOff));
    }

    // —— 设置 4 位数字密码 ——
    private void askPin(){
        final EditText p1=pinEdit("输入 4 位数字");
        final EditText p2=pinEdit("再输一次");
        LinearLayout box=W.col(this); W.pad(box,this,20,4,20,0);
        // When a PIN already exists, a second sentence warns that changing it also needs the login
        // password.
        TextView hint=W.tv(this,"锁屏后要输这 4 位数字才能继续记账。"+(pinSet?"修改已有密码需要同时验证登录密码。":""),
            11.5f,Ui.c(this,R.attr.tcSub),false);
        hint.setLineSpacing(Ui.dp(this,3),1f); box.addView(hint,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(-1,Ui.dp(this,46));lp1.topMargin=Ui.dp(this,10);
        box.addView(p1,lp1);
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(-1,Ui.dp(this,46));lp2.topMargin=Ui.dp(this,8);
        box.addView(p2,lp2);
        AlertDialog dlg=new AlertDialog.Builder(this).setTitle(pinSet?"修改锁屏密码":"设置锁屏密码").setView(box)
            .setNegativeButton("取消",null)
            .setPositiveButton("确定",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                // Both entries are trimmed, so spaces around the digits are ignored.
                String a=p1.getText().toString().trim(), bb=p2.getText().toString().trim();
                // Exactly four digits are required: "0123" passes, while "123" and "12a4" are
                // rejected.
                if(!a.matches("\\d{4}")){ Ui.toast(LockActivity.this,"要 4 位数字"); return; }
                // The match check only runs on an input that already passed the digit check; for
                // example 1234 then 1243 is rejected.
                if(!a.equals(bb)){ Ui.toast(LockActivity.this,"两次输入不一致"); return; }
                // Nothing is sent here. The PIN waits in pendingPin, and pinSet=true lets
                // saveSettings pass its enabled-without-PIN check.
                pendingPin=a; pinSet=true; paint();
                Ui.toast(LockActivity.this,"密码已填写，记得点「保存设置」");
            }}).create();
        // The tint is applied after show, once the dialog's views have been created.
        dlg.show(); Ui.tintDialog(dlg);
    }
    private EditText pinEdit(String hint){
        EditText e=new EditText(this); e.setHint(hint);
        // Number input with the password variation, so typed digits are masked.
        e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setTextSize(16f); e.setGravity(Gravity.CENTER); e.setSingleLine(true); e.setLetterSpacing(0.4f);
        e.setBackgroundResource(R.drawable.input); return e;
    }

    private void saveSettings(){
        // Checks run in a fixed order: permission first, then a PIN if lock is enabled, then the
        // login password only when a new PIN is pending.
        if(!allowed){ Ui.toast(this,"管理员还没开放锁屏权限"); return; }
        // The PIN dialog opens instead of saving. After setting a PIN, the user has to tap save
        // again.
        if(enabled && !pinSet){ Ui.toast(this,"请先设置 4 位锁屏密码"); askPin(); return; }
        // With no new PIN, an empty login password is sent and no dialog is shown.
        if(!pendingPin.isEmpty()) askLoginPwd(); else doSave("");
    }
    private void askLoginPwd(){
        final EditText lp=new EditText(this); lp.setHint("登录密码");
        lp.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lp.setTextSize(15f); lp.setBackgroundResource(R.drawable.input);
        lp.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12));
        LinearLayout box=W.col(this); W.pad(box,this,20,4,20,0);
        box.addView(W.tv(this,"改锁屏密码要验证登录密码。",12f,Ui.c(this,R.attr.tcSub),false));
        LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(-1,Ui.dp(this,46));lp1.topMargin=Ui.dp(this,10);
        box.addView(lp,lp1);
        AlertDialog dlg=new AlertDialog.Builder(this).setTitle("验证登录密码").setView(box)
            .setNegativeButton("取消",null)
            .setPositiveButton("确定",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                // The password is passed untrimmed, exactly as typed.
                doSave(lp.getText().toString());
            }}).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
    private void doSave(final String loginPwd){
        // The status is shown before the request starts, so a slow network still gives feedback.
        tvTip.setText("正在保存…"); tvTip.setTextColor(Ui.c(this,R.attr.tcSub));
        new Thread(new Runnable(){public void run(){
            try{
                // Sends the current enabled, minutes and pendingPin values along with the given
                // login password.
                final JSONObject r=Api.lockSave(LockActivity.this,enabled,minutes,pendingPin,loginPwd);
                runOnUiThread(new Runnable(){public void run(){
                    // Clearing pendingPin means the next save skips the login-password step unless
                    // a new PIN is entered. If the reply has no pin_set, the local value is kept.
                    pendingPin=""; pinSet=r.optBoolean("pin_set",pinSet); paint();
                    tvTip.setText("已保存。网页端与大屏会按这个设置自动锁定。");
                    tvTip.setTextColor(Ui.c(LockActivity.this,R.attr.tcSub));
                    Ui.toast(LockActivity.this,"锁屏设置已保存");
                }});
            }catch(Net.E e){ runOnUiThread(new Runnable(){public void run(){
                // On failure pendingPin is kept, so a retry asks for the login password again and
                // resends the same PIN.
                tvTip.setText(e.getMessage()); tvTip.setTextColor(Ui.c(LockActivity.this,R.attr.tcWarn)); }}); }
        }}).start();
    }
}
