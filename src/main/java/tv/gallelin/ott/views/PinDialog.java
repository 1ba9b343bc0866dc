/*
 * Shows a full-screen PIN entry dialog over the player activity and checks a four-digit PIN typed
 * on either a remote or a soft keyboard. Remote keys arrive through onKey and fill the visible pin
 * view directly. Soft-keyboard input goes into a hidden digit-only EditText, and the text watcher
 * mirrors it into the same view. Four digits either check the PIN for the unlock-all flow or hand
 * the pin view to the list adapter's OK handler. In both cases the dialog then closes.
 */
package tv.gallelin.ott.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.adapters.ExoPlayerListAdapter;
import tv.gallelin.ott.adapters.LetterSpacingTextView;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.Util;

public class PinDialog implements View.OnKeyListener, TextWatcher, View.OnTouchListener
{

    /**
     * Used to build the dialog and to look up system services; activity below is used for the PIN
     * check and channel changes.
     */
    private tv.gallelin.ott.activities.MainExoPlayerActivity context;
    private tv.gallelin.ott.adapters.ExoPlayerListAdapter adapter;
    private Dialog dialog;
    /**
     * Holds digits at even indexes 0, 2, 4 and 6, with '_' marking an empty slot; both input paths
     * read and write only these indexes.
     */
    private LetterSpacingTextView pin;
    private boolean channelLock;

    private String messageHeader;
    private String messageHeaderChannel;
    private boolean isLock;
    private MainExoPlayerActivity activity;
    private EPGChannel channel;
    private EPGEvent currentEvent;
    private EditText current_hidden_pin;
    private ExoPlayerListAdapter.ViewHolder holder;
    /**
     * When true, a correct PIN unlocks all channels through the activity instead of going to the
     * adapter.
     */
    private boolean isUnLockAll;

    public PinDialog( tv.gallelin.ott.activities.MainExoPlayerActivity context)
    {
        this.context = context;

    }

    /**
     * Must run before any listener fires, since it creates the dialog and every view field those
     * listeners use. Both header strings must be non-null because isEmpty is called on them. An
     * empty header hides its TextView.
     */
    public void init(EPGChannel channel,EPGEvent currentEvent, String messageHeader, String messageHeaderChannel, MainExoPlayerActivity activity, final tv.gallelin.ott.adapters.ExoPlayerListAdapter adapter, ExoPlayerListAdapter.ViewHolder holder, final boolean channelLock, final boolean isLock ,final boolean isUnLockAll)
    {

        this.channel = channel;
        this.messageHeader = messageHeader;
        this.messageHeaderChannel = messageHeaderChannel;
        this.isLock = isLock;
        this.channelLock = channelLock;
        this.isUnLockAll = isUnLockAll;
        this.activity = activity;
        this.currentEvent = currentEvent;
        this.adapter = adapter;
        this.holder = holder;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.enter_pin_buttons_layout);
        // The on-screen buttons stay hidden, so input comes only from keys or the soft keyboard.
        layout.setVisibility(View.GONE);
        final TextView header = (TextView) dialog.findViewById(R.id.header);
        header.setVisibility(messageHeader != "" && !messageHeader.isEmpty() ? View.VISIBLE : View.GONE);
        header.setText(messageHeader != "" && !messageHeader.isEmpty() ? messageHeader : "");

        final TextView headerChannel = (TextView) dialog.findViewById(R.id.header_channel);
        headerChannel.setVisibility(messageHeaderChannel != "" && !messageHeaderChannel.isEmpty() ? View.VISIBLE : View.GONE);
        headerChannel.setText(messageHeaderChannel != "" && !messageHeaderChannel.isEmpty() ? messageHeaderChannel : "");

