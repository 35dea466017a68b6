/*
 * Builds a dialog that lists pages of channels and reports the tapped page index to VideoActivity.
 * Channels are split into consecutive pages of video_count entries, and each item names its page's
 * channels one-based.
 */
package com.selvetix.ipcam.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvetix.ipcam.R;
import com.selvetix.ipcam.VideoActivity;
import com.selvetix.ipcam.util.CommonUtils;

import java.util.ArrayList;

public class PageSelectDialogFragment extends DialogFragment {
	private static final String TAG = PageSelectDialogFragment.class.getSimpleName();

	/**
	 * Zero-based channel numbers in display order; one is added when labelling.
	 */
	private ArrayList<Integer> mChannelSequence;
	private int mVideoCount;

	public static PageSelectDialogFragment newInstance(ArrayList<Integer> channelSequence, int videoCount) {
		final PageSelectDialogFragment instance = new PageSelectDialogFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("channel_sequence", channelSequence);
		args.putInt("video_count", videoCount);
		instance.setArguments(args);

		return instance;
	}

	public static String getFragmentTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();

		mChannelSequence = args.getIntegerArrayList("channel_sequence");
		mVideoCount = args.getInt("video_count", 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int count = getTotalPage();
		final CharSequence[] items = new CharSequence[count];

		final int sequenceSize = mChannelSequence.size();

		int startIndex, endIndex, j;
		// Example: sequence [0,1,2,3,4] with 2 videos per page gives three items: channel 1 then
		// 02, channel 3 then 04, and channel 5 alone, since the inner loop stops at the end of the
		// sequence on a short last page.
		for (int i = 0; i < count; i++) {
			startIndex = i * mVideoCount;
			endIndex = startIndex + mVideoCount;

			if (startIndex < sequenceSize) {
				// The first channel uses the event_channel string, later ones only a two-digit
				// number.
				StringBuilder sb = new StringBuilder(getString(R.string.event_channel, mChannelSequence.get(startIndex) + 1));

				for (j = startIndex + 1; j < endIndex; j++) {
					if (j < sequenceSize) {
						sb.append(", ").append(CommonUtils.formatTwoDigitNumber(mChannelSequence.get(j) + 1));
					} else {
						break;
					}
				}

				items[i] = sb.toString();
			}
		}

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_select_page)
				.setItems(items, mOnItemSelectListener)
				.create();

		return dialog;
	}

	/**
	 * The list index is the page number passed to VideoActivity.pageSelected, so the hosting
	 * activity must be a VideoActivity.
	 */
	private DialogInterface.OnClickListener mOnItemSelectListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((VideoActivity) getActivity()).pageSelected(which);

					dialog.dismiss();
				}
	};

	/**
	 * Rounds the page count up: 5 channels at 2 per page give 2 full pages plus 1 for the
	 * remainder, so 3.
	 */
	private int getTotalPage() {
		final int count = mChannelSequence.size();
		final int remainder = count % mVideoCount;
		final int totalPage = count / mVideoCount;

		return remainder > 0 ? totalPage + 1 : totalPage;
	}
}
