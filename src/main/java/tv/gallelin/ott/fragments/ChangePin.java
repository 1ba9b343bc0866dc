/*
 * Runs a PIN-change dialog over an otherwise empty fragment. The fragment is removed when the
 * dialog is dismissed. Three text views show the current, new and confirmation PINs as fixed-width
 * patterns: digits go in slots 0, 2, 4 and 6, and '_' marks an empty slot. A hidden EditText
 * receives soft-keyboard input, and its TextWatcher copies each typed digit into whichever display
 * focusedView names. Key listeners built by pinKeyListener handle remote or hardware digits,
 * delete, back, enter and D-pad moves. The shared focusedView field ties these paths together, and
 * onFocusChange keeps it, the row highlights and the hidden field's key listener in step with the
 * focused row.
 */
package tv.gallelin.ott.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tv.gallelin.ott.R;
import tv.gallelin.ott.adapters.LetterSpacingTextView;
import tv.gallelin.ott.models.Util;

/**
 * Serves as the focus, touch and text listener for its own dialog views. The onClick override is
 * empty; the OK button gets its own anonymous click listener instead.
 */
public class ChangePin extends Fragment implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher, View.OnTouchListener {

    private Dialog dialog;
    /**
     * Visible PIN displays. Their text doubles as the slot pattern that the key listener and
     * onTextChanged index into at positions 0 to 6.
     */
    private LetterSpacingTextView currentPin, newPin, confirmNewPin;
    /**
     * Row containers whose backgrounds mark the active row; onFocusChange swaps them.
     */
    private LinearLayout firstPin, secondPin,thirdPin;
    /**
     * The PIN display (or the OK button) that currently takes input. It is null when focus lands
     * on any other view, and onTextChanged then ignores typed text.
     */
    private TextView focusedView;
    /**
     * Invisible input target for the soft keyboard. Its text length counts the digits typed since
     * the last reset, from 0 to 4.
     */
    private EditText current_hidden_pin;
    /**
     * Copy of the current-PIN display's text taken before any input, used as the blank pattern
     * when the confirmation row is cleared.
     */
    private StringBuilder DEFAULT_PIN_PATTERN;
    /**
     * Working buffers for the key listeners attached to each display. Each listener edits its
     * buffer in place and then writes it back to its view.
     */
    private StringBuilder currentString;
    private StringBuilder newString;
    private StringBuilder confirmNewString;
    private Button btn_ok;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own layout only hosts the dialog; all PIN handling lives in the dialog
        // built on resume.
        return inflater.inflate(R.layout.fragment_change_pin, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog still showing from an earlier resume is kept, not stacked with a new one.
        if (dialog == null || !dialog.isShowing())
            getChangePinDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the fragment goes with its activity is closed with it,
        // without the listener that would remove the fragment again.
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    private void getChangePinDialog() {
        // Builds a fresh dialog each call and overwrites the field, so onDestroy only sees the
        // most recent one.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_pin);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Dismissal by back key, by a successful change or by any other path removes this
        // fragment, so leaving the dialog also leaves the screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ChangePin.this).commit();
            }
        });
        btn_ok = (Button) dialog.findViewById(R.id.ok);
        currentPin = (LetterSpacingTextView) dialog.findViewById(R.id.current_pin);
        newPin = (LetterSpacingTextView) dialog.findViewById(R.id.new_pin);
        confirmNewPin = (LetterSpacingTextView) dialog.findViewById(R.id.confirm_new_pin);
        current_hidden_pin = (EditText) dialog.findViewById(R.id.current_hidden_pin);
        // Strips every non-digit from inserted text, so the hidden field only ever holds digits
        // and its length equals the count of digits typed.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return source.toString().replaceAll
                        ("\\D", "");
            }

        };
        // Clears the field before the TextWatcher is attached, so the reset does not reach
        // onTextChanged.
        resetEditText(current_hidden_pin);
        current_hidden_pin.setFilters(new InputFilter[]{filter});
        current_hidden_pin.addTextChangedListener(this);
        currentPin.setLetterSpacing(15);
        newPin.setLetterSpacing(15);
        confirmNewPin.setLetterSpacing(15);
        // Focus starts on the current-PIN row, and focusedView is set to match by hand because the
        // focus listener is not attached yet.
        currentPin.requestFocus();
        focusedView = currentPin;
        firstPin = (LinearLayout) dialog.findViewById(R.id.current_pin_view);
        secondPin = (LinearLayout) dialog.findViewById(R.id.enter_pin1);
        thirdPin = (LinearLayout) dialog.findViewById(R.id.enter_pin2);
        firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient_current));
            // All four buffers copy the same still-blank current-PIN text, so every row starts
            // from an identical pattern.
            DEFAULT_PIN_PATTERN = new StringBuilder(currentPin.getText().toString());
            currentString = new StringBuilder(currentPin.getText().toString());
            newString = new StringBuilder(currentPin.getText().toString());
            confirmNewString = new StringBuilder(currentPin.getText().toString());
            // Each display gets its own buffer and the view that receives focus once its fourth
            // digit is in; the confirmation row hands off to the OK button.
            currentPin.setOnKeyListener(pinKeyListener(dialog, newPin, currentPin, currentString));
            newPin.setOnKeyListener(pinKeyListener(dialog, confirmNewPin, newPin, newString));
            confirmNewPin.setOnKeyListener(pinKeyListener(dialog, btn_ok, confirmNewPin, confirmNewString));
        // The hidden field's first listener writes into the current-PIN row and hands off to the
        // new-PIN row. onFocusChange replaces it with a fresh buffer copy each time a PIN row
        // gains focus.
        current_hidden_pin.setOnKeyListener(pinKeyListener(dialog, newPin, focusedView, new StringBuilder(focusedView.getText().toString())));
        currentPin.setOnFocusChangeListener(this);
        newPin.setOnFocusChangeListener(this);
        confirmNewPin.setOnFocusChangeListener(this);
        btn_ok.setOnFocusChangeListener(this);
        currentPin.setOnTouchListener(this);
        newPin.setOnTouchListener(this);
        confirmNewPin.setOnTouchListener(this);
        btn_ok.setOnTouchListener(this);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current PIN is checked first; only when it passes are the new and
                // confirmation rows compared.
                if (!Util.isCorrectPin(getActivity(), currentPin.getText().toString())) {
                    Toast.makeText(getActivity(), "Въведеният текущ пин е грешен!", Toast.LENGTH_LONG).show();
                    currentPin.requestFocus();
                } else if (isCorrectData(newPin.getText().toString(), confirmNewPin.getText().toString())) {
                    Util.setPin(getActivity(), confirmNewPin.getText().toString());
                    Toast.makeText(getActivity(), "Успешно променихте пина. Нов пин: " + confirmNewPin.getText().toString().replace("\u00A0", ""), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                } else {
                    // A '_' left in the new-PIN row means it is incomplete. Otherwise the rows are
                    // complete but differ, and only the confirmation row is cleared.
                    if (newPin.getText().toString().contains("_")) {
                        Toast.makeText(getActivity(), "Новият пин е грешен, моля попълнете полето \"Въведете новия пин\" отново.", Toast.LENGTH_LONG).show();
                        newPin.requestFocus();
                    } else {
                        Toast.makeText(getActivity(), "Пина не съвпада, моля попълнете полето \"Потвърдете новия пин\" отново.", Toast.LENGTH_LONG).show();
                        // The old confirmation listener still holds the old buffer, so a new
                        // buffer and a new listener are installed together. Without the new
                        // listener, the next key would restore the digits that were just cleared.
                        confirmNewString = new StringBuilder(DEFAULT_PIN_PATTERN.toString());
                        confirmNewPin.setText(DEFAULT_PIN_PATTERN.toString());
                        confirmNewPin.setLetterSpacing(15);
                        confirmNewPin.setOnKeyListener(pinKeyListener(dialog, btn_ok, confirmNewPin, confirmNewString));
                        confirmNewPin.requestFocus();
                    }
                }
            }
        });

        // FLAG_NOT_FOCUSABLE is set while the dialog is shown and the activity's system UI
        // visibility is copied over, and it is cleared afterwards so the dialog can take input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The dialog is not shown once the activity is finishing.
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Builds a key listener that edits pinString, shows it in pinView and moves focus to nextView
     * once the fourth slot is filled. The same factory serves the three displays and the hidden
     * field.
     */
    private View.OnKeyListener pinKeyListener(final Dialog dialog, final View nextView, final TextView pinView, final StringBuilder pinString) {
        View.OnKeyListener pinKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every non-down event is reported as consumed, so key-up events never reach
                // default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }

                // A key counts as a digit by its display label, not its key code, so any key
                // labelled 0 to 9 is accepted.
                if (!String.valueOf(event.getDisplayLabel()).equals("0") &&
                        !String.valueOf(event.getDisplayLabel()).equals("1") &&
                        !String.valueOf(event.getDisplayLabel()).equals("2") &&
                        !String.valueOf(event.getDisplayLabel()).equals("3") &&
                        !String.valueOf(event.getDisplayLabel()).equals("4") &&
                        !String.valueOf(event.getDisplayLabel()).equals("5") &&
                        !String.valueOf(event.getDisplayLabel()).equals("6") &&
                        !String.valueOf(event.getDisplayLabel()).equals("7") &&
                        !String.valueOf(event.getDisplayLabel()).equals("8") &&
                        !String.valueOf(event.getDisplayLabel()).equals("9")) {
                    // Delete clears the last filled slot, scanning from 6 back to 0. For example,
                    // with digits in slots 0 and 2 only, slot 2 becomes '_'. The hideSoftKeyboard
                    // call also empties the hidden field.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        hideSoftKeyboard(current_hidden_pin);
                        if (pinString.charAt(6) != '_') {
                            pinString.setCharAt(6, '_');
                        } else if (pinString.charAt(4) != '_') {
                            pinString.setCharAt(4, '_');
                        } else if (pinString.charAt(2) != '_') {
                            pinString.setCharAt(2, '_');
                        } else if (pinString.charAt(0) != '_') {
                            pinString.setCharAt(0, '_');
                        }
                        pinView.setText(pinString.toString());
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        hideSoftKeyboard(current_hidden_pin);
                        dialog.dismiss();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (focusedView == btn_ok) {
                            boolean isCheckShowingSoftKeyboard = checkIsShowingSoftKeyboard(current_hidden_pin);
                            resetEditText(current_hidden_pin);
                            current_hidden_pin.requestFocus();
                            if (isCheckShowingSoftKeyboard) {
                                hideSoftKeyboard(current_hidden_pin);
                            }
                        } else {
                            boolean isShowingSoftKeyboard = checkIsShowingSoftKeyboard(current_hidden_pin);
                            if (!isShowingSoftKeyboard) {
                                showSoftKeyboard(current_hidden_pin);
                            } else {
                                hideSoftKeyboard(current_hidden_pin);
                            }
                        }
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        View requestFocusTo = null;
                        if (focusedView != null && focusedView.getNextFocusDownId() == currentPin.getId()) {
                            requestFocusTo = currentPin;
                        } else if (focusedView != null && focusedView.getNextFocusDownId() == newPin.getId()) {
                            requestFocusTo = newPin;
                        } else if (focusedView != null && focusedView.getNextFocusDownId() == confirmNewPin.getId()) {
                            requestFocusTo = confirmNewPin;
                        } else if (focusedView != null && focusedView.getNextFocusDownId() == btn_ok.getId()) {
                            requestFocusTo = btn_ok;
                        }
                        if (requestFocusTo != null) {
                            requestFocusTo.requestFocus();
                        }
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        View requestFocusTo = null;
                        if (focusedView != null && focusedView.getNextFocusUpId() == currentPin.getId()) {
                            requestFocusTo = currentPin;
                        } else if (focusedView != null && focusedView.getNextFocusUpId() == newPin.getId()) {
                            requestFocusTo = newPin;
                        } else if (focusedView != null && focusedView.getNextFocusUpId() == confirmNewPin.getId()) {
                            requestFocusTo = confirmNewPin;
                        } else if (focusedView != null && focusedView.getNextFocusUpId() == btn_ok.getId()) {
                            requestFocusTo = btn_ok;
                        }
                        if (requestFocusTo != null) {
                            requestFocusTo.requestFocus();
                        }
                        return true;
                    }
                    // Any other non-digit key falls through to default handling.
                    return false;
                } else {
                    // A digit goes into the first '_' slot. When the pattern has no '_' left, the
                    // hidden field's length picks the slot, so a full PIN is overwritten from slot
                    // 0 after a reset. Appending to the hidden field fires onTextChanged, which
                    // writes the digit into focusedView; the setText at the end then writes
                    // pinString to pinView.
                    char pinChar = event.getDisplayLabel();
                    String currentHiddenPinText = current_hidden_pin.getText().toString();
                    if (pinString.charAt(0) == '_' || (!pinString.toString().contains("_") && currentHiddenPinText.length() == 0)) {
                        pinString.setCharAt(0, pinChar);
                        current_hidden_pin.append(String.valueOf(pinChar));
                    } else if (pinString.charAt(2) == '_' || (!pinString.toString().contains("_") && currentHiddenPinText.length() == 1)) {
                        pinString.setCharAt(2, pinChar);
                        current_hidden_pin.append(String.valueOf(pinChar));
                    } else if (pinString.charAt(4) == '_' || (!pinString.toString().contains("_") && currentHiddenPinText.length() == 2)) {
                        pinString.setCharAt(4, pinChar);
                        current_hidden_pin.append(String.valueOf(pinChar));
                    } else if (pinString.charAt(6) == '_' || (!pinString.toString().contains("_") && currentHiddenPinText.length() == 3)) {
                        pinString.setCharAt(6, pinChar);
                        current_hidden_pin.append(String.valueOf(pinChar));
                        nextView.requestFocus();
                        resetEditText(current_hidden_pin);
                        hideSoftKeyboard(current_hidden_pin);
                    }
                    pinView.setText(pinString.toString());
                    return true;
                }
            }
        };
        return pinKeyListener;
    }

    private boolean isCorrectData(String pin, String confirmPin) {
        // True only when both strings have no '_' and are equal, so an incomplete pair never
        // matches even if both are identical.
        return (!pin.contains("_") && !confirmPin.contains("_") && pin.equals(confirmPin)) ? true : false;
    }

    public void showSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        // Clearing first restarts the digit count. The empty text that the clear fires is ignored
        // by onTextChanged.
        editText.setText("");
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public void hideSoftKeyboard(View view) {

        if (view == null) {
            return;
        }
        // Hiding the keyboard from the hidden field also discards its typed digits. The pin rows
        // keep their own copies, so nothing shown is lost.
        if (view instanceof EditText) {
            resetEditText((EditText) view);
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void toggleSoftKeyboard(final EditText editText) {
        if (editText == null) {
            return;
        }
        resetEditText(editText);
        editText.requestFocus();
        // The toggle is posted to the current thread's looper, so it runs after requestFocus has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Clears and focuses the field, then asks for an implicit keyboard show. It reports true when
     * that request returns false. Callers use the result to choose between hiding and showing.
     */
    public boolean checkIsShowingSoftKeyboard(EditText editText) {
        if (editText == null) {
            return false;
        }
        resetEditText(editText);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return !inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // For each PIN row that gains focus: highlight its container, point focusedView at it,
        // clear and focus the hidden field, copy the row's up and down neighbours, and reinstall
        // the key listener with a fresh copy of the row's text. Losing focus changes nothing.
        switch (v.getId()) {
            case R.id.current_pin:
                if (hasFocus) {
                    firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient_current));
                    secondPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    thirdPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    focusedView = currentPin;
                    resetEditText(current_hidden_pin);
                    setFocus(current_hidden_pin);
                    current_hidden_pin.setNextFocusDownId(currentPin.getNextFocusDownId());
                    current_hidden_pin.setNextFocusUpId(currentPin.getNextFocusUpId());
                    current_hidden_pin.setOnKeyListener(pinKeyListener(dialog, newPin, currentPin, new StringBuilder(currentPin.getText().toString())));
                }
                break;
            case R.id.new_pin:
                if (hasFocus) {
                    firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    secondPin.setBackground(getResources().getDrawable(R.drawable.item_gradient_current));
                    thirdPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    focusedView = newPin;
                    resetEditText(current_hidden_pin);
                    setFocus(current_hidden_pin);
                    current_hidden_pin.setNextFocusDownId(newPin.getNextFocusDownId());
                    current_hidden_pin.setNextFocusUpId(confirmNewPin.getNextFocusUpId());
                    current_hidden_pin.setOnKeyListener(pinKeyListener(dialog, confirmNewPin, newPin, new StringBuilder(newPin.getText().toString())));
                }
                break;
            case R.id.confirm_new_pin:
                if (hasFocus) {
                    firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    secondPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                    thirdPin.setBackground(getResources().getDrawable(R.drawable.item_gradient_current));
                    focusedView = confirmNewPin;
                    resetEditText(current_hidden_pin);
                    setFocus(current_hidden_pin);
                    current_hidden_pin.setNextFocusDownId(confirmNewPin.getNextFocusDownId());
                    current_hidden_pin.setNextFocusUpId(confirmNewPin.getNextFocusUpId());
                    current_hidden_pin.setOnKeyListener(pinKeyListener(dialog, btn_ok, confirmNewPin, new StringBuilder(confirmNewPin.getText().toString())));
                }
                break;
            // The OK case runs on both gain and loss of focus, and it clears the highlight on all
            // three rows.
            case R.id.ok:
                firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                secondPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                thirdPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                btn_ok.setBackground(getResources().getDrawable(R.drawable.catalog_selector));
                focusedView = btn_ok;
                break;
            // Focus on any other view clears focusedView, which stops onTextChanged writing, and
            // points the hidden field back at the current-PIN row.
            default:
                firstPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                secondPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                thirdPin.setBackground(getResources().getDrawable(R.drawable.item_gradient));
                resetEditText(current_hidden_pin);
                focusedView = null;
                current_hidden_pin.setOnKeyListener(pinKeyListener(dialog, newPin, currentPin, new StringBuilder(currentPin.getText().toString())));
        }
    }

    /**
     * Makes the field focusable before asking for focus; it returns quietly on null.
     */
    public static void setFocus (EditText editText) {
        if (editText == null) {
            return;
        }

        editText.setFocusable(true);
        editText.requestFocus();
    }

    private void resetEditText(EditText editText) {
        // The clear fires the TextWatcher with empty text, which onTextChanged ignores. The cursor
        // is then put back at the start.
        editText.getText().clear();
        editText.setSelection(0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Maps the hidden field's length n to slot 2×(n−1) and copies its last digit there. For
        // example, "57" puts '7' in slot 2. Text longer than four digits changes nothing.
        if (focusedView != null) {
            if (s.length() > 0 && s.toString().matches("\\d+")) { //only digits
                StringBuilder textBuilder = new StringBuilder(focusedView.getText().toString());
                if (s.length() == 1) {
                    textBuilder.setCharAt(0, s.charAt(0));
                } else if (s.length() == 2) {
                    textBuilder.setCharAt(2, s.charAt(1));
                } else if (s.length() == 3) {
                    textBuilder.setCharAt(4, s.charAt(2));
                } else if (s.length() == 4) {
                    // The fourth digit also hides the keyboard, which clears the hidden field for
                    // the next row.
                    textBuilder.setCharAt(6, s.charAt(3));
                    hideSoftKeyboard(current_hidden_pin);
                }
                focusedView.setText(textBuilder.toString());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A touch is treated as gaining focus, so highlights and listeners switch even before the
        // view itself takes focus. Returning false lets the view's normal touch handling continue.
        onFocusChange(view, true);
        if (focusedView == btn_ok) {
            resetEditText(current_hidden_pin);
            current_hidden_pin.requestFocus();
            if (checkIsShowingSoftKeyboard(current_hidden_pin)) {
                hideSoftKeyboard(current_hidden_pin);
            }
        } else {
            showSoftKeyboard(current_hidden_pin);
        }
        return false;
    }

    @Override
    public void onClick(View v) {

    }

}
