/*
 * Dialog asking the user to accept or refuse the privacy policy. Its text is built from three
 * string resources, and the middle one is made clickable to open the policy page. Each of the two
 * buttons reports its choice through an optional callback before dismissing the dialog. Set the
 * callback with setPrivacyPolicyCallback before the user can click, since a click with no callback
 * only closes the dialog.
 */
package cn.zenmerel.networkdebug.Navigation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.zenmerel.networkdebug.R;

public class PrivacyPolicyDialog extends Dialog {
    private Context context;
    private PrivacyPolicyCallback privacyPolicyCallback;
    TextView privacyPolicyText;
    TextView notAgreeText;
    TextView agreeText;

    public static  PrivacyPolicyDialog newInstance(Context context){
        return  new PrivacyPolicyDialog(context);
    }
    public PrivacyPolicyDialog(Context context) {
        super(context);
        // Kept for loading strings and for starting the policy activity from the clickable span.
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_dialog);
        bindView();
        showView();
        setClickListener();
    }

    private void bindView() {
        privacyPolicyText=findViewById(R.id.privacyPolicyText);
        notAgreeText=findViewById(R.id.notAgreeText);
        agreeText=findViewById(R.id.agreeText);
    }

    private void showView() {
        SpannableString spannableString=new SpannableString(context.getResources().getString(R.string.privacy_policy_center));
        // The span covers the whole middle string, from 0 to its length, so a tap on any part of
        // it opens the policy activity.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent=new Intent(context, PrivacyPolicyActivity.class);
                context.startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super sets only the text color, so the default link
                // underline is not applied.
                ds.setColor(Color.parseColor("#FF00A9CE"));
            }
        },
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicyText.append(context.getResources().getString(R.string.privacy_policy_left));
        privacyPolicyText.append(spannableString);
        privacyPolicyText.append(context.getResources().getString(R.string.privacy_policy_right));
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
        // the link would do nothing.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setClickListener() {
        notAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickResponse(false);
            }
        });
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickResponse(true);
            }
        });
    }

    /**
     * Invokes the callback, if any, with true for agree and false for refuse, then dismisses the
     * dialog in both cases.
     */
    private void clickResponse(boolean enable ) {
        if (privacyPolicyCallback != null) {
            privacyPolicyCallback.privacyPolicyEnable(enable);
        }
        closeDialog();
    }

    public void setPrivacyPolicyCallback(PrivacyPolicyCallback privacyPolicyCallback) {
        this.privacyPolicyCallback = privacyPolicyCallback;
    }

    private void closeDialog() {
        this.dismiss();
    }

    public interface PrivacyPolicyCallback{
        void privacyPolicyEnable(boolean enable);
    }

}
