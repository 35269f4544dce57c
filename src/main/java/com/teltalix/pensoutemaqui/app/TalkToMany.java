/*
 * Sends one message to several suppliers at once. The supplier list arrives as JSON in the intent
 * extra "suppliers" and is parsed with Gson; their titles are shown as a comma-separated list. The
 * send button passes the sender ids, the concatenated supplier user ids and names, and the text to
 * ATSendMessageToMany. onMessageSent, given that result, returns RESULT_OK and closes on success,
 * or shows a toast on failure.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Supplier;

import java.lang.reflect.Type;
import java.util.List;

public class TalkToMany extends Activity
{
    public static final int REQUEST_CODE = 27842;

    TextView tvSendToManyNames;
    Button btnSendMessageToMany;
    EditText tbxMessage;
    private List<Supplier> suppliers;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talktomany);

        initComponentsReferences();
        initEvents();

        // suppliers must be parsed before the next line, which reads it through
        // getNamesWithSeparator.
        String suppliersJson = this.getIntent().getStringExtra("suppliers");
        Type listOfSupplier = new TypeToken<List<Supplier>>(){}.getType();
        suppliers = new Gson().fromJson(suppliersJson, listOfSupplier);

        tvSendToManyNames.setText(getNamesWithSeparator(", "));
    }

    private void initComponentsReferences()
    {
        tvSendToManyNames = (TextView)findViewById(R.id.tvSendToManyNames);
        tbxMessage = (EditText)findViewById(R.id.tbxMessage);
        btnSendMessageToMany = (Button)findViewById(R.id.btnSendMessageToMany);
    }

    private void initEvents()
    {
        btnSendMessageToMany.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String msg = tbxMessage.getText().toString();
                // Whitespace-only text is ignored without feedback.
                if(!msg.trim().isEmpty())
                {
                    // The logged user id is sent as is, so "0" goes out for a user who is not
                    // logged in.
                    String userId = Flags.currentLoggedUser.toString();
                    String strTempUserId = Flags.currentTempUserId;

                    ATSendMessageToMany atSendToMany = new ATSendMessageToMany(TalkToMany.this);
                    atSendToMany.execute(
                            userId,
                            strTempUserId,
                            getUserIdsConcatString(),
                            "",
                            msg,
                            getNamesWithSeparator(","),
                            "");
                }
            }
        });
    }

    public void onMessageSent(ATSendMessageToMany.NewMessageToManyResponse result)
    {
        if(result.Success)
        {
            Toast.makeText(TalkToMany.this, "Mensagem enviada", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, null);
            finish();
        }
        else
            Toast.makeText(TalkToMany.this, "Falha enviando mensagem, tente novamente mais tarde", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every title is followed by the separator, trailing one included: titles "A", "B" with ", "
     * give "A, B, ". An empty list gives "".
     */
    private String getNamesWithSeparator(String separator)
    {
        String retVal = "";

        for(int i = 0; i < suppliers.size(); i++)
            retVal += suppliers.get(i).title + separator;

        return retVal;
    }

    /**
     * Same pattern with commas: user ids 5 and 9 give "5,9,".
     */
    private String getUserIdsConcatString()
    {
        String retVal = "";

        for(int i = 0; i < suppliers.size(); i++)
            retVal += suppliers.get(i).userId + ",";

        return retVal;
    }
}
