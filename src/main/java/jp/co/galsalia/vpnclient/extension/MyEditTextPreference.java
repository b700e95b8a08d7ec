/*
 * Lets the user edit a preference value in a dialog that checks the input before saving. The
 * positive button is given its own handler, so a failed check shows an error and keeps the dialog
 * open. Password-type entries are stored only as AES ciphertext, and getText decrypts them so the
 * dialog shows the plain text.
 */
package jp.co.galsalia.vpnclient.extension;

import app.common.crypto.util.ConfigStrings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.galsalia.vpnclient.standalone.R;

public class MyEditTextPreference extends EditTextPreference implements View.OnClickListener  {

    /**
     * Kept so the whitelist can be read in the duplicate check.
     */
    public Context context = null;

    public MyEditTextPreference(Context c) {
        // Passes no attributes, so this preference has only default settings.
        super(c, null);
        context = c;
    }

    public MyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    public void onClick() {
        // super.onClick shows the dialog, so the dialog and its positive button exist from here
        // on.
        super.onClick();

        EditText editText = getEditText();
        if (editText != null) {
            editText.setError(null);
            // Clears the previous error and shows the field again, since a password save hides it.
            editText.setVisibility(View.VISIBLE);
        }

        AlertDialog alertDialog = (AlertDialog)getDialog();
        if(alertDialog != null) {

            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(button != null) {
                // Replacing the listener stops the positive button from closing the dialog before
                // the checks below have run.
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * Checks run in this order: empty input, duplicate whitelist SSID, multibyte text. Each
     * failure shows a gray error and returns with the dialog still open.
     */
    @Override
    public void onClick(View view) {
        EditText editText = getEditText();
        if (editText != null) {
            String text = editText.getText().toString();
            if (text.length() <= 0) {
                // 空は許容されないようにしたい
                text = getContext().getString(R.string.text_err_empty);
                ForegroundColorSpan fgcsp = new ForegroundColorSpan(Color.GRAY);
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                ssb.setSpan(fgcsp, 0, text.length(), 0);
                editText.setError(ssb);
                return;
            }
            // Example: with key "whitelist_ssid_key_head_Office" stored, entering "Office" here is
            // rejected as a duplicate.
            if(this.getKey().equals("whitelist_add") && context != null) {
                ArrayList<String> ssids = ExtService.getWhitelistSsids(context);
                for(int i = 0; i < ssids.size(); i++){
                    String temp = ssids.get(i);
                    if(temp.length() > 0 && text.equals(temp.substring(24))){
                        text = getContext().getString(R.string.whitelist_add_err_overlap);
                        ForegroundColorSpan fgcsp = new ForegroundColorSpan(Color.GRAY);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                        ssb.setSpan(fgcsp, 0, text.length(), 0);
                        editText.setError(ssb);
                        return;
                    }
                }
            }
            // Uses the platform's default charset, UTF-8 on Android. "ab" is 2 bytes for 2 chars
            // and passes, while "é" is 2 bytes for 1 char and fails. Whitelist entries skip this
            // check.
            if (text.getBytes().length > text.length() && !this.getKey().equals("whitelist_add")) {
                // マルチバイト文字列は許容しない
                text = getContext().getString(R.string.text_err_multibyte);
                ForegroundColorSpan fgcsp = new ForegroundColorSpan(Color.GRAY);
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                ssb.setSpan(fgcsp, 0, text.length(), 0);
                editText.setError(ssb);
                return;
            }
            // パスワードは、暗号化したのみをpreferenceに保存する。
            int inputType = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                if (text.length() <= 0) {
                    editText.setText("");
                } else {
                    String enc = null;
                    if (text.length() > 0) {
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            md.update("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
                            // The MD5 digest of the key string gives 16 bytes, which become the
                            // AES key. The ciphertext is Base64-encoded without line breaks, so it
                            // fits on one line.
                            SecretKeySpec key = new SecretKeySpec(md.digest(), "AES");
                            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                            cipher.init(Cipher.ENCRYPT_MODE, key);
                            enc = Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
                        } catch (NoSuchAlgorithmException e) {
                        } catch (InvalidKeyException e) {
                        } catch (IllegalBlockSizeException e) {
                        } catch (NoSuchPaddingException e) {
                        } catch (BadPaddingException e) {
                        }
                    }
                    // 入力欄を非表示にして暗号化した文字列に置き換える
                    editText.setVisibility(View.INVISIBLE);
                    // The dialog saves whatever the field holds when it closes, so putting the
                    // ciphertext here is what makes it the stored value.
                    editText.setText(enc);
                }
            }
        }

        AlertDialog dialog = (AlertDialog)getDialog();
        // Records a positive result before dismissing. On dismissal, EditTextPreference then saves
        // the field's text.
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }

    @Override
    public String getText() {

        // EditTextPreference fills the dialog field from this method, so the value is changed here
        // before display.
        String text = super.getText();
        EditText editText = getEditText();

        if (editText != null && text != null && text.length() > 0) {
            // テキストが暗号化されているなら
            int type = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                // 事前指定鍵による復号
                text = ConfigStrings.decrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
                // A failed decryption shows an empty field.
                if (text == null) text = "";
            } else {
                // 「さらに追加」設定時には（追加するたびに）文字列をクリアする
                if (this.getKey().equals("whitelist_add")) {
                    // The "whitelist_add" dialog opens blank each time, because its saved value is
                    // only the last entry added.
                    text =  "";
                }
            }
        }

        return text;
    }

}
