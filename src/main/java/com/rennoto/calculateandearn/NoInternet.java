/*
 * Lets the user retry after losing connectivity. Once the device reports Wi-Fi or mobile data, it
 * reopens the screen saved under the ACTIVITY_USE preference, and falls back to login when nothing
 * was saved.
 */
package com.rennoto.calculateandearn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class NoInternet extends AppCompatActivity {

    private Button noInternet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        noInternet = findViewById(R.id.noInternet);
        noInternet.setEnabled(true);
    }

    /**
     * Disabling the button first blocks repeated taps while the check runs. It is enabled again
     * only when neither connection status string matches.
     */
    public void redirectToPage(View view){
        noInternet.setEnabled(false);
        String status = NetworkUtil.getConnectivityStatusString(getApplicationContext());
        if(status.equalsIgnoreCase("Wifi enabled") || status.equalsIgnoreCase("Mobile data enabled")){
            SharedPreferences sharedPreferences = getSharedPreferences("ACTIVITY_USE", MODE_PRIVATE);
            // Signup writes SIGNUP under this key. When nothing has been stored, the value falls
            // back to LOGIN.
            String check = sharedPreferences.getString("ACTIVITY_USE","LOGIN");
            checkActivity(check);
        }else{
            noInternet.setEnabled(true);
        }
    }

    private void checkActivity(String toCheck){
        // Any value other than the three cases starts no screen.
        switch(toCheck){
            case "LOGIN":
                startActivity(new Intent(getApplicationContext(), Login.class));
                // finishAffinity clears this task's back stack, so pressing Back on the target
                // screen cannot return here.
                finishAffinity();
                break;
            case "SIGNUP":
                startActivity(new Intent(getApplicationContext(), Signup.class));
                finishAffinity();
                break;
            case "HOME":
                startActivity(new Intent(getApplicationContext(), Home.class));
                finishAffinity();
                break;
        }
    }
}
