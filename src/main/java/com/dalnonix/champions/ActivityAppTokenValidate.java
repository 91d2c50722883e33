/*
 * Shows a four-box code entry and checks the typed code against the TOKEN extra passed by the
 * caller. Text watchers move focus forward as each box gets a character, and key listeners move it
 * back on delete. The verify button joins the four characters into a number for comparison. The
 * screen ends through finishWithResult, with RESULT_OK on a match or RESULT_CANCELED on back, and
 * the caller reads this in onActivityResult.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.core.ActivityDialogs;

public class ActivityAppTokenValidate extends AppCompatActivity {
    AppConfig session;
    EditText digit1,digit2,digit3,digit4;
    Button verifyButton;
    /**
     * The expected code, read from the TOKEN extra in onCreate.
     */
    Integer token = 0;

  // on delete in an empty field, move focus back to the previous one
  private void setupKeyListeners(){
      // Each listener is attached to the later box but checks that same box. For example, the
      // listener on digit2 moves focus to digit1 when delete is pressed while digit2 is empty.
      // digit1 has no listener because no box comes before it.
      digit2.setOnKeyListener((v, keyCode, event) -> onDigit1Key(v,keyCode,event));
      digit3.setOnKeyListener((v, keyCode, event) -> onDigit2Key(v,keyCode,event));
      digit4.setOnKeyListener((v, keyCode, event) -> onDigit3Key(v,keyCode,event));
  }

  private void setupTextWatchers(){
      // Any text in a box moves focus to the next one.
      digit1.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int i, int i1,
                                        int i2) {
          }

          @Override
          public void onTextChanged(CharSequence s, int i, int i1,
                                    int i2) {
              if (s.toString().length() > 0) {
                  digit2.requestFocus();
              }
          }
      });
      digit2.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int i, int i1,
                                        int i2) {
          }

          @Override
          public void onTextChanged(CharSequence s, int i, int i1,
                                    int i2) {
              if (s.toString().length() > 0) {
                  digit3.requestFocus();
              }
          }
      });

      digit3.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int i, int i1,
                                        int i2) {
          }

          @Override
          public void onTextChanged(CharSequence s, int i, int i1,
                                    int i2) {
              if (s.toString().length() > 0) {
                  digit4.requestFocus();
              }
          }
      });

      // This watcher does nothing, so focus stays on the last box and the user taps Verify.
      digit4.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int i, int i1,
                                        int i2) {
          }

          @Override
          public void onTextChanged(CharSequence s, int i, int i1,
                                    int i2) {
          }
      });
  }

    /**
     * Puts the validated flag into the result Intent and finishes. The sign-up screen acts only on
     * the result code.
     */
    private void finishWithResult(Boolean isCompleted,Integer resultCode) {
        Intent resultData = new Intent();
        resultData.putExtra("validated", isCompleted);
        this.setResult(resultCode, resultData);
        this.finish();
    }

   /**
    * Every box must hold exactly one character; the four are then joined and parsed. Boxes 0, 4,
    * 2, 7 give "0427", which parses to 427 and matches a token of 427, so a token under 1000 is
    * entered with leading zeros. A non-digit character makes Integer.valueOf throw, and its
    * message is shown in the same dialog.
    */
   private void verifyToken(View view) {
        try {
            String n1 = digit1.getText().toString();
            String n2 = digit2.getText().toString();
            String n3 = digit3.getText().toString();
            String n4 = digit4.getText().toString();

            if (n1.length() == 1 && n2.length() == 1 && n3.length() == 1 && n4.length() == 1) {
                 Integer validToken = Integer.valueOf(n1 + n2 + n3 + n4);
                 // equals compares the Integer values, with token autoboxed from the int extra.
                 if (validToken.equals(token)) {
                     finishWithResult(true,RESULT_OK);
                 } else
                     throw new Exception("Token entered is invalid!!!");
            } else
                throw new Exception("Enter the OTP");

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "", ex.getMessage());
            ex.printStackTrace();
        }
   }

    /**
     * Returns false so the key event is not consumed and the EditText still handles the delete
     * itself.
     */
    private boolean onDigit1Key(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (i) {
                case KeyEvent.KEYCODE_DEL:
                    if(digit2.getText().toString().length() < 1)
                        digit1.requestFocus();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private boolean onDigit2Key(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (i) {
                case KeyEvent.KEYCODE_DEL:
                    if(digit3.getText().toString().length() < 1)
                        digit2.requestFocus();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private boolean onDigit3Key(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (i) {
                case KeyEvent.KEYCODE_DEL:
                    if(digit4.getText().toString().length() < 1)
                        digit3.requestFocus();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public void setupVerifyButton(){
        verifyButton.setOnClickListener(v -> verifyToken(v));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_token_validate);
        session = AppConfig.getInstance(this);
        // Bundle.getInt returns 0 when TOKEN is absent.
        token = getIntent().getExtras().getInt("TOKEN");

        verifyButton = findViewById(R.id.btnVerify);
        digit1 = findViewById(R.id.etDigit1);
        digit2 = findViewById(R.id.etDigit2);
        digit3 = findViewById(R.id.etDigit3);
        digit4 = findViewById(R.id.etDigit4);

        setupTextWatchers();
        setupKeyListeners();
        setupVerifyButton();

        // Select-all on focus means that when focus returns to a filled box, the next keystroke
        // replaces its character.
        digit1.setSelectAllOnFocus(true);
        digit2.setSelectAllOnFocus(true);
        digit3.setSelectAllOnFocus(true);
        digit4.setSelectAllOnFocus(true);

        // Entry starts in the first box.
        digit1.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back reports RESULT_CANCELED before the default handling runs, so the caller
                // does not submit the sign-up.
                finishWithResult(false,RESULT_CANCELED);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
