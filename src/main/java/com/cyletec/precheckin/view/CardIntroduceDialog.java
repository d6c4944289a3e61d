/*
 * A title-less dialog whose title and message are chosen from the card type kept in its arguments;
 * getInstance stores that type, onViewCreated reads it to fill the texts, and the OK button only
 * dismisses the dialog.
 */
package com.cyletec.precheckin.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cyletec.precheckin.R;

/**
 * Explains the pre-check-in cards the first time the list shows them: the user's own card, or
 * friends' cards. The callers decide when through the shown-once flags of HangUtil.
 */
public class CardIntroduceDialog extends DialogFragment implements View.OnClickListener {
    public static final int CARD_INTRODUCE_TYPE_ME = 1;
    public static final int CARD_INTRODUCE_TYPE_FRIEND = 2;

    private static final String KEY_CARD_INTRODUCE_TYPE = "cardIntroduceType";

    /**
     * Keeping the type in the arguments Bundle rather than a field lets it survive the fragment
     * being recreated, since Android restores arguments with the fragment.
     */
    public static CardIntroduceDialog getInstance(int cardIntroduceType) {
        CardIntroduceDialog cardIntroduceDialog = new CardIntroduceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CARD_INTRODUCE_TYPE, cardIntroduceType);
        cardIntroduceDialog.setArguments(bundle);
        return cardIntroduceDialog;
    }

    /**
     * Runs before the dialog's content view is set, which requestFeature needs; requesting the
     * feature after content is added throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turn off title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.dialog_card_introduce, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.card_introduce_title);
        TextView message = (TextView) view.findViewById(R.id.card_introduce_message);
        // Arguments must have been set, as getInstance does; any type other than
        // CARD_INTRODUCE_TYPE_ME, such as 2 or 0, shows the friend texts.
        if (getArguments().getInt(KEY_CARD_INTRODUCE_TYPE) == CARD_INTRODUCE_TYPE_ME) {
            title.setText(R.string.card_introduce_me_title);
            message.setText(R.string.card_introduce_me_message);
        } else {
            title.setText(R.string.card_introduce_friend_title);
            message.setText(R.string.card_introduce_friend_message);
        }
        view.findViewById(R.id.card_introduce_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing is the only effect; no result goes back to the caller.
        dismiss();
    }
}
