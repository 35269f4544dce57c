/*
 * Shows a plain text screen, built in code with no layout, telling the user there is no connection
 * and to reopen the app; it does nothing else.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Aberta pelo Splash quando o aparelho está sem conexão.
 */
public class NoInternet extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sem conexão");
        TextView tvNoInternet = new TextView(this);
        tvNoInternet.setText("Sem conexão com a internet. Conecte-se e abra o aplicativo novamente.");
        setContentView(tvNoInternet);
    }
}
