/*
 * Home screen with three mode buttons, each opening a control activity for one garment type.
 * onCreateView inflates the layout and binds the buttons through init and setClickListener, which
 * must run in that order. One shared click listener picks the target activity by the clicked
 * view's id. checkDevice asks FastBle for connected devices and either opens the control screen or
 * calls checkUseable. checkUseable shows a dialog whose confirm button leads to Bluetooth
 * connection.
 */
package app.com.ems.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.com.ems.R;
import app.com.ems.activity.BluetoothConnectActivity;
import app.com.ems.activity.ControlActivity;
import app.com.ems.activity.ControlPersonalActivity;
import app.com.ems.common.Const;
import app.com.ems.common.Util;
import app.com.ems.dialog.TGSAlertDialog;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.List;

public class MainFragment extends Fragment{

    /**
     * Set from the host activity's base context in onCreateView, so it is null until the view has
     * been created.
     */
    private Context mContext;
    private Dialog mLoadingDialog;
    private View view;

    private ImageView btn_model1;
    private ImageView btn_model2;
    private ImageView btn_model3;

    private Button btn_bluetooth;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        mContext = getActivity().getBaseContext();

        mLoadingDialog = Util.getInstance().getLoadingPopup(getActivity());

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);

        // Buttons are bound and wired before the view is returned, so they respond as soon as the
        // view is shown.
        init(view);

        return view;
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks the buttons up in the inflated view; a layout without one of these ids leaves that
     * field null and makes setClickListener fail.
     */
    private void init(View view) {
        btn_model1 = (ImageView) view.findViewById(R.id.btn_mode1);
        btn_model2 = (ImageView) view.findViewById(R.id.btn_mode2);
        btn_model3 = (ImageView) view.findViewById(R.id.btn_mode3);
        btn_bluetooth = (Button) view.findViewById(R.id.btn_bluetooth);

        setClickListener();
    }

    /**
     * All three mode images share one listener, which tells them apart by view id.
     */
    private void setClickListener() {
        btn_model1.setOnClickListener(mOnClickListener);
        btn_model2.setOnClickListener(mOnClickListener);
        btn_model3.setOnClickListener(mOnClickListener);
    }

    /**
     * A fresh Intent is built in each case. An id that matches no case starts nothing.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ControlActivity.class);

            switch (v.getId()) {
                case R.id.btn_mode1:
                    // Mode 1 opens the personal control screen with SUIT_TYPE set to TYPE_PANTS.
                    // Mode 2 opens the same screen with TYPE_SUIT.
                    intent = new Intent(getActivity(), ControlPersonalActivity.class);
                    intent.putExtra(Const.SUIT_TYPE, Const.TYPE_PANTS);
                    // setFlags replaces all flags, and SINGLE_TOP reuses the activity if it is
                    // already on top of the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.btn_mode2:
                    intent = new Intent(getActivity(), ControlPersonalActivity.class);
                    intent.putExtra(Const.SUIT_TYPE, Const.TYPE_SUIT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.btn_mode3:
                    // Mode 3 opens ControlActivity with no suit type extra.
                    intent = new Intent(getActivity(), ControlActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Checks for a null list as well as an empty one before treating any device as connected.
     */
    private void checkDevice(String title) {
        List<BleDevice> connectedDevices = BleManager.getInstance().getAllConnectedDevice();
        if (connectedDevices != null && connectedDevices.size() > 0) {

            Intent intent = new Intent(getActivity(), ControlActivity.class);
            // Passes the caller's title to ControlActivity under the literal key "title".
            intent.putExtra("title", title);

            startActivity(intent);

        } else {
            checkUseable(getString(R.string.btn_mode8));
        }
    }

    /**
     * The confirm button opens BluetoothConnectActivity and cancel only dismisses the dialog.
     */
    private void checkUseable(String title) {
        TGSAlertDialog dialog = new TGSAlertDialog(getActivity());
        dialog.setMessage(getString(R.string.msg_check_no_device));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), BluetoothConnectActivity.class);
                startActivity(intent);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();

        // Button colours are set after show(), and both buttons get the same colour.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#004d40"));
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#004d40"));
    }
}
