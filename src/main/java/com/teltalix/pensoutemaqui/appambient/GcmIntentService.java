package com.teltalix.pensoutemaqui.appambient;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.app.Contacts;
import com.teltalix.pensoutemaqui.businessentities.GCMRedirectedData;
import com.teltalix.pensoutemaqui.businessentities.Message;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a partial wake lock for this service
 * while the service does its work.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = "Script";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.i("pta", "gcm message type: " + messageType);

        if (extras != null && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			/* Trata mensagem de acordo com as instruções do servidor pta */

                String data = extras.getString("data");

                Log.i("pta", "tratando mensagem do gcm: " + data);

                Log.i("pta", "removendo delimitadores dos parâmetros: " + data);
                redirectAction(data, intent);

            }
            else {
                Log.i("pta", "mensagem do gcm ignorada - " + extras.getString("data"));
            }
        }
    }




    private void redirectAction(String data, Intent intent) {

        if (data != null) {


            GCMRedirectedData pensouTemAQUIMessage = null;

            try {
                pensouTemAQUIMessage = new Gson().fromJson(data, GCMRedirectedData.class);
            }
            catch (Exception ex) {
                Log.e("pta", ex.toString());
            }

            if (pensouTemAQUIMessage != null) {

                if (pensouTemAQUIMessage.action.equals("CryptographyToken")) {
                    cryptographyTokenArrived(pensouTemAQUIMessage.parameters);
                }
                else if (pensouTemAQUIMessage.action.equals("NewMessage")) {
                    newMessageArrived(pensouTemAQUIMessage.parameters, intent);
                }
                else {
                    Log.e("pta", "erro, dados não esperados recebidos do GCM");
                }
            }
        }
    }


    private void cryptographyTokenArrived(String parameters) {

        try{

            CryptographyTokenResponse cryptographyTokenResponse = new Gson().fromJson(parameters, CryptographyTokenResponse.class);


            if (cryptographyTokenResponse.userId > 0) {

                //grava token de descriptografia com dados atualizados conforme implementação de chave de usuário (membro) no servidor
                ATSaveUserCryptographyToken mTaskGCMSaveToken = new ATSaveUserCryptographyToken(this);
                mTaskGCMSaveToken.execute(cryptographyTokenResponse);
            }
            else {
                //grava token de descriptografia com dados atualizados conforme implementação de chave temporária de usuário (GUID) no servidor
                AndroidSystemUtil.storeTempUserCryptographyToken(this, cryptographyTokenResponse.token);
            }
        }
        catch(Exception ex){
            Log.e("pta", "token error - " + ex.toString());
        }


    }

    private void newMessageArrived(String parameters, Intent intent) {

        Message newMessage = new Gson().fromJson(parameters, Message.class);

        boolean displayNotification = true;
        //verifica se está com o chat aberto com o remetente
        if (newMessage.fromUser != null && !newMessage.fromUser.equals("") && !newMessage.fromUser.equals("0")) {
            if (Flags.chatOpenedWithUser != 0) {
                int fromUserId = Integer.parseInt(newMessage.fromUser);

                if (fromUserId == Flags.chatOpenedWithUser) {
                    displayNotification = false; //não mostra notificação do usuário com quem o chat estiver aberto
                }
            }
        }

        //se msg destinada a um usuário
        //só notifica se o usuário logado for o destinatário da mensagem
        if (newMessage.toUser != null && !newMessage.toUser.equals("") && !newMessage.toUser.equals("0")) {
            int toUserId = Integer.parseInt(newMessage.toUser);

            if (Flags.currentLoggedUser < 1 || Flags.currentLoggedUser != toUserId)
                displayNotification = false;
        }
        else { //se mensagem destinada a usuário temporário, verificar se é o último carregado em memória
            if (!newMessage.toTempUser.equals(Flags.currentTempUserId))
                displayNotification = false;
        }

        if (displayNotification) {


            Intent targetIntent = new Intent(this, Contacts.class);
            String cTempUserId = AndroidSystemUtil.getTempUserId(this);
            targetIntent.putExtra("tempUserId", cTempUserId);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Builder nBuilder = new NotificationCompat.Builder(this);

            nBuilder.setSmallIcon(R.drawable.ic_launcher);
            nBuilder.setContentTitle("Pensou tem aqui");
            nBuilder.setContentText("Nova mensagem");
            nBuilder.setAutoCancel(true);
            nBuilder.setContentIntent(contentIntent); //cria intent para visualizar conversas de conta/postagem ao ser caso selecione a notificação

            // keep the same notification id so it only shows the last one
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, nBuilder.build());
            playNotificationSound(intent);

            // Get instance of Vibrator from current Context
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 600 milliseconds
            v.vibrate(600);

        }


        //insere mensagem no banco local e atualiza os nomes dos usuários envolvidos
        AsyncTask<Message, String, String> mTaskInsertMessageAsync = new ATInsertMessageOnLocalDB(this, intent);
        mTaskInsertMessageAsync.execute(newMessage);
    }

    public class CryptographyTokenResponse {

        public String token;
        public int userId; //indica que a chave criptográfica refere-se a um usuário em vez do guid de usuário temporário
        public String tempUserId;
    }

    private void playNotificationSound(Intent intent) {
        //media player has to receive the intent as final to handle the fact of calling asynchronous methods requiring the finish of the service
        final Intent completionIntent = intent;
        //play notification sound
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.tone);

        //signal the end of the broadcast once the sound was played
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                GcmBroadcastReceiver.completeWakefulIntent(completionIntent);
                mp.release();
            }
        });

        mediaPlayer.start();
    }

    public void messageSaved(Intent intent) {
        // Release the wake lock provided by the broadcast receiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    public class ATInsertMessageOnLocalDB extends AsyncTask<Message, String, String> {


        GcmIntentService service;
        Intent intent;

        public ATInsertMessageOnLocalDB(GcmIntentService service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Message... params) {

            Message newMessage = params[0];

            PTADBHelper ptaDBHelper = new PTADBHelper(service);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();
            ptaDBHelper.insertMessage(newMessage, db);

            //garante que nome existente no banco de dados seja o mesmo por esta apresentação de nombre mais recente da mensagem recebida
            if (newMessage.fromUser != null && newMessage.fromUser.trim().length() > 0 && !newMessage.fromUser.trim().equals("0"))
                ptaDBHelper.updateUserName(newMessage.fromUser, newMessage.fromName, db);
            else if (newMessage.fromTempUser != null && newMessage.fromTempUser.trim().length() > 0)
                ptaDBHelper.updateTempUsername(newMessage.fromTempUser, newMessage.fromName, db);

            if (newMessage.toUser != null && newMessage.toUser.trim().length() > 0 && !newMessage.toUser.trim().equals("0"))
                ptaDBHelper.updateUserName(newMessage.toUser, newMessage.toName, db);
            else if (newMessage.toTempUser != null && newMessage.toTempUser.trim().length() > 0)
                ptaDBHelper.updateTempUsername(newMessage.toTempUser, newMessage.toName, db);
            db.close();
            ptaDBHelper.close();


            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String result) {

            service.messageSaved(this.intent);
        }

    }

    public class ATSaveUserCryptographyToken extends AsyncTask<CryptographyTokenResponse, String, String> {


        GcmIntentService service;

        public ATSaveUserCryptographyToken(GcmIntentService service) {
            this.service = service;
        }

        @Override
        protected String doInBackground(CryptographyTokenResponse... params) {

            CryptographyTokenResponse token = params[0];

            PTADBHelper ptaDBHelper = new PTADBHelper(this.service);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

            ptaDBHelper.saveUserCryptographyToken(token.token, token.userId, db);
            db.close();
            ptaDBHelper.close();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }


}
