/*
 * Offers a list of the camera's channels other than the one being shown, and hands the picked
 * channel id to the hosting VideoActivity. newInstance stores the arguments and onCreate reads
 * them. onCreateDialog builds the labels and the id mapping that the click listener relies on.
 */
package com.selvetix.ipcam.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvetix.ipcam.R;
import com.selvetix.ipcam.VideoActivity;
import com.selvetix.ipcam.model.CameraRecord;

/**
 * Channel Select Dialog
 */
public class ChannelSelectDialogFragment extends DialogFragment {

    private static final String TAG = ChannelSelectDialogFragment.class.getSimpleName();

    private CameraRecord mCameraRecord;

    private int[] mChannelIds;
    private int mSelectedChannelId;

    public static ChannelSelectDialogFragment newInstance(CameraRecord cameraRecord, int channelId){
        ChannelSelectDialogFragment channelSelectDialogFragment = new ChannelSelectDialogFragment();
        Bundle bundle = new Bundle();
        // Values go through the fragment's arguments so they are still there when the system
        // recreates the fragment.
        bundle.putSerializable("device", cameraRecord);
        bundle.putInt("channel_id", channelId);
        channelSelectDialogFragment.setArguments(bundle);
        return channelSelectDialogFragment;
    }

    public static String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mCameraRecord = (CameraRecord)bundle.getSerializable("device");
        mSelectedChannelId = bundle.getInt("channel_id");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int channelCount = mCameraRecord.getTotalChannel();
        int displayIndex = 0;
        // Both arrays have one slot fewer than the channel count because the selected channel is
        // left out. With 4 channels and channel 1 selected, ids 0, 2 and 3 fill positions 0, 1 and
        // 2, labelled with 1-based numbers. The selected id must lie between 0 and count - 1 for
        // the arrays to fill exactly.
        CharSequence[] channels = new CharSequence[channelCount - 1];
        mChannelIds = new int[channelCount - 1];
        for(int channelId = 0; channelId < channelCount; channelId++){
            if(channelId != mSelectedChannelId) {
                channels[displayIndex] = getString(R.string.event_channel, channelId + 1);
                mChannelIds[displayIndex] = channelId;
                displayIndex++;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_select_channel)
                .setItems(channels, mOnItemSelectListener)
                .create();
    }

    /**
     * which is the tapped row's position, and mChannelIds maps it back to a channel id. The host
     * activity must be a VideoActivity for the cast to succeed.
     */
    private DialogInterface.OnClickListener mOnItemSelectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((VideoActivity)getActivity()).reorderToChannel(mChannelIds[which]);
            dialog.dismiss();
        }
    };
}
