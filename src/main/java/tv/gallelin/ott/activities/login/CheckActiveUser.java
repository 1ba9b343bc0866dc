/*
 * Fetches a JSON login reply from the URL passed to execute, records the returned token and
 * reports whether the account is active. doInBackground parses the reply on a worker thread,
 * writes the token into DemoUtil.TOKEN, LoginActivity.TOKEN and the PREF_TOKEN shared preference,
 * and returns the active flag, which callers such as ExecuteUpdateCache read through get().
 * onPostExecute then runs on the main thread and, when the server answered success but the account
 * is inactive, shows a full-screen dialog offering a fresh login or leaving the app.
 */
package tv.gallelin.ott.activities.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import tv.gallelin.ott.DemoUtil;
import tv.gallelin.ott.R;

public class CheckActiveUser extends AsyncTask<String,Void , Boolean> {
    AppCompatActivity context;
    String JSON;
    /**
     * active stays false unless a success reply carries active equal to 1, so every other reply
     * makes the task return false.
     */
    boolean active = false , noConnection;
    String result,token;

    private SharedPreferences prefs;;

    public CheckActiveUser(AppCompatActivity context){
        this.context=context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        OkHttpClient httpClient = OkHttpUtills.createHttpClient(40);

        // Only the first string passed to execute is used as the request URL.
        Request request = new Request.Builder().url(strings[0]).build();

        try {
            JSON = httpClient.newCall(request).execute().body().string();

            JSONObject jsonObj = new JSONObject(JSON);
            result = jsonObj.getString("result");


            // For a success reply, active = 1 marks the account active and any other number, such
            // as 0 or 2, inactive; a missing active field throws and ends in the catch below.
            if(result.equals("success")){
                boolean isActive = jsonObj.getInt("active") == 1;
                active = isActive;
            }

            // The token is read whatever result said, so a non-success reply that still carries a
            // token refreshes all three stored copies; a reply without a token throws here.
            token = jsonObj.getString("token");
            DemoUtil.TOKEN = token;
            LoginActivity.TOKEN= token;
            prefs = context.getSharedPreferences("PREF_TOKEN", Context.MODE_PRIVATE);
            prefs.edit().putString("PREF_TOKEN", token).apply();

        } catch (Exception e) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no dialog
            // appears after a failed request or parse.
            cancel(true);
            e.printStackTrace();
            return false;
        }

        return active;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Only a success reply with an inactive account shows the dialog; a success reply with
        // active = 1, or any other result value, shows nothing.
        if(result.equals("success")&& !active){
            String mac = new LoginActivity().getEthernetMacAddress();
            Dialog toast = new Dialog(context);
            toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
            toast.setContentView(R.layout.toast_message);
            toast.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            toast.getWindow().setGravity(Gravity.CENTER);
            toast.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView message = toast.findViewById(R.id.message);
            TextView message1 = toast.findViewById(R.id.message1);
            TextView message2 = toast.findViewById(R.id.message2);
            message.setText(context.getResources().getString(R.string.no_active_subscription));
            message1.setText(context.getResources().getString(R.string.no_active_subscription1));
            // The third text line shows the string returned by getEthernetMacAddress above.
            message2.setText(mac);
            LinearLayout buttons = toast.findViewById(R.id.buttons_toast_container);
            buttons.setVisibility(View.VISIBLE);
            Button reload = toast.findViewById(R.id.reload);
            reload.requestFocus();
            reload.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    toast.dismiss();
                    LoginActivity.TOKEN= token;
                    // Reload starts LoginActivity again and finishes the activity that ran this
                    // task.
                    context.startActivity(new Intent(context, LoginActivity.class));
                    context.finish();
                }
            });
            Button exit = toast.findViewById(R.id.exit);
            exit.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    toast.dismiss();
                    // finishAffinity exists from API 16; on older levels the current activity is
                    // finished and the process killed.
                    if (Build.VERSION.SDK_INT >= 16) {
                        context.finishAffinity();
                    } else {
                        context.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
            });
            toast.setOnKeyListener(new Dialog.OnKeyListener() {
                                       @Override
                                               public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                                           try {
                                               // Only the key-down event is handled, so one Back
                                               // press triggers one exit rather than acting on both
                                               // down and up.
                                               if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                                   switch (keyCode) {

                                                       case KeyEvent.KEYCODE_BACK: {
                                                           if (Build.VERSION.SDK_INT >= 16) {
                                                               context.finishAffinity();
                                                           } else {
                                                               context.finish();
                                                               android.os.Process.killProcess(android.os.Process.myPid());
                                                               System.exit(0);
                                                           }
                                                       }
                                                   }
                                               }
                                           }catch (Exception e){}
                                           // Back is consumed, so the dialog cannot be
                                           // dismissed except through its buttons or Back, which
                                           // exits; the other keys move the focus and press them.
                                           return keyCode == KeyEvent.KEYCODE_BACK;
                       }
                   });

            // The dialog is shown only while the activity is alive, since a window cannot be
            // attached to an activity that is finishing.
            if (context != null && !context.isFinishing())
                toast.show();
        }
    }
}
