/*
 * Shows a one-to-one chat with a contact, who is identified by a numeric user id, a temp user id,
 * or both, taken from the launching intent. A single message list is shared by the activity and
 * its ListView adapter. Sending adds the message to that list at once and hands it to
 * ATSendMessage; onMessageSent later copies the returned server date onto the message with the
 * matching id. Polling works as a chain: checkForMessages starts one ATGetMessagesByUser, and
 * onMessagePackArrive merges each batch by id and, unless paused, starts the next fetch.
 * Thumbnails are fetched one after another, the logged user's first and then the contact's, and
 * the waiting flags route each reply.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class Talk extends Activity implements ATGetUserThumbnail.IUserThumbnailReceiver
{
    /**
     * Delay passed to every fetch after the first; the first fetch passes 0 so the history loads
     * without waiting.
     */
    public static final int REFRESH_DELAY = 4000;

    private Integer contactUserId = 0;
    private String contactTempUserId = "";
    String contactName = "";
    /**
     * This same list backs MessagesAdapter, so adding to it and then calling notifyDataSetChanged
     * is enough to update the screen. A message without dateCreate is a local send that the server
     * has not confirmed yet.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();
    ListView lvMessages;
    /**
     * Set by onPause and read by onMessagePackArrive, which stops chaining fetches while it is
     * true.
     */
    boolean paused = false;
    /**
     * Together with waitingContactImage, tells onUserThumbnailReturned which thumbnail a reply
     * belongs to. getView also checks it before using a bitmap.
     */
    boolean waitingUserImage = true;
    boolean waitingContactImage = true;
    Bitmap userThumbnail, contactThumbnail;
    /**
     * Most recent fetch task; onResume checks it so that a second polling chain is not started.
     */
    ATGetMessagesByUser atGetMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        lvMessages = (ListView)findViewById(R.id.lvMessages);
        lvMessages.setAdapter(new MessagesAdapter());

        Intent intent = getIntent();
        contactName = intent.getStringExtra("contactName");
        // Defaults to 0 when the extra is absent; the name and temp id extras are null when
        // absent.
        contactUserId = intent.getIntExtra("contactUserId", 0);
        contactTempUserId = intent.getStringExtra("contactTempUserId");
        this.setTitle("Mensagens "+contactName);

        initEvents();
        retriveImages();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;

        // Records which chat is on screen while the activity is resumed; onPause resets these to 0
        // and "".
        Flags.chatOpenedWithUser = contactUserId;
        Flags.chatOpenedWithTempUser = contactTempUserId;

        // A fetch still running from before the pause carries the polling on by itself.
        if (atGetMessages == null || atGetMessages.getStatus() == AsyncTask.Status.FINISHED)
            checkForMessages();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;

        Flags.chatOpenedWithUser = 0;
        Flags.chatOpenedWithTempUser = "";
    }

    private void initEvents()
    {
        final Button btnSendMessage = (Button)findViewById(R.id.btnSendMessage);
        final EditText tbxMessage = (EditText)findViewById(R.id.tbxMessage);

        btnSendMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String messageText = tbxMessage.getText().toString();

                // Text that is empty or whitespace only is not sent; the user gets a short toast
                // instead.
                if (messageText != null && !messageText.trim().equals(""))
                {
                    tbxMessage.setText("");

                    Message message = new Message();
                    // Random local id, later matched by onMessageSent and by messageAlreadyOnList.
                    message.id = UUID.randomUUID().toString();
                    // A user who is not logged in (id 0 or below) gets an empty fromUser, which
                    // sends messageFromSelfUser to the temp id comparison.
                    message.fromUser = Flags.currentLoggedUser > 0 ? Flags.currentLoggedUser.toString(): "";
                    message.fromTempUser = Flags.currentTempUserId;
                    message.toUser = contactUserId.toString();
                    message.toTempUser = contactTempUserId;
                    message.text = messageText;

                    messages.add(message);

                    MessagesAdapter adapter = (MessagesAdapter)lvMessages.getAdapter();
                    adapter.notifyDataSetChanged();
                    lvMessages.setSelection(messages.size() - 1);

                    InputMethodManager inputManager = (InputMethodManager) Talk.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(Talk.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // "true" only when the list holds exactly this message after the add, meaning
                    // nothing, including fetched history, was shown before.
                    String isFirstMessage = messages.size() == 1 ? "true" : "false";

                    ATSendMessage atMessage = new ATSendMessage(Talk.this);
                    atMessage.execute(
                            message.fromUser,
                            message.fromTempUser,
                            contactUserId > 0 ? contactUserId.toString(): "",
                            contactTempUserId,
                            messageText,
                            message.id,
                            contactName,
                            isFirstMessage);
                }
                else
                {
                    Toast.makeText(Talk.this, "Digite o texto da mensagem para enviar.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adapter over the activity's own messages list, so it reflects every add made in Talk.
     */
    public class MessagesAdapter extends ArrayAdapter<Message>
    {
        public MessagesAdapter()
        {
            super(Talk.this, R.layout.messageitem, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView = convertView;

            // Rows are recycled, so every branch below resets the text, colours, image and layout
            // params; otherwise a recycled row would keep the look of an earlier message.
            if (itemView == null)
                itemView = getLayoutInflater().inflate(R.layout.messageitem, parent, false);

            Message currentMessage = messages.get(position);

            TextView tvMsgText = (TextView)itemView.findViewById(R.id.tvMessageText);
            tvMsgText.setText(currentMessage.text);

            TextView tvMsgDate = null;
            // A date is shown only when dateCreate is non-empty and not the literal text "null";
            // unconfirmed local sends get a blank date.
            if (currentMessage.dateCreate != null && !currentMessage.dateCreate.isEmpty() && !currentMessage.dateCreate.toLowerCase().equals("null"))
            {
                tvMsgDate = (TextView)itemView.findViewById(R.id.tvMessageDate);

                // Parses the stored SQLite-style date string and shows it as day/month/year
                // hour:minute.
                Date msgDate = AndroidSystemUtil.getDateFromSQLiteString(currentMessage.dateCreate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                tvMsgDate.setText(sdf.format(msgDate));
            }
            else
                ((TextView)itemView.findViewById(R.id.tvMessageDate)).setText("");

            ImageView imgChatUser = ((ImageView)itemView.findViewById(R.id.imgChatUser));
            RelativeLayout rlBalloon = ((RelativeLayout)itemView.findViewById(R.id.rlBalloon));

            RelativeLayout.LayoutParams balloonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams imgUserParams = new RelativeLayout.LayoutParams(80, 80);

            // The placeholder is set first, so a row keeps it until the matching thumbnail has
            // arrived.
            imgChatUser.setImageResource(R.drawable.no_image_available);

            boolean fromSelfUser = messageFromSelfUser(currentMessage);

            // For own messages the picture stays at the left and the balloon sits to its right.
            // For the contact's messages the picture is aligned to the parent's right edge and the
            // balloon sits to its left, with a 10-pixel right margin.
            if (fromSelfUser)
            {
                balloonParams.addRule(RelativeLayout.RIGHT_OF, R.id.imgChatUser);
                rlBalloon.setBackgroundResource(R.drawable.balao_fornecedor);
                tvMsgText.setTextColor(Color.WHITE);
                if (tvMsgDate != null)
                    tvMsgDate.setTextColor(Color.WHITE);

                if (!waitingUserImage && userThumbnail != null)
                    imgChatUser.setImageBitmap(userThumbnail);
            }
            else
            {
                balloonParams.addRule(RelativeLayout.LEFT_OF, R.id.imgChatUser);
                balloonParams.setMargins(0,0,10,0);
                tvMsgText.setTextColor(Color.BLACK);
                if (tvMsgDate != null)
                    tvMsgDate.setTextColor(Color.BLACK);
                rlBalloon.setBackgroundResource(R.drawable.balao_cliente);
                imgUserParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

                if (!waitingContactImage && contactThumbnail != null)
                    imgChatUser.setImageBitmap(contactThumbnail);
            }

            imgChatUser.setLayoutParams(imgUserParams);
            rlBalloon.setLayoutParams(balloonParams);

            return itemView;
        }

        /**
         * Example: with fromUser "12" and logged user 12, the result is true. With fromUser "" or
         * "0", the fromTempUser value is compared with the current temp id instead. A non-numeric
         * fromUser makes parseInt throw.
         */
        private boolean messageFromSelfUser(Message message)
        {
            boolean retVal = false;

            //MESSAGES CAN COME FROM LOGGED USERS OR FROM TEMP USERS
            //A MESSAGE WITH A USER ID IS COMPARED TO THE LOGGED USER, OTHERWISE TO THE TEMP USER

            if (message.fromUser != null && !message.fromUser.trim().equals("") && !message.fromUser.trim().equals("0"))
            {
                int messageFromUserId = Integer.parseInt(message.fromUser);
                if (messageFromUserId == Flags.currentLoggedUser)
                    retVal = true;
            }
            else
            {
                if (message.fromTempUser.equals(Flags.currentTempUserId))
                    retVal = true;
            }

            return retVal;
        }
    }

    /**
     * A failure shows the error message, but a returned date is still applied. Once dated, the
     * message becomes a candidate for checkForMessages' "after" value.
     */
    public void onMessageSent(ATSendMessage.NewMessageResponse result)
    {
        if (result.Success == false)
            Toast.makeText(Talk.this, result.ErrorMessage, Toast.LENGTH_LONG).show();

        if (result.NewMessageDateCreate.trim().length() > 0)
        {
            for (int i = 0; i < messages.size(); i++)
            {
                if (messages.get(i).id.equals(result.NewMessageId))
                {
                    messages.get(i).dateCreate = result.NewMessageDateCreate;
                    ((MessagesAdapter)lvMessages.getAdapter()).notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Makes only the first fetch of this activity instance run with delay 0.
     */
    boolean firstTime = true;
    public void checkForMessages()
    {
        // after ends up as the dateCreate of the newest message that has one, found by scanning
        // backwards; it stays "" when none has one. Example: for [A(d1), B(d2), C(no date)], C
        // leaves it "", B sets d2 and the loop stops.
        String after = "";

        if (messages.size() > 0)
        {
            for(int msgIndex = messages.size() - 1; after.equals("") && msgIndex >= 0; msgIndex--)
            {
                if (messages.get(msgIndex).dateCreate != null && messages.get(msgIndex).dateCreate.trim().length() > 0)
                    after = messages.get(msgIndex).dateCreate;
                else
                    after = "";
            }
        }

        Integer delay = firstTime ? 0 : REFRESH_DELAY;
        if (firstTime)
            firstTime = false;

        // A new task is created each time because an AsyncTask can execute only once; the field
        // keeps it for onResume.
        atGetMessages = new ATGetMessagesByUser(this);

        atGetMessages.execute(
                contactUserId.toString(),
                contactTempUserId,
                after,
                delay.toString());
    }

    /**
     * Only messages whose id is not already listed are added. If any were added, the list
     * refreshes and scrolls to the end. Each call then continues the polling chain.
     */
    public void onMessagePackArrive(List<Message> newMessages)
    {
        if (newMessages != null && newMessages.size() > 0)
        {
            boolean hasChanges = false;

            for(int i = 0; i < newMessages.size(); i++)
            {
                //ONLY ADD TO LIST IF THIS IS A NEW MESSAGE
                boolean alreadyOnList = messageAlreadyOnList(newMessages.get(i).id);
                if (!alreadyOnList)
                {
                    Message newMessage = newMessages.get(i);
                    messages.add(newMessage);
                    hasChanges = true;
                }
            }

            if (hasChanges)
            {
                if (lvMessages.getAdapter() == null)
                    lvMessages.setAdapter(new MessagesAdapter());

                ((MessagesAdapter)lvMessages.getAdapter()).notifyDataSetChanged();
                lvMessages.setSelection(messages.size() - 1);
            }
        }

        // While paused the chain ends here; onResume starts it again.
        if (!paused)
            checkForMessages();
    }

    /**
     * Linear scan by id, so merging a batch costs list size times batch size comparisons.
     */
    private boolean messageAlreadyOnList(String messageId)
    {
        boolean retVal = false;

        for(int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i).id.equals(messageId))
            {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /************************************************************************
     * USER THUMBNAILS RELATED
     ************************************************************************/
    private void retriveImages()
    {
        // A logged-in user fetches their own thumbnail first. Otherwise, only a registered
        // contact's thumbnail is fetched, with waitingUserImage cleared so the reply goes to the
        // contact. With neither, both flags are cleared and placeholders stay.
        if (Flags.currentLoggedUser > 0)
        {
            //THE LOGGED USER'S THUMBNAIL IS RETRIEVED FIRST, THE CONTACT'S ONE AFTER IT RETURNS
            retrieveUserThumbnail(Flags.currentLoggedUser.toString());
        }
        else if (contactUserId > 0)
        {
            waitingUserImage = false;
            retrieveUserThumbnail(contactUserId.toString());
        }
        else
        {
            waitingUserImage = false;
            waitingContactImage = false;
        }
    }

    /**
     * The first reply fills the user thumbnail and only then requests the contact's, so replies
     * come back in the order they were requested. If contactUserId is 0, no second request starts
     * and waitingContactImage stays true.
     */
    @Override
    public void onUserThumbnailReturned(ATGetUserThumbnail.UserThumbnailResult result)
    {
        if (waitingUserImage)
        {
            userThumbnail = result.thumbnail;
            waitingUserImage = false;
            ((MessagesAdapter)lvMessages.getAdapter()).notifyDataSetChanged();
            retrieveUserThumbnail(contactUserId.toString());
        }
        else if (waitingContactImage)
        {
            contactThumbnail = result.thumbnail;
            waitingContactImage = false;
            ((MessagesAdapter)lvMessages.getAdapter()).notifyDataSetChanged();
        }
    }

    private void retrieveUserThumbnail(String userId)
    {
        // Empty and "0" ids are skipped, so no task is started for them.
        if (!userId.trim().equals("") && !userId.trim().equals("0"))
        {
            ATGetUserThumbnail atGetImage = new ATGetUserThumbnail(Talk.this, Talk.this);
            atGetImage.execute(userId);
        }
    }
}
