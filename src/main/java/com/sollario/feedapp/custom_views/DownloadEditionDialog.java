/*
 * Shows a yes/no panel asking whether an edition should be downloaded when it is read, with a
 * switch for remembering the choice. Each constructor inflates the layout, wires the listeners and
 * replaces the default texts with any non-empty strings from the Language singleton. Tapping
 * either button sends editionGuid, the choice and the remember flag to Flutter as
 * "downloadOnReadChanged" over ReaderPluginLauncher.channel. It then hides the view and clears the
 * static flag in ReaderPluginLauncher. setEditionGuid must be called before a tap, or the map
 * carries a null guid.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.language.Language;

import java.util.HashMap;
import java.util.Map;

public class DownloadEditionDialog extends FrameLayout {

    private Context mContext;
    private View rootView;
    private TextView tvTitle,tvDesc, tvYes,tvNo, tvRememberDecision;
    private SwitchCompat switchButton;
    /**
     * shouldRemember starts true and changes only when the switch fires its change listener, so a
     * tap made without touching the switch reports true.
     */
    private boolean shouldDownload = false, shouldRemember = true;
    /**
     * Stays null until setEditionGuid is called; it is read only when a button is tapped.
     */
    private String editionGuid;

    public DownloadEditionDialog(Context context) {
        super(context);
        init(context);
    }

    public DownloadEditionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownloadEditionDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DownloadEditionDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        initView();
    }

    public void setEditionGuid(String editionGuid){
        this.editionGuid = editionGuid;
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent but attachToRoot false applies the layout params without
        // attaching, which is why the view is added explicitly at the end of initView.
        rootView = inflater.inflate(R.layout.layout_custom_download_view, this, false);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvDesc = rootView.findViewById(R.id.tvDesc);
        tvYes = rootView.findViewById(R.id.tvYes);
        tvNo = rootView.findViewById(R.id.tvNo);
        tvRememberDecision = rootView.findViewById(R.id.tvRememberDecision);
        switchButton = rootView.findViewById(R.id.switchButton);

        tvYes.setOnClickListener(view -> {shouldDownload = true; flutterChannelCallback();});
        tvNo.setOnClickListener(view -> {shouldDownload = false; flutterChannelCallback();});
        switchButton.setOnCheckedChangeListener((compoundButton, checked) -> {
            shouldRemember = checked;
        });

        setupLanguageTranslations();
        // The inflated view has no parent yet, so getRootView returns rootView itself.
        addView(rootView.getRootView());
    }

    /**
     * Each string replaces the layout text only when it is non-empty. With a null instance every
     * text keeps its layout default.
     */
    private void setupLanguageTranslations(){
        Language instance = Language.getInstance();
        if(instance!=null){
            if(!TextUtils.isEmpty(instance.downloadEditionTitle)){
                tvTitle.setText(instance.downloadEditionTitle);
            }
            if(!TextUtils.isEmpty(instance.downloadEditionDesc)){
                tvDesc.setText(instance.downloadEditionDesc);
            }
            if(!TextUtils.isEmpty(instance.yesPlease)){
                tvYes.setText(instance.yesPlease);
            }
            if(!TextUtils.isEmpty(instance.noThanks)){
                tvNo.setText(instance.noThanks);
            }
            if(!TextUtils.isEmpty(instance.rememberDecision)){
                tvRememberDecision.setText(instance.rememberDecision);
            }
        }
    }

    /**
     * The reply goes out before the view hides, and clearing the static flag afterwards stops the
     * dialogue from being shown again while it stays false.
     */
    private void flutterChannelCallback(){
        Map<String, Object> returnParams = new HashMap<>();
        returnParams.put("editionGuid", editionGuid);
        returnParams.put("shouldDownloadOnRead", shouldDownload);
        returnParams.put("shouldRemember", shouldRemember);
        ReaderPluginLauncher.channel.invokeMethod("downloadOnReadChanged", returnParams);
        setVisibility(View.GONE);
        ReaderPluginLauncher.shouldShowDownloadOnReadDialogue = false;
    }
}
