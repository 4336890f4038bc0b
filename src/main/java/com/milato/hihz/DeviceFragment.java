/*
 * Shows whether the phone is joined to the camera's Wi-Fi and starts the live preview. Connection
 * is probed by GetTimeStamp on resume, when the tab becomes visible and when onChange reports
 * CONNECTED; its reply feeds setConnectedState, which records MainActivity.isConnected, relabels
 * the texts and rebinds connectBtns to either preview or open Wi-Fi settings. Preview runs
 * GetRTPS_AV1, which asks the camera which RTSP stream it offers, builds the stream URL and hands
 * it to PreviewActivity, retrying when no reply comes. EventBus and the broadcast receiver are
 * registered in onCreateView and released in onDestroyView. isConnect marks a trip to Wi-Fi
 * settings so that the ONRESTART event posts UPDATEDATA once.
 */
package com.milato.hihz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Type;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.utils.EventBusTag;
import com.milato.hihz.utils.MyBroadcastReceiver;
import com.milato.hihz.utils.SPUtils;

import java.net.URL;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class DeviceFragment extends Fragment implements MainActivity.NetWorkStateChangeListener {
    TextView connectStateTv;
    TextView connectStateTvs;
    ProgressBar progressBar;
    Button previewBtn;
    Button connectBtns;
    Button connectBtn;
    String connected;
    String disconnected;
    ImageView helpImage;
    MyBroadcastReceiver mMyBroadcastReceiver = null;
    private IntentFilter filter = null;
    private WifiP2pManager manager = null;
    private boolean isConnect = false;
    /**
     * Retry counter shared by chained GetRTPS_AV1 tasks. It is reset to 0 only when the retries
     * run out.
     */
    private int sendCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView; registering twice without it would deliver
        // events twice.
        EventBus.getDefault().register(this);
        View view = null;
        // An app label starting with "GACT" selects device_fragments, and any other label selects
        // device_fragment. Both layouts must contain every id that initview looks up, because the
        // results are used without null checks.
        if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("GACT")) {
            view = inflater.inflate(R.layout.device_fragment, null);
        } else {
            view = inflater.inflate(R.layout.device_fragments, null);
        }
        initview(view);
        connected = getResources().getString(R.string.connected);
        disconnected = getResources().getString(R.string.disconnected);
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //链接状态改变的广播
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); //设备状态改变
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION); // P2P peers改变
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION); // 连接状态改变
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION); // 设备配置信息改变
        // Registered here and unregistered in onDestroyView. The two must stay paired, or the receiver
        // leaks or unregistering throws.
        getActivity().registerReceiver(mMyBroadcastReceiver, filter);
        /***
         * 获取WiFi P2P Manager,Wifi P2P API主要是通过这个类来实现的
         *
         */
        manager = (WifiP2pManager) getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        return view;
    }

    private void initview(View view) {
        progressBar = view.findViewById(R.id.setting_pb);
        previewBtn = view.findViewById(R.id.setting_btn_preview);
        connectBtns = view.findViewById(R.id.setting_btn_previews);
        previewBtn.setOnClickListener(new View.OnClickListener() {

                                          @Override
                                          public void onClick(View view) {
                                              previewBtn.setEnabled(false);
                                              // The button stays disabled until the request chain
                                              // ends. It is re-enabled on a parse failure, an
                                              // unknown stream type, or after the retries give up.
                                              new GetRTPS_AV1().execute();
                                          }

                                      }
        );

        connectBtn = view.findViewById(R.id.setting_btn_connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {

                                          @Override
                                          public void onClick(View view) {
                                              // Set before leaving for Wi-Fi settings so that
                                              // onRestart can tell that the user went there from
                                              // this screen.
                                              isConnect = true;
                                              Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                              startActivity(intent);
                                          }

                                      }
        );


        connectStateTv = view.findViewById(R.id.connect_state);
        connectStateTvs = view.findViewById(R.id.connect_states);
        helpImage = view.findViewById(R.id.setting_info);

        helpImage.setOnClickListener(new View.OnClickListener() {

                                         @Override
                                         public void onClick(View view) {
                                             Intent intent = new Intent(getActivity(), UserTipsActivity.class);
                                             startActivity(intent);

                                         }

                                     }
        );


    }

    /**
     * Posts UPDATEDATA only once per trip to the Wi-Fi settings, because the flag is cleared
     * before posting.
     */
    @Subscriber(tag = EventBusTag.ONRESTART)
    public void onRestart(String bb) {
        if (isConnect) {
            isConnect = false;
            EventBus.getDefault().post("", EventBusTag.UPDATEDATA);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (mMyBroadcastReceiver != null)
            getActivity().unregisterReceiver(mMyBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is probed only when Wi-Fi is connected, so the shown state is not refreshed
        // on other networks.
        if (NetworkUtils.isWifiConnect()) new GetTimeStamp().execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Shows the last known state at once, and the probe below then corrects it.
            setConnectedState(MainActivity.isConnected);
            if (NetworkUtils.isWifiConnect()) new GetTimeStamp().execute();
        }
    }

    @Override
    public void onChange(NetworkInfo.State state) {
        // CONNECTED re-probes the camera instead of assuming it is reachable, and DISCONNECTED
        // marks the state at once. Other states are ignored.
        if (state == NetworkInfo.State.CONNECTED) {
            new GetTimeStamp().execute();
        }
        if (state == NetworkInfo.State.DISCONNECTED) {
            setConnectedState(false);
        }
    }

    private void setConnectedState(final boolean isConnected) {
        // The shared static flag is written before the activity check, so the state is recorded
        // even when the fragment is detached and its views are not updated.
        MainActivity.isConnected = isConnected;
        {
            if (getActivity() == null)
                return;
            // Posting to the UI thread lets callers on any thread use this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectStateTv.setText(MainActivity.isConnected ? connected : disconnected);
                    connectStateTvs.setText(MainActivity.isConnected ? getResources().getText(R.string.network_jlywljs) : getResources().getText(R.string.network_jlywlj));
                    connectBtns.setText(MainActivity.isConnected ? getResources().getText(R.string.camera_previews) : getResources().getText(R.string.network_configurations));
                    if (MainActivity.isConnected) {
                        // Each call replaces the previous listener, so the same button previews
                        // when connected and opens Wi-Fi settings when not.
                        connectBtns.setOnClickListener(new View.OnClickListener() {

                                                           @Override
                                                           public void onClick(View view) {
                                                               // Disables previewBtn, not the tapped button; only
                                                               // previewBtn is re-enabled when the task ends.
                                                               previewBtn.setEnabled(false);
                                                               new GetRTPS_AV1().execute();
                                                           }

                                                       }
                        );
                    } else {
                        connectBtns.setOnClickListener(new View.OnClickListener() {

                                                           @Override
                                                           public void onClick(View view) {
                                                               isConnect = true;
                                                               Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                                               startActivity(intent);
                                                           }

                                                       }
                        );
                    }
                }
            });
        }
    }

    /**
     * Asks the camera for its RTSP stream setting and opens PreviewActivity with the matching
     * stream URL. When no reply comes, it chains a new instance of itself.
     */
    private class GetRTPS_AV1 extends AsyncTask<URL, Integer, String> {

        String targetIP;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the request, and used later to build every stream URL.
            targetIP = CameraCommand.getCameraIp();
        }

        @Override
        protected String doInBackground(URL... urls) {
            // A null URL gives a null result, which takes the retry path in onPostExecute.
            URL url = CameraCommand.commandQueryAV1Url();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // This default is replaced in every case that launches the preview.
            String mjpegLiveStream = "http://" + targetIP + "/cgi-bin/liveMJPEG";
            if (result != null) {
                try {
                    String s = result.split("Camera.Preview.RTSP.av=")[1].split(System.getProperty("line.separator"))[0];
                    int index = Integer.parseInt(s);
                    switch (index) {
                        case 1:
                            mjpegLiveStream = "rtsp://" + targetIP + "/liveRTSP/av1";
                            break;
                        case 2:
                            mjpegLiveStream = "rtsp://" + targetIP + "/liveRTSP/v1";
                            break;
                        case 3:
                            mjpegLiveStream = "rtsp://" + targetIP + "/liveRTSP/av2";
                            break;
                        case 4:
                            mjpegLiveStream = "rtsp://" + targetIP + "/liveRTSP/av4";
                            break;
                    }
                    // A number outside 1 to 4 starts nothing and only re-enables the button.
                    if (index == 1 || index == 2 || index == 3 || index == 4) {
                        Intent tIntent = new Intent(getActivity(), PreviewActivity.class);
                        tIntent.putExtra("url", mjpegLiveStream);
                        startActivity(tIntent);
                        // Finishes the hosting activity, so leaving the preview does not return to
                        // this screen.
                        getActivity().finish();
                    } else {
                        previewBtn.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    previewBtn.setEnabled(true);
                }
            } else {
                // Trace: failures leave sendCount at 1, 2 and 3 and each starts a new request; the
                // fourth failure finds 3 < 3 false. That makes four requests in all before the
                // toast.
                if (sendCount++ < 3) {
                    new GetRTPS_AV1().execute();
                } else {
                    sendCount = 0;
                    previewBtn.setEnabled(true);
                    Toast.makeText(getActivity(), disconnected, Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Requests the camera's timestamp reply, which both proves the connection and supplies the
     * time and mode data.
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... urls) {
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply counts as connected only if it contains both "OK" and "MJPEG.TimeStamp".
            // Anything else, including null, falls to the disconnected branch.
            if (result != null && result.contains("OK") && result.contains("MJPEG.TimeStamp")) {
                setConnectedState(true);
                DVRHelper.syncCameraTime(result);
                String[] lines = result.split(System.getProperty("line.separator"));
                String dvrMode = null;
                for (String line : lines) {
                    // Matches "mode" case-insensitively and keeps the first such line that splits
                    // on '=' into exactly two parts. For example, "X.Mode = 2" gives "2", while a
                    // line with two '=' signs is skipped and the search goes on.
                    if (line.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                        String[] parts = line.trim().split("=");
                        if (parts.length == 2) {
                            dvrMode = parts[1].trim();
                            break;
                        }
                    }
                }
                Log.e("android", "dvrMode=" + dvrMode);
                // Any non-empty mode value stores the GACT device type. Without one, the stored
                // device_type is left unchanged.
                if (!TextUtils.isEmpty(dvrMode)) {
                    SPUtils.put(getContext(), "device_type", Type.DeviceType.GACT.getVal());
                }
            } else {
                setConnectedState(false);
            }

        }

    }
}
