/*
 * Lets the user pick an access mode by spinner position and, for position 1 only, a session
 * secret. On confirm it builds an AccessMode from that position and secret, passes it to
 * SessionModelCallBack, then closes. onCreate fills the spinner, loads the current mode from
 * IoCHubManager into the spinner and secret field, and only then attaches listeners, so the
 * adapter must be set before the stored mode is selected. The spinner position serves directly as
 * the mode number in both directions.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionModelDialog extends Dialog {
    Spinner sessionModelSpinner;
    EditText sessionSecret;
    Button cancel;
    Button confirm;
    private List<String> sessionModelList;
    private ArrayAdapter<String> sessionModelAdapter;
    private SessionModelCallBack sessionModelCallBack;
    private Context context;
    public static SessionModelDialog newInstance(Context context){
        return new SessionModelDialog(context);
    }

    SessionModelDialog(Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_model_layout);
        bindView();
        initVariable();
        showView();
        setClickedListener();
    }

    private void bindView() {
        sessionModelSpinner=findViewById(R.id.sessionModelSpinner);
        sessionSecret=findViewById(R.id.sessionSecret);
        cancel=findViewById(R.id.cancelBtn);
        confirm=findViewById(R.id.confirmBtn);
    }

    private void initVariable() {
        sessionModelList=new ArrayList<>();
        // List order matters: indexes 0, 1 and 2 are the mode numbers given to AccessMode and read
        // back from getMode.
        sessionModelList.add("公开模式");
        sessionModelList.add("受限模式");
        sessionModelList.add("私有模式");
        sessionModelAdapter=new ArrayAdapter<>(context, R.layout.spinner_style, sessionModelList);
        sessionModelSpinner.setAdapter(sessionModelAdapter);
    }

    private void showView(){
        AccessMode access;
        try {
            access=IoCHubManager.getAccessMode();
        } catch (IoCHubException e) {
            return;
        }
        sessionModelSpinner.setSelection(access.getMode());
        // Only mode 1 shows the stored session key and allows editing it; every other mode clears
        // and disables the field.
        if(access.getMode()==1){
            sessionSecret.setEnabled(true);
            sessionSecret.setText(access.getSessionKey());
        } else {
            sessionSecret.setEnabled(false);
            sessionSecret.setText("");
        }
    }

    private void setClickedListener() {
        sessionModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Applies the same rule as showView to the user's choice; switching away from
                // position 1 drops any typed secret.
                if(1==position){
                    sessionSecret.setEnabled(true);
                } else {
                    sessionSecret.setEnabled(false);
                    sessionSecret.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
    }

    private void confirm() {
        int modelPosition=sessionModelSpinner.getSelectedItemPosition();
        String secret=null;
        if(1==modelPosition){
            // Mode 1 needs a secret of 1 to 8 characters, so a 9-character secret is rejected and
            // the dialog stays open; other modes send a null secret.
            if(sessionSecret.getText().length()== 0 || sessionSecret.getText().length() > 8){
                ToastUtil.show(context,context.getResources().getString(R.string.session_secret_not_match));
                return;
            }
            secret=sessionSecret.getText().toString();
        }
        AccessMode accessMode=new AccessMode(modelPosition,secret);
        if(null!=sessionModelCallBack){
            sessionModelCallBack.onSetAccessMode(accessMode);
        }
        // The dialog closes after confirm even when no callback is set; cancel closes it without
        // calling the callback.
        dismiss();
    }

    public void setSessionModelCallBack(SessionModelCallBack sessionModelCallBack){
        this.sessionModelCallBack=sessionModelCallBack;
    }

    public interface SessionModelCallBack{
        void onSetAccessMode(AccessMode accessMode);
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
