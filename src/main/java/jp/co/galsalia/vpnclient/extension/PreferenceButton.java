/*
 * Preference that wraps a button from its bound row view and forwards events to two optional
 * callbacks. On every bind, the button field is refreshed from the view, then the bind callback
 * runs and the click handler is attached, so the bind callback can already change the button text.
 */
package jp.co.galsalia.vpnclient.extension;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import jp.co.galsalia.vpnclient.standalone.R;

public class PreferenceButton extends Preference implements View.OnClickListener {

    public interface BindListener {
        void onBind();
    }

    public interface ClickListener {
        void onClick();
    }

    /**
     * Null until the first bind and replaced on each rebind, so setButtonText called before
     * binding does nothing.
     */
    public Button button;
    public BindListener bindListener;
    public ClickListener clickListener;

    public PreferenceButton(Context context) {
        super(context);
    }

    public PreferenceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBindListener(BindListener listener) { bindListener = listener; }
    public void setClickListener(ClickListener listener) {clickListener = listener; }

    public void setButtonText(String text) {
        if(button != null) { button.setText(text); }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Assigned before onBind runs so that the callback sees the button of the current view.
        button = view.findViewById(R.id.preferenceButton);
        // The button only reacts to clicks once a bind listener is set
        if(bindListener != null) {
            bindListener.onBind();
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(clickListener != null) {
            clickListener.onClick();
        }
    }

}