        pin = (LetterSpacingTextView) dialog.findViewById(R.id.pin);
        pin.setLetterSpacing(15.0F);
        current_hidden_pin = (EditText) dialog.findViewById(R.id.current_hidden_pin);
        InputFilter inputFilterNumeric = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Return only numeric characters
                return source.toString().replaceAll("\\D", "");
            }
        };

        // The filter strips every non-digit from each insert, so pasted "1a2" arrives as "12".
        current_hidden_pin.setFilters(new InputFilter[] { inputFilterNumeric });
        current_hidden_pin.addTextChangedListener(this);
        pin.setOnKeyListener(this);
        current_hidden_pin.setOnKeyListener(this);
        pin.setOnTouchListener(this);
        // Focus starts on the pin view so remote keys reach onKey first.
        pin.requestFocus();
        // The dialog is shown only while the activity is alive, because showing a dialog needs a
        // live activity window.
        if (dialog != null && context != null && context instanceof Activity && !context.isFinishing())
        {
            dialog.show();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

        // Each length writes only the newest digit into its slot, using index 2*(length-1): typing
        // "57" puts '5' at 0, then '7' at 2.
        if (pin != null && s.length() > 0 && s.toString().matches("\\d+")) {
            StringBuilder builder = new StringBuilder(pin.getText().toString());
            if(s.length() == 1) {
                builder.setCharAt(0, s.charAt(0));
            }

            else if(s.length() == 2) {
                builder.setCharAt(2, s.charAt(1));
            }

            else if(s.length() == 3) {
                builder.setCharAt(4, s.charAt(2));
            }

            else if(s.length() == 4) {
                builder.setCharAt(6, s.charAt(3));
                pin.setText(builder.toString());
            }

            pin.setText(builder.toString());
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Keeps the cursor at the end so each new digit is appended and the length-based slot
        // mapping holds.
        current_hidden_pin.setSelection(current_hidden_pin.getText().length());
        if(s.length() == 4) {

            // Four characters means the PIN is complete, so the keyboard is closed before checking
            // it.
            hideSoftKeyboard(current_hidden_pin);

            StringBuilder builder = new StringBuilder(pin.getText().toString());
            if(isUnLockAll){

                // The PIN is read from the pin view, which the watcher filled, not from the hidden
                // field.
                if (Util.isCorrectPin(activity, builder.toString())) {
                    if (dialog != null)
                        dialog.dismiss();
                    // After a correct PIN the activity switches to the channel and then opens its
                    // unlock-all dialog.
                    activity.changeChannelByPin(channel, currentEvent, 0, false, null);
                    activity.getUnlockAllChannelsDialog();
                }
                else{
                    Toast.makeText(activity, R.string.wrong_pin, Toast.LENGTH_LONG).show();
                }
            }
            else{

                if(adapter != null && holder != null){
                    adapter.clickOkButton(isLock, pin, channel, currentEvent, channelLock, holder);

                }

            }

            // Whichever branch ran, the dialog closes here, so a wrong PIN also ends the dialog
            // after its toast.
            if (dialog != null)
                dialog.dismiss();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key-up and other non-down actions are consumed
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Handling only ACTION_DOWN makes each press count once; consuming the up event keeps
            // it from reaching other handlers.
            return true;
        }

        StringBuilder builder = new StringBuilder(pin.getText().toString());
        // Digits are matched by their display label, so any key that prints 0 to 9 counts, whether
        // from the number row or a remote.
        if (String.valueOf(event.getDisplayLabel()).equals("0") ||
                String.valueOf(event.getDisplayLabel()).equals("1") ||
                String.valueOf(event.getDisplayLabel()).equals("2") ||
                String.valueOf(event.getDisplayLabel()).equals("3") ||
                String.valueOf(event.getDisplayLabel()).equals("4") ||
                String.valueOf(event.getDisplayLabel()).equals("5") ||
                String.valueOf(event.getDisplayLabel()).equals("6") ||
                String.valueOf(event.getDisplayLabel()).equals("7") ||
                String.valueOf(event.getDisplayLabel()).equals("8") ||
                String.valueOf(event.getDisplayLabel()).equals("9")) {


            char digit = event.getDisplayLabel();
            // The digit goes into the first empty slot from the left. With "1_2_" in slots 0, 2, 4
            // and 6, the next digit fills slot 4. With every slot full, nothing changes.
            if (builder.charAt(0) == '_')
                builder.setCharAt(0, digit);
            else if (builder.charAt(2) == '_')
                builder.setCharAt(2, digit);
            else if (builder.charAt(4) == '_')
                builder.setCharAt(4, digit);
            else if (builder.charAt(6) == '_') {
                builder.setCharAt(6, digit);
                // The text is set before the check because the pin view itself is passed to the
                // check and to the adapter.
                pin.setText(builder.toString());
                hideSoftKeyboard(current_hidden_pin);
                if (isUnLockAll) {

                    if (Util.isCorrectPin(activity, builder.toString())) {
                        if (dialog != null)
                            dialog.dismiss();
                        activity.changeChannelByPin(channel, currentEvent, 0, false, null);
                        activity.getUnlockAllChannelsDialog();
                    } else {
                        Toast.makeText(activity, R.string.wrong_pin, Toast.LENGTH_LONG).show();
                    }
                }
                else{

                    if(adapter != null){
                        // Unlike the text-watcher path, a null holder still reaches the adapter
                        // here.
                        adapter.clickOkButton(isLock, pin, channel, currentEvent, channelLock, holder);
                    }

                }

                if (dialog != null)
                    dialog.dismiss();

            }
            pin.setText(builder.toString());
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

            // Delete clears the rightmost filled slot. With slots 0, 2 and 4 filled, slot 4
            // becomes '_'.
            if (builder.charAt(6) != '_')
                builder.setCharAt(6, '_');
            else if (builder.charAt(4) != '_')
                builder.setCharAt(4, '_');
            else if (builder.charAt(2) != '_')
                builder.setCharAt(2, '_');
            else if (builder.charAt(0) != '_')
                builder.setCharAt(0, '_');

            pin.setText(builder.toString());
            return true;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                hideSoftKeyboard(current_hidden_pin);
                // Back cancels the entry without any check, closing the keyboard first.
                dialog.dismiss();
                return true;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {

            // Enter or centre moves focus to the hidden field and opens the keyboard, switching
            // input to the text-watcher path.
            current_hidden_pin.requestFocus();
            toggleSoftKeyboard(current_hidden_pin);

            return true;

        }
        else
        {
            // Up/down and channel keys go to the activity together with the dialog, so it can
            // react while the dialog is still open.
            if ( activity != null && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||  event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP ||  event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN))
            {
                return activity.OnKeyListenerPinDialog(v, keyCode, event, dialog);
            }
        }


        // Returning false lets other keys take their default handling.
        return false;
    }


    /**
     * Sets both focusable flags first, because requestFocus does nothing on a view that cannot
     * take focus.
     */
    public static void setFocus(EditText editText) {
        if (editText==null)
            return;

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
    public void showSoftKeyboard(EditText editText) {
        if (editText == null)
            return;

        // The hidden field is cleared so the watcher's slot mapping starts again at length one.
        editText.setText("");
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * The window token of the given view tells the input manager which window's keyboard to close.
     */
    public void hideSoftKeyboard(View view) {
        if (view == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void toggleSoftKeyboard(final EditText editText) {
        if (editText == null)
            return;

        editText.setText("");
        editText.requestFocus();

        // The toggle is posted so it runs on a later pass of the message loop, after the focus
        // request above has been processed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the pin view opens the keyboard on the hidden field. Returning false leaves the
        // touch to the view's own handling.
        showSoftKeyboard(current_hidden_pin);
        return false;
    }
}
