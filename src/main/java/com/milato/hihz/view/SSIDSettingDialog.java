/*
 * Edits the network name and key that CameraCommand reads from and sends to the connected device.
 * onCreate inflates the layout, attaches text watchers that recheck each field on every edit, and
 * starts GetWifiInfo, which fetches the current values in the background and fills the fields. The
 * checks set field errors, and checkEncryptionKey also sets tfContinue. That flag is the only gate
 * the OK button consults before sending an update request, then a reactivate request, and
 * dismissing. mWaitingState tracks whether a request is in flight and is passed to
 * setWaitingIndicator only when it changes.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;

import java.net.URL;

public class SSIDSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * True only while the key length is 8 to 20. The SSID check never touches it.
     */
    boolean tfContinue = false;

    private boolean mWaitingState = false;
    /**
     * Whether the waiting indicator may be shown. It is passed along with mWaitingState on each
     * state change.
     */
    private boolean mWaitingVisible = false;

    EditText mSsid;
    EditText mEncryptionKey;
    TextView okButton;
    TextView cancleButton;
    URL url;
    Context context;
    /**
     * Views are created in onCreate, not here, so the view fields stay null until the dialog is
     * first shown.
     */
    public SSIDSettingDialog(Context context) {
        super(context, R.style.FloatDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssid_dialog_layout);


        mSsid = (EditText) findViewById(R.id.ssid);
        mEncryptionKey = (EditText) findViewById(R.id.password);
        okButton = (TextView) findViewById(R.id.ok_button);
        cancleButton = (TextView) findViewById(R.id.cancle_button);

        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);
        mSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSsid(mSsid);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEncryptionKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEncryptionKey(mEncryptionKey);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after the watchers are attached, so filling the fields fires them. onPostExecute
        // then rechecks both fields again.
        new GetWifiInfo().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button :

                // Both requests are started in this order: the new name and key first, then the
                // reactivate command. A null URL skips only that request. The dialog closes at
                // once without waiting for replies.
                if (tfContinue) {
                    url = CameraCommand.commandUpdateUrl(mSsid.getText().toString(),
                            mEncryptionKey.getText().toString());
                    if (url != null) {
                        new NetworkConfigurationSendRequest().execute(url);
                    }
                    url = CameraCommand.commandReactivateUrl();
                    if (url != null) {
                        new NetworkConfigurationSendRequest().execute(url);
                    }
                    dismiss();
                }
                break;
            case R.id.cancle_button :
                dismiss();
                break;
        }
    }

    private class GetWifiInfo extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            // The URL passed to execute is ignored because the task builds its own. A null URL or
            // a null reply leads to the failure toast.
            URL url = CameraCommand.commandWifiInfoUrl();
            if(url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // The reply must contain "OK". The text is split on the platform line separator;
                // a matching line without a value after "key=" leaves the field empty.
                if (result.contains("OK")) {
                    String[] lines = result.split(System.getProperty("line.separator"));

                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].contains(CameraCommand.PROPERTY_SSID)) {
                            String[] line = lines[i].split(CameraCommand.PROPERTY_SSID + "=");
                            mSsid.setText(line.length > 1 ? line[1] : "");
                        } else if (lines[i].contains(CameraCommand.PROPERTY_ENCRYPTION_KEY)) {
                            String[] line = lines[i].split(CameraCommand.PROPERTY_ENCRYPTION_KEY + "=");
                            mEncryptionKey.setText(line.length > 1 ? line[1] : "");
                        }
                    }
                }

            } else {
                if (context != null) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.message_fail_get_info), Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Rechecking after the fill makes tfContinue reflect the fetched key even when nothing
            // was filled, so OK stays blocked until a valid key is present.
            setWaitingState(false);
            checkSsid(mSsid);
            checkEncryptionKey(mEncryptionKey);
            super.onPostExecute(result);
        }
    }

    private class NetworkConfigurationSendRequest extends CameraCommand.SendRequest {

        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            setWaitingState(false);
            super.onPostExecute(result);
        }
    }

    private void setWaitingState(boolean isWaiting) {
        // Calls through only when the state actually changes, so repeated calls with the same
        // state do nothing.
        if (mWaitingState != isWaiting) {
            mWaitingState = isWaiting;
            setWaitingIndicator(mWaitingState, mWaitingVisible);
        }
    }

    private void checkSsid(EditText mSsid) {
        String ssid;

        ssid = mSsid.getText().toString();
        // Valid names are 8 to 15 characters. "abc" gets the too-short error, and sixteen
        // characters get the too-long one.
        if (ssid.length() == 0) {
            mSsid.setError(mSsid.getResources().getString(R.string.error_no_ssid));
        } else if (ssid.length() > 15) {
            mSsid.setError(mSsid.getResources().getString(R.string.error_ssid_too_long));
        } else if (ssid.length() < 8) {
            mSsid.setError(mSsid.getResources().getString(R.string.error_ssid_too_short));
        } else {
            mSsid.setError(null);
        }
    }

    private void checkEncryptionKey(EditText mEncryptionKey) {
        String encryptionKey;
        int len;

        encryptionKey = mEncryptionKey.getText().toString();
        len = encryptionKey.length();
        // Valid keys are 8 to 20 characters. For example, a 7-character key sets the too-short
        // error and clears tfContinue.
        if (len == 0) {
            mEncryptionKey.setError(mEncryptionKey.getResources().getString(R.string.error_no_key));
            tfContinue = false;
        } else if (len < 8) {
            mEncryptionKey.setError(mEncryptionKey.getResources().getString(R.string.error_key_too_short));
            tfContinue = false;
        } else if (len > 20) {
            mEncryptionKey.setError(mEncryptionKey.getResources().getString(R.string.error_key_too_long));
            tfContinue = false;
        } else {
            mEncryptionKey.setError(null);
            tfContinue = true;
        }
    }

    private void clearWaitingIndicator() {
        // Hides the indicator by recording it as not visible and sending a non-waiting state.
        mWaitingVisible = false;
        setWaitingIndicator(false, true);
    }

    private void restoreWaitingIndicator() {
        // Shows the indicator again with whatever waiting state is current.
        mWaitingVisible = true;
        setWaitingIndicator(mWaitingState, mWaitingVisible);
    }

    private void setWaitingIndicator(boolean waiting, boolean visible) {

    }
}
