/*
 * Shows a settings row with a title, a summary and a button. Each time the row is bound, the views
 * are looked up again, the preference's title and summary are copied into them, and the bind
 * listener is called. Button clicks are then passed to the click listener.
 */
package jp.co.galsalia.vpnclient.extension;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.galsalia.vpnclient.standalone.R;

public class MyButtonPreference extends Preference implements View.OnClickListener {

    /**
     * Called after each bind. Only when it is set does the button get its click handler.
     */
    public BindListener bindListener;
    public ClickListener clickListener;
    public TextView titleView;
    public TextView summaryView;
    /**
     * Replaced on every bind. Until the first bind it is null, and the setters below do nothing.
     */
    public Button button;

    public interface BindListener {
        void onBound();
    }
    public interface ClickListener {
        void onPressed();
    }

    public MyButtonPreference(Context context) {
        super(context);
    }

    public MyButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButtonPreference(Context context, AttributeSet attrs, int default_style) {
        super(context, attrs, default_style);
    }

    public void setButtonText(String text) {
        if(button != null) {
            button.setText(text);
        }
    }

    public void setButtonEnabled(boolean enabled) {
        if(button != null) {
            button.setEnabled(enabled);
        }
    }

    public void setSummaryText(String text) {
        if(summaryView != null) {
            summaryView.setText(text);
        }
    }

    public void setTitleText(String text) {
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    public void setBindListener(BindListener listener) {
        bindListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // ビューを取得

        titleView = view.findViewById(R.id.button_pref_title);
        summaryView = view.findViewById(R.id.button_pref_summary);
        button = view.findViewById(R.id.button_pref_button);
        // The row uses its own ids, so the title and summary are put in here.
        if(getTitle() != null) {
            setTitleText(String.valueOf(getTitle()));
        }
        if(getSummary() != null) {
            setSummaryText(String.valueOf(getSummary()));
        }

        // イベントハンドラを設定
        if(bindListener != null) {
            // Called after the title and summary are filled, so the listener can change the
            // button. The click handler is attached only in this branch.
            bindListener.onBound();
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing when no click listener is set.
        if(clickListener != null) {
            clickListener.onPressed();
        }
    }
}
