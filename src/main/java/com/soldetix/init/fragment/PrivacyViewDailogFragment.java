/*
 * Shows a consent dialog that cannot be cancelled. Its message embeds links to the user agreement
 * and privacy policy URLs from GdInit, and below it sits an optional list of lines. The caller
 * sets a callback before showing the dialog. Agree reports 1 and dismisses; disagree reports 0 and
 * leaves the dialog open for the caller to handle.
 */
package com.soldetix.init.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdario.dysdk.R;
import com.soldetix.init.GdInit;
import com.soldetix.init.utils.FcmCallbackListener;

public class PrivacyViewDailogFragment extends DialogFragment implements View.OnClickListener {
    private FcmCallbackListener callbackListener;

    public void setCallback(FcmCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }
        // Back and outside touches cannot close it, so the two buttons are the only exits.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dysdk_privacy_view, container, false);
        TextView msgText = view.findViewById(R.id.dysdk_privacy_msg);
        // The links are built as HTML anchors and passed as format arguments into the message
        // string; LinkMovementMethod then makes them tappable.
        String agreement = "<a href=\"" + GdInit.privacyUseragreement + "\">" + getString(R.string.dysdk_privacy_agreement) + "</a>";
        String policy = "<a href=\"" + GdInit.privacyPrivacypolicy + "\">" + getString(R.string.dysdk_privacy_policy) + "</a>";
        msgText.setText(Html.fromHtml(getString(R.string.dysdk_privacy_msg, agreement, policy)));
        msgText.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout listBox = view.findViewById(R.id.dysdk_privacy_list);
        Bundle data = getArguments();
        // The "showList" argument is split on "@@@@": "A@@@@B" becomes two rows, A and B. Without
        // the argument the list box stays empty.
        if (data != null && data.getString("showList") != null) {
            for (String item : data.getString("showList").split("@@@@")) {
                TextView itemText = new TextView(getActivity());
                itemText.setText(item);
                itemText.setTextColor(getResources().getColor(R.color.dysdk_privacy_text));
                listBox.addView(itemText);
            }
        }
        view.findViewById(R.id.dysdk_privacy_agree).setOnClickListener(this);
        view.findViewById(R.id.dysdk_privacy_disagree).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dysdk_privacy_agree) {
            // callbackListener must be set before a button is tapped, or this throws a
            // NullPointerException.
            callbackListener.callback(1);
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.dysdk_privacy_disagree) {
            // Disagree does not dismiss; whatever happens next is left to the callback.
            callbackListener.callback(0);
        }
    }
}
